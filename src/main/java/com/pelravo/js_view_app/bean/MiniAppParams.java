package com.pelravo.js_view_app.bean;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.util.CustomEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 小程序加载参数
 * Values are kept under their key as intent extras, JSON options and config files name them;
 * keys are matched without case and underscores ("APP_NAME", "appName" and "APPNAME" are one).
 * Entries with other keys are the app's own arguments: the fill methods hand them back.
 */
public class MiniAppParams implements Parcelable {
    static final String URL = "URL", ORIGIN_URL = "ORIGINURL", START_URL = "STARTURL", APP_NAME = "APPNAME",
            APP_ID = "APPID", MESSAGE = "MESSAGE", EXTRA = "EXTRA", LAUNCH_MODE = "LAUNCHMODE",
            CORE_VERSION = "COREVERSION", CORE_VERSION_RANGE = "COREVERSIONRANGE", CORE_UPDATE_URL = "COREUPDATEURL",
            UPDATE_URL = "UPDATEURL", ENGINE = "ENGINE", DIST_URL = "DISTURL", DIST_VERSION = "DISTVERSION",
            DIST_BASE = "DISTBASE", PLUGIN_BASE_URL = "PLUGINBASEURL", OBSERVER_ID = "OBSERVERID",
            POPUP_SIZE = "POPUPSIZE", UI_RATIO = "UIRATIO", ASPECT_RATIO = "ASPECTRATIO", UI_FIXED_SIZE = "UIFIXEDSIZE",
            VIEW_MODE = "VIEWMODE", ANTI_ALIASING = "ANTIALIASING", FPS_DISPLAY = "FPSDISPLAY",
            ADD_HISTORY = "ADDHISTORY", START_IMG = "STARTIMG", START_VIDEO = "STARTVIDEO", START_DURATION = "STARTDURATION";

    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(URL, ORIGIN_URL, START_URL, APP_NAME,
            APP_ID, MESSAGE, EXTRA, LAUNCH_MODE, CORE_VERSION, CORE_VERSION_RANGE, CORE_UPDATE_URL, UPDATE_URL,
            ENGINE, DIST_URL, DIST_VERSION, DIST_BASE, PLUGIN_BASE_URL, OBSERVER_ID, POPUP_SIZE, UI_RATIO,
            ASPECT_RATIO, UI_FIXED_SIZE, VIEW_MODE, ANTI_ALIASING, FPS_DISPLAY, ADD_HISTORY, START_IMG,
            START_VIDEO, START_DURATION));

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public MiniAppParams() {
    }

    protected MiniAppParams(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<MiniAppParams> CREATOR = new Creator<MiniAppParams>() {
        @Override
        public MiniAppParams createFromParcel(Parcel in) {
            return new MiniAppParams(in);
        }

        @Override
        public MiniAppParams[] newArray(int size) {
            return new MiniAppParams[size];
        }
    };

    private static String keyOf(String name) {
        return name == null ? "" : name.replace("_", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Known keys go into the params; the others are handed back as the app's arguments.
     */
    private static Collection<Map.Entry<String, Object>> fill(MiniAppParams p, Iterable<? extends Map.Entry<String, ?>> entries) {
        Collection<Map.Entry<String, Object>> rest = new ArrayList<>();
        for (Map.Entry<String, ?> e : entries) {
            String key = keyOf(e.getKey());
            if (KEYS.contains(key)) {
                p.values.put(key, e.getValue());
            } else {
                CustomEntry entry = new CustomEntry(e.getKey());
                entry.setValue(e.getValue());
                rest.add(entry);
            }
        }
        return rest;
    }

    private static Collection<Map.Entry<String, Object>> entriesOf(JSONObject json) {
        Collection<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            CustomEntry entry = new CustomEntry(k);
            entry.setValue(json.opt(k));
            entries.add(entry);
        }
        return entries;
    }

    public static Collection<Map.Entry<String, Object>> fillFromBundle(MiniAppParams p, Bundle bundle) {
        Collection<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (bundle != null) {
            for (String k : bundle.keySet()) {
                CustomEntry entry = new CustomEntry(k);
                entry.setValue(bundle.get(k));
                entries.add(entry);
            }
        }
        Collection<Map.Entry<String, Object>> rest = fill(p, entries);
        // an app started by its URL extra keeps that URL as its origin
        if (p.values.containsKey(URL) && !p.values.containsKey(ORIGIN_URL)) {
            p.values.put(ORIGIN_URL, p.values.get(URL));
        }
        return rest;
    }

    public static Collection<Map.Entry<String, Object>> fillFromJson(MiniAppParams p, JSONObject json) {
        return fill(p, entriesOf(json));
    }

    public static Collection<Map.Entry<String, Object>> fillFromEntries(MiniAppParams p, Set<Map.Entry<String, Object>> entries) {
        return fill(p, entries);
    }

    /**
     * The query parameters of the app's URL; known ones also set the params.
     */
    public static Collection<Map.Entry<String, Object>> getUriParams(MiniAppParams p, Uri uri) {
        Collection<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (uri.isOpaque()) {
            return entries;
        }
        for (String name : uri.getQueryParameterNames()) {
            CustomEntry entry = new CustomEntry(name);
            entry.setValue(uri.getQueryParameter(name));
            entries.add(entry);
        }
        fill(p, entries);
        return entries;
    }

    /**
     * The caller's own arguments: known ones set the params, all are added to the app's URL.
     */
    public static Collection<Map.Entry<String, Object>> addCustomParams(MiniAppParams p, Set<Map.Entry<String, Object>> entries) {
        Collection<Map.Entry<String, Object>> added = new ArrayList<>(entries);
        fill(p, entries);
        return added;
    }

    public static String jsonToString(MiniAppParams p) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : p.values.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return json.toString();
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) {
                b.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                b.putInt(e.getKey(), (Integer) v);
            } else if (v != null) {
                b.putString(e.getKey(), v.toString());
            }
        }
        return b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle());
    }

    public void readFromParcel(Parcel in) {
        Bundle b = in.readBundle(getClass().getClassLoader());
        values.clear();
        fillFromBundle(this, b);
    }

    /**
     * Takes in the other params' values that these params do not have.
     */
    public void merge(MiniAppParams other) {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            if (!values.containsKey(e.getKey()) || values.get(e.getKey()) == null) {
                values.put(e.getKey(), e.getValue());
            }
        }
    }

    public void mergeFrom(MiniAppParams other) {
        merge(other);
    }

    private String str(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    private boolean bool(String key) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public String getUrl() {
        return str(URL);
    }

    public void setUrl(String url) {
        values.put(URL, url);
    }

    public String getAppUrl() {
        return getUrl();
    }

    /**
     * The URL a parser still has to resolve: the app's URL while no parser resolved it.
     */
    public String getParseUrl() {
        return getUrl();
    }

    public String getOriginUrl() {
        String origin = str(ORIGIN_URL);
        return origin != null ? origin : getUrl();
    }

    public String getOriginalUrl() {
        return getOriginUrl();
    }

    public void setOriginUrl(String url) {
        values.put(ORIGIN_URL, url);
    }

    public void setStartUrl(String url) {
        values.put(START_URL, url);
    }

    public void setLaunchUrl(String url) {
        setStartUrl(url);
    }

    /**
     * The URL the mini app was opened with.
     */
    public String getMiniAppUrl() {
        String start = str(START_URL);
        return start != null ? start : getOriginUrl();
    }

    public String getAppName() {
        return str(APP_NAME);
    }

    public void setAppName(String name) {
        values.put(APP_NAME, name);
    }

    public String getAppId() {
        String id = str(APP_ID);
        return id != null ? id : getOriginUrl();
    }

    public String getAppMessage() {
        return str(MESSAGE);
    }

    public String getExtra() {
        return str(EXTRA);
    }

    public void setExtra(String extra) {
        values.put(EXTRA, extra);
    }

    public int getLaunchMode() {
        try {
            return Integer.parseInt(str(LAUNCH_MODE));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The core this app runs on: its COREVERSION, else the lowest of its COREVERSIONRANGE, else the
     * host's default core.
     */
    public String getCoreVersion() {
        String v = str(CORE_VERSION);
        if (TextUtils.isEmpty(v) && JSViewCoreManager.parseVersionCode(getCoreVersionRange()) > 0) {
            v = "" + JSViewCoreManager.parseVersionCode(getCoreVersionRange());
        }
        return TextUtils.isEmpty(v) ? JSViewCoreManager.DEFAULT_CORE_VERSION : v;
    }

    public String getTargetCoreVersion() {
        return getCoreVersion();
    }

    public String getCoreId() {
        return getCoreVersion();
    }

    public String getCoreVersionRange() {
        return str(CORE_VERSION_RANGE);
    }

    public String getCoreUpdateUrl() {
        return str(CORE_UPDATE_URL);
    }

    public void setCoreUpdateUrl(String url) {
        values.put(CORE_UPDATE_URL, url);
    }

    public String getUpdateUrl() {
        return str(UPDATE_URL);
    }

    public void setUpdateUrl(String url) {
        values.put(UPDATE_URL, url);
    }

    public String getEngineUrl() {
        return str(ENGINE);
    }

    public String getEngineJsUrl() {
        return getEngineUrl();
    }

    public void setEngineJsUrl(String url) {
        values.put(ENGINE, url);
    }

    public String getPluginBaseUrl() {
        return str(PLUGIN_BASE_URL);
    }

    public String getObserverId() {
        return str(OBSERVER_ID);
    }

    public void setObserverId(String id) {
        values.put(OBSERVER_ID, id);
    }

    public void setPopupSize(String size) {
        values.put(POPUP_SIZE, size);
    }

    public String getUIRatio() {
        return str(UI_RATIO);
    }

    public void setUIRatio(String ratio) {
        values.put(UI_RATIO, ratio);
    }

    /**
     * "w:h"
     */
    public String getAspectRatio() {
        return str(ASPECT_RATIO);
    }

    /**
     * "WxH"
     */
    public String getUiFixedSize() {
        return str(UI_FIXED_SIZE);
    }

    public String getViewMode() {
        return str(VIEW_MODE);
    }

    public boolean isAntiAliasingEnabled() {
        return bool(ANTI_ALIASING);
    }

    public boolean isFpsDisplayEnabled() {
        return bool(FPS_DISPLAY);
    }

    public boolean isAddToHistory() {
        return bool(ADD_HISTORY);
    }

    @Override
    public String toString() {
        return "MiniAppParams" + values;
    }
}
