/*
 * Eager singleton; the private constructor allows no instance other than this one.
 */
package com.pelravo.js_view_app.util;

public class DirtyWorker {
    public static final DirtyWorker instance = new DirtyWorker();
    private DirtyWorker(){}
}
