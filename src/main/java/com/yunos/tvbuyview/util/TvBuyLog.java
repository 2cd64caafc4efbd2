package com.yunos.tvbuyview.util;

import android.util.Log;

/**
 * The SDK's log: android.util.Log, written only once setTAG(true) has turned it on (debug builds).
 */
public class TvBuyLog {
    private static boolean enabled;

    public static void setTAG(boolean debug) {
        enabled = debug;
    }

    public static void v(String tag, String msg) {
        if (enabled) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
