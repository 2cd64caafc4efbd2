/*
 * Static helpers that read device identity and configuration: a MAC address with a fallback,
 * manifest meta-data strings and integers, and system properties through reflection on
 * android.os.SystemProperties. getLauncherId combines the MAC-based device id and the serial
 * number into one MD5Util digest, so the id changes whenever either input does.
 */
package com.pelravo.js_view_app.util;

import cn.seldanix.process_utils.MD5Util;
import cn.seldanix.process_utils.SystemInfo;
import com.solvetra.jsview.common_tools.Mac;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemInfoManager {

    /**
     * 获取设备标识(mac地址)
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        String macAddr = SystemInfo.getMacAddress(context);
        // A null or empty MAC switches to the fallback source.
        if (macAddr == null || macAddr.isEmpty()) {
            // 获取不到时使用备用mac地址
            macAddr = Mac.getFallbackMacAddress(context);
        }
        return macAddr;
    }

    /**
     * 获取Manifest配置中的字符串
     * @param context
     * @param key
     * @param defValue
     * @return
     */
    public static String getMetaDataString(Context context, String key, String defValue){
        String value = defValue;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Only NameNotFoundException is caught here. A missing or empty key yields defValue.
            value = appInfo.metaData.getString(key);
            if(TextUtils.isEmpty(value))
                value = defValue;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取Manifest配置中的整数
     * @param context
     * @param key
     * @param defValue
     * @return
     */
    public static int getMetaDataInt(Context context, String key, int defValue) {
        int value = defValue;
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key, and any value of 0 or below falls back, so
            // a configured 0 also returns defValue.
            value = appInfo.metaData.getInt(key);
            if( value <= 0 )
                value = defValue;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取系统属性
     * @param name
     * @param defValue
     * @return
     */
    public static String getSystemProperty(String name, String defValue){
        String value = defValue;
        try {
            // Reflects on the hidden class. Any Exception or other Throwable leaves defValue in
            // place.
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method getMethod = clz.getMethod("get", String.class, String.class);
            value = (String) getMethod.invoke(clz, name, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t){

        }
        return value;
    }

    /**
     * 根据mac地址和序列号计算得出一个唯一标识
     * @param context
     * @return
     */
    public static String getLauncherId(Context context) {
        // E.g. "DemoLauncher" + MAC + serial. If the serial read fails it adds an empty string, so
        // the id then rests on the MAC alone.
        String finger = "DemoLauncher" + SystemInfoManager.getDeviceId(context) + SystemInfoManager.getSerialNumber();
        return MD5Util.encodeByMD5(finger);
    }

    public static String getSerialNumber(){
        String serialNumber = "";
        try {
            Class<?> c =Class.forName("android.os.SystemProperties");
            // Uses the one-argument get for ro.serialno; on any exception the result stays empty.
            Method get =c.getMethod("get", String.class);
            serialNumber = (String)get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumber;
    }
}
