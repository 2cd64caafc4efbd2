package com.cydara.model;

/**
 * Told when a manager's load ends. Callers report under three names; implementations override
 * onLoaded.
 */
public interface ManagerLoadCallback {
    void onLoaded(boolean success);

    default void onLoadFinished(boolean success) {
        onLoaded(success);
    }

    default void onResult(boolean success) {
        onLoaded(success);
    }
}
