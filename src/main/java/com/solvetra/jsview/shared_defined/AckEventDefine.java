/*
 * Shared integer codes for ack events, grouped as categories, each with its type codes listed
 * below it. Type values repeat across categories, with 1 in both JSC and EXCEPTION.
 */
package com.solvetra.jsview.shared_defined;

public class AckEventDefine
{
    public static int TYPE_SHARED_VIEW_LAYOUT = 1;

    // CATEGORY_JSC
    public static int CATEGORY_JSC = 1;
    public static int TYPE_JS_CONTEXT_LIFECYCLE = 1;
    public static int TYPE_JS_CONTEXT_PERMISSION = 2;

    // CATEGORY_VIEW
    public static int CATEGORY_VIEW = 2;
    public static int TYPE_APP_ASPECT_RATIO_CHANGE = 2;

    // CATEGORY_EXCEPTION
    public static int CATEGORY_EXCEPTION = 3;
    public static int TYPE_EXCEPTION_UNHANDLED_EXIT_ACTION = 1;
}
