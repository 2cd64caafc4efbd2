package com.cydara.model;

/**
 * Told when a manager's load ends. Implementations override onLoaded; callers also report through
 * the other names in use, which hand on to it.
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
