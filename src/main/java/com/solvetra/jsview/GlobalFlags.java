/*
 * Holds one process-wide static flag, initially false.
 */
package com.solvetra.jsview;

public abstract class GlobalFlags {

    public static boolean enabled = false;
}
