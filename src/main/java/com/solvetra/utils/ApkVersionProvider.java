/*
 * Looks up this app's own package info once and serves its versionCode and lastUpdateTime from a
 * static cache on every later call.
 */
package com.solvetra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class ApkVersionProvider {
    public static class ApkVersionInfo {
        public int
            versionCode = 0;

        public long
            lastUpdateTime = 0;
    }

    private static ApkVersionInfo cachedInfo = null;

    public static ApkVersionInfo getApkVersionInfo(Context context) {
        if (cachedInfo != null)
            return cachedInfo;

        // The cache is set before the lookup, so if getPackageInfo throws, the zero defaults are
        // what this and every later call return; the lookup is not retried.
        cachedInfo = new ApkVersionInfo();

        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            cachedInfo.lastUpdateTime = pkgInfo.lastUpdateTime;
            cachedInfo.versionCode = pkgInfo.versionCode;
        } catch (Exception e) {
            Log.e("JsViewCoreUpdater", "FATAL: getApkVersionInfo failed ", e);
        }

        return cachedInfo;
    }
}
