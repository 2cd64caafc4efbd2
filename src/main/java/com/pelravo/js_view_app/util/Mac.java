package com.pelravo.js_view_app.util;

import android.content.Context;
import android.text.TextUtils;

public class Mac {
    public static String getWifiMac(Context context) {
        return com.solvetra.jsview.common_tools.Mac.getWifiMac(context);
    }

    public static String getWireMac(Context context) {
        return com.solvetra.jsview.common_tools.Mac.getWireMac(context);
    }

    /**
     * The wired interface's address, else the wireless one's.
     */
    public static String getMacAddress(Context context) {
        String mac = getWireMac(context);
        return TextUtils.isEmpty(mac) ? getWifiMac(context) : mac;
    }

    /**
     * For devices whose interfaces report no address: one made from the device's ANDROID_ID.
     */
    public static String getFallbackMacAddress(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String hex = MD5Util.md5OfString(id == null ? "" : id);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (sb.length() > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
