/*
 * Exposes device identifiers to web page script through @JavascriptInterface methods, reading MAC
 * addresses via SystemInfo and the Android ID from settings.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.common_tools.SystemInfo;

public class DeviceInfoBridge {

    private Context context;

    public DeviceInfoBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getMac() {
        // Prefers the wired MAC and uses the Wi-Fi MAC when the wired one is null or empty.
        String mac = SystemInfo.getWireMac(context);
        if (mac == null || mac.isEmpty()) {
           mac = SystemInfo.getWifiMac(context);
        }
        return mac;
    }

    @JavascriptInterface
    public String getWifiMac() {
        return SystemInfo.getWifiMac(context);
    }

    @JavascriptInterface
    public String getWireMac() {
        return SystemInfo.getWireMac(context);
    }

    @JavascriptInterface
    public String getAndroidId() {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
