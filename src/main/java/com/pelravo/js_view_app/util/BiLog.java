package com.pelravo.js_view_app.util;

import android.content.Context;
import android.util.Log;

/**
 * Records when a mini app starts and how long it was used (to the log: no BI server is known).
 */
public class BiLog {
    private static final String TAG = "BiLog";

    public static void logAppStart(Context context, String appVersion, String referrer, String url, String appTitle, String appName) {
        Log.i(TAG, "app_start name=" + appName + " title=" + appTitle + " version=" + appVersion
                + " url=" + url + " referrer=" + referrer + " pkg=" + context.getPackageName());
    }

    public static void logAppUseTime(Context context, String appVersion, long seconds, String url, String appTitle, String appName) {
        Log.i(TAG, "app_use_time name=" + appName + " title=" + appTitle + " version=" + appVersion
                + " url=" + url + " seconds=" + seconds + " pkg=" + context.getPackageName());
    }
}
