/*
 * Collects key-value fields for one log entry; flush sends it.
 */
package com.solvetra.data_collector_common;

public abstract class LogBuilderBase {
    public abstract void put(String field, String data);
    public abstract void flush();
}
