/*
 * Gives loaders shared loading and loaded flags, volatile so that other threads see the updates.
 */
package com.cydara.model;

public abstract class Manager {
    protected volatile boolean loading;
    protected volatile boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }
}
