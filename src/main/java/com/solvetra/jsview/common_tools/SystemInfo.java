/*
 * Static helpers that read device and package details: the installed version code, a cached
 * version record, hardware strings, a MAC-based device id, system properties read by reflection on
 * android.os.SystemProperties, memory and storage totals, and a JSON summary. Lookups that fail
 * are logged and produce "" or zero values instead of throwing, so callers must treat those as
 * "unknown".
 */
package com.solvetra.jsview.common_tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SystemInfo {
    public static class ApkVersionInfo {
        public int versionCode = 0;
        public long lastUpdateTime = 0;
    }

    // returns the version code of the installed apk as a string
    public static String getVersionCode(Context context) {
        // Stays "" when the package lookup fails.
        String apkVersionCode = "";
        PackageManager apkManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = apkManager.getPackageInfo(context.getPackageName(), 0);
            apkVersionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return apkVersionCode;
    }

    static private ApkVersionInfo apkVersionInfo = null;
    /**
     * The first call fills and caches the record; if the lookup throws, versionCode and
     * lastUpdateTime stay 0 and that zeroed record is returned on every later call without
     * retrying.
     */
    static public ApkVersionInfo getApkVersionInfo(Context context) {
        if (apkVersionInfo != null) {
            return apkVersionInfo;
        }

        apkVersionInfo = new ApkVersionInfo();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            apkVersionInfo.versionCode = pi.versionCode;
            apkVersionInfo.lastUpdateTime = pi.lastUpdateTime;
        }
        catch (Exception e) {
            SentryLogcatAdapter.e("SystemInfo", "FATAL: getApkVersionInfo failed ",e);
        }

        return apkVersionInfo;
    }

    // returns a string what the information of device hardware
    public static String getDeviceInfo() {
        // Joined with double underscores, e.g. BRAND__MODEL__DEVICE.
        return Build.BRAND + "__" + Build.MODEL + "__" + Build.DEVICE;
    }

    /**
     * Prefers the wired MAC and falls back to the Wi-Fi MAC only when the wired one is null or
     * empty.
     */
    public static String getDeviceId(Context context) {
        String deviceId = getWireMac(context);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = getWifiMac(context);
        }
        return deviceId;
    }

    public static String getUniqueId(Context context) {
        // Concatenates a fixed prefix, the device id and the serial, then passes the string to
        // MD5Util.md5, so the result changes if either value changes.
        return MD5Util.md5("SeldanixLauncher" + getDeviceId(context) + getSerialNumber());
    }

    public static String getSerialNumber() {
        String ret = "";
        try {
            // Reached through reflection; on any failure the error is logged and "" is returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            ret = (String)get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SystemInfo", "getSerialNumber(): err= " + e);
        }
        return ret;
    }

    // 获取内存容量
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long nTotalMem = mi.totalMem;
        Log.d("SystemInfo", "Memory total is " + nTotalMem + " Bytes");
        return nTotalMem;
    }

    // 获取系统分区的存储容量，低于 KITKAT 时返回 1
    public static long getTotalStorage() {
        // Both start at 1, so below KITKAT the result is 1; from KITKAT blockSize holds the total
        // bytes of the system partition and the product is that total.
        long blockSize = 1;
        long blockCount = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File path = Environment.getRootDirectory();
            StatFs rootStats = new StatFs(path.getPath());
            blockSize = (long) rootStats.getTotalBytes();
        }
        return blockCount * blockSize;
    }

    /**
     * Looked up once and reused by later calls.
     */
    private static  Class<?> systemPropertiesClass = null;
    private static Method getPropertyMethod = null;
    public static String getSystemProperty2(String propName) {
        try {
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
            }

            if (getPropertyMethod == null) {
                getPropertyMethod = systemPropertiesClass.getMethod("get", String.class);
            }
            // Any Exception is logged and falls through to return ""; other Throwables return ""
            // directly, so every failure yields "".
            return (String)getPropertyMethod.invoke(systemPropertiesClass, propName);
        }
        catch (Exception e) {
            Log.d("SystemInfo", "getSystemProperty() failed...("+propName+")");
        }
        catch (Throwable e) {
            return  "";
        }
        return "";
    }

    public static String getWifiMac(Context context) {
        return Mac.getWifiMac(context);
    }

    public static String getWireMac(Context context) {
        return Mac.getWireMac(context);
    }

    // 获取新的系统信息
    public static String packInfoJson(Context context) {
        String info_json = "";
        try {
            JSONObject object = new JSONObject();
            // Model and build product joined by "_".
            object.put("device_type", getSystemProperty2("ro.product.model")+"_"+getSystemProperty2("ro.build.product"));
            object.put("manufacturer", getSystemProperty2("ro.product.board"));
            String platform = getSystemProperty2("ro.product.brand");
            // Empty or "unknown" counts as missing: brand is tried first, then manufacturer, then
            // the literal "nothing".
            if (platform.isEmpty() || platform.equals("unknown")) {
                platform = getSystemProperty2("ro.product.manufacturer");
            }
            if (platform.isEmpty() || platform.equals("unknown")) {
                platform = "nothing";
            }
            object.put("platform", platform);
            object.put("wire_mac", getWireMac(context));
            object.put("wifi_mac", getWifiMac(context));
            // If a JSONException occurs the method returns "".
            info_json = object.toString();
        } catch (JSONException jsonException) {
            Log.d("SystemInfo", "Warning: packInfoJson failed");
        }
        return info_json;
    }
}
