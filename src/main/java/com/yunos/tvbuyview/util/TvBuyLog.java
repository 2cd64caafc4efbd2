package com.yunos.tvbuyview.util;

import android.util.Log;

/**
 * The SDK's log: android.util.Log behind the SDK's debug switch, which stays off here (the SDK's
 * init that turned it on, TvBuyInit, is not built).
 */
public class TvBuyLog {
    private static boolean enabled;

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
