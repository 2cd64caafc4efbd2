package com.solvetra.jsview.common_tools;

import android.content.Context;

import java.net.NetworkInterface;

public class Mac {
    public static String getWifiMac(Context context) {
        return macOf("wlan0");
    }

    public static String getWireMac(Context context) {
        return macOf("eth0");
    }

    /**
     * @return the interface's hardware address as "aa:bb:cc:dd:ee:ff", or "" when it has none
     */
    static String macOf(String ifName) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(ifName);
            byte[] hw = ni == null ? null : ni.getHardwareAddress();
            if (hw == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : hw) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * For devices whose interfaces report no address: one made from the device's ANDROID_ID.
     */
    public static String getFallbackMacAddress(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String hex = MD5Util.md5(id == null ? "" : id).toLowerCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (sb.length() > 0) sb.append(':');
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
