/*
 * Holds a mini app's name, title, version, icon, rect icon and a white and black list of strings.
 * fromBundle fills the five string fields from whichever matching Bundle keys exist and logs each
 * one. put2Intent writes name, title, version and icon back out as Intent extras under the same
 * keys. The two lists are never read from a Bundle or written to an Intent here; they come only
 * from their setters, which accept the first non-null list and ignore later calls.
 */
package com.pelravo.js_view_app.bean;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class MiniAppInfo {
    private String appName;
    private String appTitle;
    private String appVersion;
    private String appIcon;
    private String appRectIcon;

    private ArrayList<String> whiteList;
    private ArrayList<String> blackList;

    /**
     * The bundle must not be null. A missing key leaves its field null, and a key whose value is
     * not a String sets the field to null, because Bundle.getString returns null in that case.
     */
    public static MiniAppInfo fromBundle(Bundle bundle) {
        MiniAppInfo info = new MiniAppInfo();
        if (bundle.containsKey("AppName")) {
            // String.valueOf makes a null value log as the text "null" instead of failing.
            Log.d("MiniAppInfo", String.valueOf(bundle.getString("AppName")));
            info.setAppName(bundle.getString("AppName"));
        }
        if (bundle.containsKey("AppVersion")) {
            Log.d("MiniAppInfo", String.valueOf(bundle.getString("AppVersion")));
            info.setAppVersion(bundle.getString("AppVersion"));
        }
        if (bundle.containsKey("AppTitle")) {
            Log.d("MiniAppInfo", String.valueOf(bundle.getString("AppTitle")));
            info.setAppTitle(bundle.getString("AppTitle"));
        }
        if (bundle.containsKey("AppIcon")) {
            Log.d("MiniAppInfo", String.valueOf(bundle.getString("AppIcon")));
            info.setAppIcon(bundle.getString("AppIcon"));
        }
        if (bundle.containsKey("AppRectIcon")) {
            Log.d("MiniAppInfo", String.valueOf(bundle.getString("AppRectIcon")));
            info.setAppRectIcon(bundle.getString("AppRectIcon"));
        }
        return info;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppRectIcon() {
        return appRectIcon;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object's list.
     */
    public ArrayList<String> getWhiteList() {
        return whiteList;
    }

    public ArrayList<String> getBlackList() {
        return blackList;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppRectIcon(String appRectIcon) {
        this.appRectIcon = appRectIcon;
    }

    // 只在尚未设置时赋值
    public void setWhiteList(ArrayList<String> whiteList) {
        // A null argument leaves the list unset, so a later call can still set it. Once a list is
        // stored, every later call is ignored, including one that passes null.
        if (this.whiteList != null) return;
        this.whiteList = whiteList;
    }

    // 只在尚未设置时赋值
    public void setBlackList(ArrayList<String> blackList) {
        if (this.blackList != null) return;
        this.blackList = blackList;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Hands the app's name, title, version and icon on to the page the intent starts.
     */
    public void put2Intent(Intent intent) {
        // A null field still puts the key, with a null value. AppRectIcon and the two lists are
        // not passed on.
        intent.putExtra("AppName", appName);
        intent.putExtra("AppTitle", appTitle);
        intent.putExtra("AppVersion", appVersion);
        intent.putExtra("AppIcon", appIcon);
    }
}
