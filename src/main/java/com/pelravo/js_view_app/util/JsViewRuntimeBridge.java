/*
 * Exposes native Android services to JavaScript running in a JsView: attach registers one instance
 * per JSViewItem under the global name "jJsvRuntimeBridge". The JS-callable methods report device
 * and network facts, read and write arbitrary content-provider URIs, launch mini apps, tabs,
 * windows, native activities and services, and keep favourite and history records in a
 * SharedDataProvider content URI built from the host package name. Slow or UI-bound work is posted
 * to mainHandler or run on a worker thread, and results return through JsPromise as either
 * {"ret","msg"} from settlePromise or {"code","error"} maps. The host drives the dispatch methods
 * and onNetworkChanged, which call back JS functions that pages registered by name.
 * releaseResources should run at teardown so the window observer stops and any wake lock is
 * released.
 */
package com.pelravo.js_view_app.util;

import cn.seldanix.process_utils.MD5Util;
import com.solvetra.jsview.common_tools.Mac;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.seldanix.process_utils.SystemInfo;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewAppNotifier;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.view.FavouriteDialog;
import com.pelravo.js_view_app.view.JSViewItem;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsViewRuntimeBridge implements JsViewRuntimeBridgeDefine {
    /**
     * Static, so it is shared by every bridge in the process; warmUpView post-increments it, so
     * the first warmed view gets id 1, the next 2, and so on across all instances.
     */
    private static int warmUpViewSeq = 1;
    /**
     * Raw size string from setPopupInitSize; warmUpView copies it into the params of each later
     * warm-up, and null means no size is applied.
     */
    private String popupInitSize;
    /**
     * Created lazily by screenWakeLockAcquire and set back to null on release, so the next acquire
     * builds a new lock.
     */
    private PowerManager.WakeLock wakeLock;
    Context context = null;
    private JsView jsView = null;
    /**
     * Source of the JsView, mini-app params, identity, signatures and view controller; the
     * constructor calls item.getJsView(), so item must be non-null there, and most methods use it
     * without a null check.
     */
    JSViewItem item = null;

    private PageStatusListener pageStatusListener = null;

    /**
     * Names of JS functions that receive lifecycle events; registerStateListener keeps the names
     * unique and the dispatch methods call them in registration order. The list is a plain
     * ArrayList with no locking.
     */
    private final List<String> stateListeners = new ArrayList<>();
    /**
     * Names of JS functions that receive connectivity changes as fn(1) or fn(0); uniqueness is
     * kept by registerNetStateListener.
     */
    private final List<String> netStateListeners = new ArrayList<>();
    private int pendingCount = 0;

    /**
     * These strings go into the "error" field of rejected {"code":"fail","error":...} payloads, so
     * JS code compares against these exact values.
     */
    private final String errNoAuthority = "no_authority";
    private final String errSignKeyFail = "get_signkey_fail";
    private final String errSignKeyConflict = "signkey_confliction";
    private final String cancelReason = "cancel";
    private final String errNotFound = "not_found";
    private final String errExist = "exist";
    private final String errNoAppName = "no_appname";
    private final String errParamError = "param_error";

    /**
     * Optional hook set through setCustomBridge; popupGainFocus, popupDiscardFocus and
     * showUpdateDialog do nothing while it is null.
     */
    private RuntimeBridgeCustom customBridge;

    /**
     * Bound to the main looper so dialogs, view-controller calls and notifyFinish run on the UI
     * thread even when the JS call arrives on another thread.
     */
    final Handler mainHandler;

    /**
     * Turns every cursor row into a JSON object keyed by column name: integers as long, floats
     * through getFloat (so doubles are narrowed to float precision), strings as text, nulls as
     * JSON null and blobs as the raw byte array. A null or empty cursor gives an empty array, and
     * a failing put only drops that one column. The cursor is not closed here; providerQuery
     * closes it.
     */
    private static JSONArray cursorToJsonArray(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                JSONObject rowObject = new JSONObject();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    try {
                        int columnType = cursor.getType(i);
                        switch (columnType) {
                            case Cursor.FIELD_TYPE_NULL:
                                rowObject.put(columnName, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                rowObject.put(columnName, cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                rowObject.put(columnName, cursor.getFloat(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                rowObject.put(columnName, cursor.getString(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                rowObject.put(columnName, cursor.getBlob(i));
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resultSet.put(rowObject);
            } while (cursor.moveToNext());
        }
        return resultSet;
    }

    /**
     * A null input returns null so the provider query receives "no projection" or "no selection
     * args"; an element that cannot be read stays null in the result instead of aborting.
     */
    private static String[] jsonArrayToStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        String[] args = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                args[i] = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return args;
    }

    /**
     * Throws JSONException when the text is not a JSON object. Only scalar values are copied;
     * nested objects, arrays and JSON null are skipped without error. Example:
     * {"a":1,"b":"x","c":[1]} yields a=1 as Integer and b="x", while c is dropped.
     */
    private static ContentValues jsonToContentValues(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);

        ContentValues values = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Byte) {
                values.put(key, (Byte) value);
            } else if (value instanceof Short) {
                values.put(key, (Short) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            }
        }

        return values;
    }

    /**
     * Last known connectivity, 1 for connected and 0 for not; the constructor seeds it so
     * onNetworkChanged only fires listeners on a real transition.
     */
    private int networkState;

    /**
     * Builds the bridge but does not register it with the JsView; attach does that.
     * item.getJsView() is cached here, so a later view swap on the item is not seen.
     */
    public JsViewRuntimeBridge(Context context, JSViewItem item, PageStatusListener pageStatusListener) {
        this.context = context;
        this.item = item;
        this.jsView = item.getJsView();
        this.pageStatusListener = pageStatusListener;
        this.mainHandler = new Handler(Looper.getMainLooper());

        if (NetworkHelper.isNetworkAvailable(context)) {
            networkState = 1;
        } else {
            networkState = 0;
        }
    }

    /**
     * Returns null, after logging, when the item or its view is missing, so callers must check the
     * result before using it.
     */
    public static JsViewRuntimeBridge attach(Context context, JSViewItem item, PageStatusListener pageStatusListener) {
        if (item == null || item.getJsView() == null) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "Error: invalid jsview");
            return null;
        }
        JsViewRuntimeBridge jsViewRuntimeBridge = new JsViewRuntimeBridge(context, item, pageStatusListener);
        item.getJsView().addJavascriptInterface(jsViewRuntimeBridge, "jJsvRuntimeBridge");

        return jsViewRuntimeBridge;
    }


    /**
     * Duplicate reports are ignored: calling with true while the state is already 1 does nothing.
     * Example: state 1, call with false, state becomes 0, a toast is shown and each listener runs
     * as "fn(0)"; a second false call is a no-op.
     */
    public void onNetworkChanged(boolean connected) {
        if (connected) {
            Log.i("JsViewRuntimeBridge", "有网络");
            if(networkState != 1) {
                networkState = 1;
                for (int i = 0; i < netStateListeners.size(); i++) {
                    String js = "";
                    // The listener name is pasted verbatim before "(", so it must be a JS
                    // expression that resolves to a callable, for example a global function name.
                    js += netStateListeners.get(i) + "(" + networkState + ")";
                    jsView.evaluateJavascript(js);
                }
            }
        } else {
            Log.i("JsViewRuntimeBridge", "无网络");
            if (networkState != 0) {
                networkState = 0;
                Toast.makeText(context, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
                for (int i = 0; i < netStateListeners.size(); i++) {
                    String js = "";
                    js += netStateListeners.get(i) + "(" + networkState + ")";
                    jsView.evaluateJavascript(js);
                }
            }
        }
    }


    /**
     * Calls each registered state listener as fn('onHide') in registration order; nothing happens
     * when the view is absent or no listener is registered.
     */
    public void dispatchHide()
    {
        Log.d("JsViewRuntimeBridge", "onHide");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onHide\')";
            jsView.evaluateJavascript(js);
        }
    }

    /**
     * Same pattern as dispatchHide with the event string 'onPause'.
     */
    public void dispatchPause() {
        Log.d("JsViewRuntimeBridge", "pause");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onPause\')";
            jsView.evaluateJavascript(js);
        }
    }

    /**
     * Same pattern as dispatchHide with the event string 'onResume'.
     */
    public void dispatchResume() {
        Log.d("JsViewRuntimeBridge", "resume");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onResume\')";
            jsView.evaluateJavascript(js);
        }
    }

    /**
     * Same pattern as dispatchHide with the event string 'onShow'.
     */
    public void dispatchShow() {
        Log.d("JsViewRuntimeBridge", "onShow");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onShow\')";
            jsView.evaluateJavascript(js);
        }
    }

    /**
     * Same pattern as dispatchHide with the event string 'onStart'.
     */
    public void dispatchStart() {
        Log.d("JsViewRuntimeBridge", "start");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onStart\')";
            jsView.evaluateJavascript(js);
        }
    }


    /**
     * Same pattern as dispatchHide with the event string 'onStop'.
     */
    public void dispatchStop() {
        Log.d("JsViewRuntimeBridge", "stop");
        if (jsView == null) {
            return;
        }

        if (stateListeners == null) {
            return;
        }

        for (int i=0; i<stateListeners.size(); i++) {
            String js = "";
            js += stateListeners.get(i) + "(\'onStop\')";
            jsView.evaluateJavascript(js);
        }
    }

    /**
     * Tears down the pending window observer and its result file, then drops the wake lock; a
     * second call finds both already cleared and does nothing more.
     */
    public void releaseResources() {
        if (subWindowObserver != null) {
            subWindowObserver.stopWatching();
            subWindowObserver.deleteFile();
            subWindowObserver = null;
        }

        screenWakeLockRelease();
    }

    /**
     * Registers the hook that popupDiscardFocus, popupGainFocus and showUpdateDialog forward to.
     */
    @Deprecated
    public void setCustomBridge(RuntimeBridgeCustom bridgeCustom) {
        customBridge = bridgeCustom;
    }

    /**
     * An empty url falls back to the current mini app's own URL; if that is empty too the promise
     * is rejected with param_error. Otherwise addFavouriteFromUrl runs on the main thread,
     * resolves the app info and asks the user through a dialog.
     */
    @JavascriptInterface
    public void addFavourite(String url, JsPromise promise) {
        Log.d("JsViewRuntimeBridge", "url: " + url);

        HashMap<String, Object> ret = new HashMap<>();
        //参数校验
        if (url == null || url.isEmpty()) {
            url = item.getMiniApp().getParams().getMiniAppUrl();
            if (url == null || url.isEmpty()) {
                ret.put("code", "fail");
                ret.put("error", errParamError);
                promise.reject(Common.mapToJson(ret));
                return;
            }
        }

        // Copy into an effectively final local because url may be reassigned above and the lambda
        // cannot capture it.
        String targetUrl = url;
        mainHandler.post(()->addFavouriteFromUrl(targetUrl, ret, promise));
    }

    /**
     * Unlike addFavourite there is no URL fallback and no confirmation dialog, and only a system
     * mini app passes; others get no_authority. An existing record is rejected with exist by
     * addFavouriteIfAbsent.
     */
    @JavascriptInterface
    public void addFavouriteSilent(String url, JsPromise promise) {
        Log.d("JsViewRuntimeBridge", "url: " + url);

        HashMap<String, Object> ret = new HashMap<>();
        if (url == null || url.isEmpty()) {
            ret.put("code", "fail");
            ret.put("error", errParamError);
            promise.reject(Common.mapToJson(ret));
            return;
        }

        if (!item.isSystemTvMiniAPP()) {
            ret.put("code", "fail");
            ret.put("error", errNoAuthority);
            promise.reject(Common.mapToJson(ret));
            return;
        }

        mainHandler.post(() -> addFavouriteSilentFromUrl(url, ret, promise));
    }

    /**
     * Same as closePage; the current mini app is finished rather than navigating anywhere.
     */
    @JavascriptInterface
    public void backToHomepage() {
        closePage();
    }

    /**
     * The system-app check happens inside clearFavouriteStore, after the hop to the main thread.
     */
    @JavascriptInterface
    public void clearFavourites(JsPromise promise) {
        mainHandler.post(() -> clearFavouriteStore(promise));
    }

    @JavascriptInterface
    public void clearHistory(JsPromise promise) {
        mainHandler.post(() -> clearHistoryStore(promise));
    }

    /**
     * Posted so notifyFinish on the mini app runs on the UI thread.
     */
    @JavascriptInterface
    public void closePage() {
        Log.d("JsViewRuntimeBridge", "closePage...");
        mainHandler.post(this::closeCurrentApp);
    }

    /**
     * viewId is an id returned by warmUpView; when the item has no controller the call returns
     * with only a log line and JS gets no signal.
     */
    @JavascriptInterface
    public void closeWarmedView(int viewId) {
        Log.d("JsViewRuntimeBridge", "closeWarmedView");
        if (item == null || item.getJsViewController() == null) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "Not support close warmed JsView");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                item.getJsViewController().closeView(viewId);
            }
        });
    }

    @JavascriptInterface
    public String getAddress() {
        return Config.getAddress();
    }

    /**
     * Reads the "android_id" key through the Settings.System table and returns its string, or null
     * when absent.
     */
    @JavascriptInterface
    @Deprecated
    public String getAndroidId() {
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Reports the host package, version and market code. The MAC, with colons removed, is only
     * filled in when the marker file exists; otherwise "mac" is an empty string. A JSON or package
     * lookup failure returns "{}".
     */
    @JavascriptInterface
    public String getAppInfo() {
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject appInfo = new JSONObject();
            appInfo.put("PackageName", packInfo.packageName);
            appInfo.put("VersionName", packInfo.versionName);
            appInfo.put("VersionCode", packInfo.versionCode);
            appInfo.put("MarketCode",JSViewSDKInfo.getInstance().getMarketCode());
            File statCache  = new File("data/local/tmp/appstorepreupgrade.txt");
            if(statCache.exists()) {
               appInfo.put("mac",SystemInfo.getMacAddress(context).replace(":",""));
            }else{
                appInfo.put("mac","");
            }
            return appInfo.toString();
        } catch (JSONException e) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "getAppInfo JSON error");
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "getAppInfo JSON error");
            e.printStackTrace();
        }

        return "{}";
    }

    /**
     * Read from manifest meta-data "ProductName"; the literal is the default when the key is
     * missing.
     */
    @JavascriptInterface
    public String getAppName() {
        return SystemInfoManager.getMetaDataString(context.getApplicationContext(), "ProductName", "应用商店");
    }

    /**
     * Manifest meta-data "Platform", empty string when absent.
     */
    @JavascriptInterface
    public String getAppStorePlatform() {
        return SystemInfoManager.getMetaDataString(context.getApplicationContext(), "Platform", "");
    }

    /**
     * Build fields as a JSON string, or "{}" if building fails; getDeviceUUID2 parses this output
     * back to read MODEL, MANUFACTURER and PRODUCT.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject deviceInfo = null;
        try {
            deviceInfo = new JSONObject();
            deviceInfo.put("MODEL", Build.MODEL);
            deviceInfo.put("SDK_INT", Build.VERSION.SDK_INT);
            deviceInfo.put("VERSION", Build.VERSION.RELEASE);
            deviceInfo.put("BOARD", Build.BOARD);
            deviceInfo.put("BRAND", Build.BRAND);
            deviceInfo.put("DEVICE", Build.DEVICE);
            deviceInfo.put("DISPLAY", Build.DISPLAY);
            deviceInfo.put("MANUFACTURER", Build.MANUFACTURER);
            deviceInfo.put("PRODUCT", Build.PRODUCT);
        } catch (JSONException e) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "getDeviceInfo JSON error");
            return "{}";
        }
        return deviceInfo.toString();
    }

    @JavascriptInterface
    @Deprecated
    public String getDeviceUUID() {
        return SystemInfoManager.getLauncherId(context);
    }

    /**
     * Hashes a seed made of a fixed prefix, the wired MAC, the Wi-Fi MAC, the serial number, then
     * MODEL, MANUFACTURER and PRODUCT. The same hardware and build always produce the same value,
     * and a change in any part changes it; a null part is concatenated as the text "null".
     */
    @JavascriptInterface
    public String getDeviceUUID2() {
        String seed = "SampleLauncher" + this.getWireMac() + this.getWifiMac() + SystemInfoManager.getSerialNumber();
        JSONObject deviceInfo = Common.parseJson(getDeviceInfo());
        if (deviceInfo != null) {
            if (deviceInfo.has("MODEL")) {
                seed += deviceInfo.optString("MODEL");
            }

            if (deviceInfo.has("MANUFACTURER")) {
                seed += deviceInfo.optString("MANUFACTURER");
            }

            if (deviceInfo.has("PRODUCT")) {
                seed += deviceInfo.optString("PRODUCT");
            }
        }

        return MD5Util.encodeByMD5(seed);
    }

    /**
     * Raw contents of the eMMC CID sysfs file, or null when it cannot be read.
     */
    @JavascriptInterface
    public String getEmmcCid() {
        String cid = null;
        try {
            cid = Common.readFileToString("/sys/class/block/mmcblk0/device/cid");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cid;
    }

    /**
     * Returns List.toString output such as "[favourite, history, textureVideo]", which is not JSON
     * because the items are unquoted.
     */
    @JavascriptInterface
    public String getExtFeaturesSupport() {
        List<String> features = new ArrayList<>();
        features.add("favourite");
        features.add("history");

        // textureVideo is left out only when the SDK is KitKat or older and the product is exactly
        // "970x_box"; either condition alone keeps it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || !"970x_box".equals(Build.PRODUCT)) {
            features.add("textureVideo");
        }

        return features.toString();
    }

    /**
     * An empty appName means the current mini app. The stored record arrives as a JSON string
     * through the provider's getType channel; missing fields become null, timestamp becomes 0 and
     * rectIcon becomes "". The stored signKey is not exposed to JS.
     */
    @JavascriptInterface
    public String getFavourite(String appName) {
        if (appName == null || appName.isEmpty()) {
            appName = item.getMiniAppName();
        }

        String favouriteJson = queryFavouriteType(appName);
        if (favouriteJson == null || favouriteJson.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = Common.parseJson(favouriteJson);

        HashMap<String, Object> map = new HashMap<>();
        map.put("appName", jsonObject.optString("appName", null));
        map.put("title", jsonObject.optString("title", null));
        map.put("icon", jsonObject.optString("icon", null));
        map.put("version", jsonObject.optString("version", null));
        map.put("URL", jsonObject.optString("URL", null));
        map.put("timestamp", jsonObject.optLong("timestamp"));
        if (jsonObject.has("rectIcon")) {
            map.put("rectIcon", jsonObject.optString("rectIcon"));
        } else {
            map.put("rectIcon", "");
        }

        return Common.mapToJson(map);
    }

    /**
     * Lists all favourites from the provider, reading each record's JSON from column index 1.
     * Returns null when the provider gives no cursor and "[]" when it is empty.
     */
    @JavascriptInterface
    public String getFavouriteAll() {
        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        String queryAll = "/favourite/queryall";

        Cursor cursor = resolver.query(Uri.parse(authority + queryAll), null, null, null, null);
        if (cursor != null) {
            Log.d("JsViewRuntimeBridge", "favourite entry: " + cursor.getCount());
            JSONArray array = new JSONArray();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String valStr = cursor.getString(1);
                JSONObject ele = Common.parseJson(valStr);
                JSONObject arrEle = new JSONObject();
                try {
                    arrEle.put("appName", ele.optString("appName", null));
                    arrEle.put("title", ele.optString("title", null));
                    arrEle.put("icon", ele.optString("icon", null));
                    arrEle.put("version", ele.optString("version", null));
                    arrEle.put("URL", ele.optString("URL", null));
                    arrEle.put("timestamp", ele.optLong("timestamp"));
                    if (ele.has("rectIcon")) {
                        arrEle.put("rectIcon", ele.optString("rectIcon", null));
                    } else {
                        arrEle.put("rectIcon", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(arrEle);
                cursor.moveToNext();
            }

            return array.toString();
        }

        return null;
    }

    /**
     * Unlike getFavourite, an empty appName does not fall back to the current app;
     * queryFavouriteType then returns null, so this returns null.
     */
    @JavascriptInterface
    public String getHistory(String appName) {
        String historyJson = queryFavouriteType(appName, "/history/query/");
        if (historyJson == null || historyJson.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = Common.parseJson(historyJson);

        HashMap<String, Object> map = new HashMap<>();
        map.put("appName", jsonObject.optString("appName", null));
        map.put("title", jsonObject.optString("title", null));
        map.put("icon", jsonObject.optString("icon", null));
        map.put("version", jsonObject.optString("version", null));
        map.put("URL", jsonObject.optString("URL", null));
        map.put("timestamp", jsonObject.optLong("timestamp"));
        if (jsonObject.has("rectIcon")) {
            map.put("rectIcon", jsonObject.optString("rectIcon"));
        } else {
            map.put("rectIcon", "");
        }

        return Common.mapToJson(map);
    }

    /**
     * Same shape as getFavouriteAll but against the history table.
     */
    @JavascriptInterface
    public String getHistoryAll() {
        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        String queryAll = "/history/queryall";

        Cursor cursor = resolver.query(Uri.parse(authority + queryAll), null, null, null, null);
        if (cursor != null) {
            Log.d("JsViewRuntimeBridge", "history entry: " + cursor.getCount());
            JSONArray array = new JSONArray();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String valStr = cursor.getString(1);
                JSONObject ele = Common.parseJson(valStr);
                JSONObject arrEle = new JSONObject();
                try {
                    arrEle.put("appName", ele.optString("appName", null));
                    arrEle.put("title", ele.optString("title", null));
                    arrEle.put("icon", ele.optString("icon", null));
                    arrEle.put("version", ele.optString("version", null));
                    arrEle.put("URL", ele.optString("URL", null));
                    arrEle.put("timestamp", ele.optLong("timestamp"));
                    if (ele.has("rectIcon")) {
                        arrEle.put("rectIcon", ele.optString("rectIcon"));
                    } else {
                        arrEle.put("rectIcon", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(arrEle);
                cursor.moveToNext();
            }

            return array.toString();
        }

        return null;
    }

    /**
     * GET_ACTIVITIES is requested so that p.activities is filled and hasActivity can tell
     * launchable-looking packages from those with no activities.
     */
    @JavascriptInterface
    public String getInstalledApps() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        JSONArray apps = new JSONArray();
        for (PackageInfo p : packs) {
            JSONObject app = new JSONObject();
            try {
                app.put("packageName", p.packageName);
                app.put("versionName", p.versionName);
                app.put("versionCode", p.versionCode);
                app.put("isSystemApp", (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                app.put("hasActivity", p.activities != null && p.activities.length > 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            apps.put(app);
        }

        return apps.toString();
    }

    @JavascriptInterface
    @Deprecated
    public String getMac() {
        // Returns the launcher device id, not a MAC address.
        return SystemInfoManager.getDeviceId(context);
    }

    @JavascriptInterface
    public String getMode() {
        return Config.getMode();
    }

    /**
     * The speed is truncated to int and returned as decimal text, for example 1234.9 becomes
     * "1234".
     */
    @JavascriptInterface
    public String getNetSpeedValue() {
        int iSpeed = (int) NetSpeed.getInstance().getSpeed();
        return "" + iSpeed;
    }

    /**
     * Codes: 0 none, 1 ethernet, 2 Wi-Fi, 3 2G, 4 3G, 5 LTE, 7 any other mobile type. Ethernet is
     * checked first, so it wins when both are up, and CONNECTING counts as up. Example: an active
     * network exists, ethernet is disconnected and Wi-Fi is connected, so the result is 2.
     */
    @JavascriptInterface
    public int getNetworkState() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) return 0;
        NetworkInfo activeInfo = conn.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isAvailable())/* 网络是连接的 */ {
            /* 判断是否为以太网 */
            NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (netInfo != null) {
                NetworkInfo.State state = netInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    // ethernet
                    return 1;
                }
            }
            /* 判断是否为Wi-Fi */
            netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null) {
                NetworkInfo.State state = netInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    // wifi
                    return 2;
                }
            }

            /* 若不为以太网和Wi-Fi，按移动网络类型判断 */
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reached only when neither ethernet nor Wi-Fi is up; assumes the telephony service
            // exists on the device.
            switch (tm.getNetworkType()) {
                // 2G
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 3;
                // 3G
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 4;
                // 4G
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 5;
                default:
                    return 7;
            }
        } else {
            return 0;
        }
    }

    /**
     * Queries connectivity live instead of using the cached networkState, and returns the status
     * as the string "1" or "0" inside {"net_status":...}.
     */
    @JavascriptInterface
    public String getNetworkTypeStatusImmediate() {
        HashMap<String, Object> ret = new HashMap<>();

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();

        if (info != null && info.isAvailable())  {
            ret.put("net_status", "1");
        } else {
            ret.put("net_status", "0");
        }

        return Common.mapToJson(ret);
    }

    @JavascriptInterface
    public String getPluginBaseUrl() {
        return item.getMiniApp().getParams().getPluginBaseUrl();
    }

    /**
     * An empty serial is reported as null so JS does not have to handle both "" and null.
     */
    @JavascriptInterface
    public String getSnId() {
        String serialNumber = SystemInfoManager.getSerialNumber();
        if (TextUtils.isEmpty(serialNumber)) {
            return null;
        }
        return serialNumber;
    }

    /**
     * Returns the current app's engine script URL and core version range as JSON.
     */
    @JavascriptInterface
    public String getStartParams() {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("engineJsUrl", item.getMiniApp().getParams().getEngineJsUrl());
        ret.put("coreVersionRange", item.getMiniApp().getParams().getCoreVersionRange());
        return Common.mapToJson(ret);
    }

    @JavascriptInterface
    @Deprecated
    public String getSystemProperty(String propName) {
        return SystemInfo.getSystemProperty(propName);
    }

    @JavascriptInterface
    public String getTvMiniAppName() {
        return item.getMiniAppName();
    }

    @JavascriptInterface
    public String getTvMiniAppTitle() {
        return item.getMiniAppTitle();
    }

    @JavascriptInterface
    public String getTvMiniAppVersion() {
        return item.getMiniAppVersion();
    }

    /**
     * Alias of the deprecated launcher-id getter, not of getDeviceUUID2.
     */
    @JavascriptInterface
    public String getUUID() {
        return getDeviceUUID();
    }

    @JavascriptInterface
    @Deprecated
    public String getWifiMac() {
        return Mac.getWifiMac(context);
    }

    @JavascriptInterface
    @Deprecated
    public String getWireMac() {
        return Mac.getWireMac(context);
    }

    /**
     * Same effect as notifyPageLoadDone.
     */
    @JavascriptInterface
    public void indicateHomePageLoadDone() {
        Log.d("JsViewRuntimeBridge", "indicateHomePageLoadDone");
        notifyPageLoadDone();
    }

    /**
     * Returns 1 when the marker file exists, else 0.
     */
    @JavascriptInterface
    public int isAppStoreTestMode() {
        File statCache  = new File("data/local/tmp/qcastappstoretest.txt");
        if(statCache.exists()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns 1 only when a view exists and is in touch mode.
     */
    @JavascriptInterface
    public int isInTouchMode() {
        if(jsView != null && jsView.isInTouchMode()) {
            return 1;
        }

        return 0;
    }

    @JavascriptInterface
    public boolean isStandaloneAppStore() {
        return true;
    }

    /**
     * Returns 0 at once and delivers the info later through callback, always with code 1 on the
     * paths shown. When the current app's core version range parses to at least 811086 the JsView
     * loads the remote config itself; otherwise signing keys are read from the remote file header.
     * The callback is not posted to the main thread here, so callers that need the UI must post
     * themselves.
     */
    public int loadMiniAppInfo(String url, Common.CommonResultCallback<MiniAppInfo> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String coreVersionRange = item.getMiniApp().getParams().getCoreVersionRange();
                if (!TextUtils.isEmpty(coreVersionRange)) {
                    if (JSViewCoreManager.parseVersionCode(coreVersionRange) >= 811086) {
                        item.getJsView().loadAppConfigFromUrl(url, new JsView.RemoteAppConfigCallback() {
                            @Override
                            public void onResult(Bundle bundle) {
                                MiniAppInfo info = MiniAppInfo.fromBundle(bundle);
                                // Signature entries become the whitelist, whose first element
                                // later serves as the favourite and history signKey.
                                info.setWhiteList(bundle.getStringArrayList("Signature"));
                                info.setBlackList(bundle.getStringArrayList("SignatureMd5"));
                                callback.onResult(1, info);
                            }
                        });
                        return;
                    }
                }

                Bundle bundle = new Bundle();
                // Fills bundle with header metadata as a side effect and returns the public keys
                // found.
                ArrayList<String> sign_key_array = JsFileHeaderProc.getRemotePublicKeys(url, bundle);
                Log.d("JsViewRuntimeBridge", "sign_key_array: " + sign_key_array.toString());
                Log.d("JsViewRuntimeBridge", "bundle: " + bundle.toString());
                MiniAppInfo info = MiniAppInfo.fromBundle(bundle);
                // An empty key list leaves the whitelist unset, which later makes insertFavourite
                // and addHistoryRecord refuse the record.
                if (sign_key_array.size() > 0) {
                    info.setWhiteList(sign_key_array);
                }
                callback.onResult(1, info);
            }
        }).start();
        return 0;
    }

    /**
     * Does nothing when no page status listener was supplied at attach time.
     */
    @JavascriptInterface
    public void notifyPageLoadDone() {
        Log.d("JsViewRuntimeBridge", "notifyPageLoadDone...");
        if(pageStatusListener != null) {
            pageStatusListener.notifyPageLoaded();
        }
    }

    /**
     * Same effect as notifyPageLoadDone.
     */
    @JavascriptInterface
    public void notifyPageLoaded() {
        Log.d("JsViewRuntimeBridge", "notifyPageLoaded");
        notifyPageLoadDone();
    }

    @JavascriptInterface
    public void onWindowResult(String result) {
        String observerId = item.getMiniApp().getParams().getObserverId();
        if(TextUtils.isEmpty(observerId)){
            return;
        }
        File observerFile = new File(context.getCacheDir() + "/window_observer/" + observerId);
        FileOutputStream fileOutputStream = null;
        try{
            fileOutputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(observerFile), observerFile);
            fileOutputStream.write(("JSViewSDK://" + result).getBytes());
            fileOutputStream.flush();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            try{
                if(fileOutputStream != null){
                    fileOutputStream.close();
                }
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * params is a JSON string merged into MiniAppParams, and url becomes both url and startUrl.
     * The startup hook decides: code 1 launches JsViewActivity in a new task and resolves
     * {"ret":1,"msg":""}, while any other code rejects with that code. The intent is built from
     * the original url, and the hook's result only travels as the mini_app_params extra.
     */
    @JavascriptInterface
    public void openMiniApp(String url, String params, JsPromise promise) {
        MiniAppParams appParams = new MiniAppParams();
        JSONObject options = Common.parseJson(params);
        if (options != null) {
            MiniAppParams.fillFromJson(appParams, options);
        }

        appParams.setUrl(url);
        appParams.setStartUrl(url);
        JSViewAppNotifier.notifyStartUp(appParams, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    Intent intent = Common.buildIntent(context, url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("com.pelravo.launch");
                    intent.setClassName(context.getPackageName(), "com.pelravo.miniapplauncher.JsViewActivity");
                    item.getMiniApp().getAppInfo().put2Intent(intent);
                    intent.putExtra("MmanageUrl", url);
                    intent.putExtra("mini_app_params", MiniAppParams.jsonToString(resultParam));
                    context.startActivity(intent);
                    settlePromise(false, promise, 1, "");
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "openMiniApp StartUpHook: " + code);
                    settlePromise(true, promise, code, "StartUpHook error");
                }
            }
        });
    }

    /**
     * The hook's params are passed to the controller; a missing controller or a refusal rejects
     * with ret 3.
     */
    @JavascriptInterface
    public void openMiniAppInNewTab(String url, String params, JsPromise promise) {
        MiniAppParams appParams = new MiniAppParams();
        JSONObject options = Common.parseJson(params);
        if (options != null) {
            MiniAppParams.fillFromJson(appParams, options);
        }

        appParams.setUrl(url);
        appParams.setStartUrl(url);
        JSViewAppNotifier.notifyStartUp(appParams, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    boolean ret = item.getJsViewController() != null && item.getJsViewController().openInNewTab(resultParam);
                    Log.d("JsViewRuntimeBridge", "openMiniAppInNewTab:" + ret);
                    if(!ret){
                        settlePromise(true, promise, 3, "openMiniAppInNewTab reject");
                    } else {
                        settlePromise(false, promise, 1, "");
                    }
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "openMiniAppInNewTab StartUpHook: " + code);
                    settlePromise(true, promise, code, "StartUpHook error");
                }
            }
        });
    }

    /**
     * The intent comes from Common.buildIntent; a null intent rejects with ret 3. The hook vets it
     * asynchronously, and on code 1 the original intent is started, not outIntent. A launch
     * exception rejects with ret 3 and the exception text.
     */
    @JavascriptInterface
    public void openNativeApp(String url, JsPromise promise) {
        try{
            Intent intent = Common.buildIntent(context, url);
            if(intent == null) {
                settlePromise(true, promise, 3, "param error");
                return;
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JSViewAppNotifier.handleIntentAsync(intent, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<Intent>() {
                @Override
                public void onResult(int ret, Intent outIntent) {
                    if(ret == 1) {
                        JSViewAppNotifier.notifyStartUpIntent(intent);
                        try {
                            context.startActivity(intent);
                            settlePromise(false, promise, 1, "");
                        } catch (Exception e){
                            e.printStackTrace();
                            settlePromise(true, promise, 3, e.toString());
                        }
                    } else {
                        SentryLogcatAdapter.e("JsViewRuntimeBridge", "startNativeApp StartUpHook: " + ret);
                        settlePromise(true, promise, ret, "StartUpHook error");
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            settlePromise(true, promise, 3, e.toString());
        }
    }

    /**
     * Like openMiniAppInNewTab, but asks the controller to open a window; a refusal or missing
     * controller rejects with ret 3.
     */
    @JavascriptInterface
    public void openWindow(String url, String params, JsPromise promise) {
        MiniAppParams appParams = new MiniAppParams();
        JSONObject options = Common.parseJson(params);
        if (options != null) {
            MiniAppParams.fillFromJson(appParams, options);
        }

        appParams.setUrl(url);
        appParams.setStartUrl(url);
        JSViewAppNotifier.notifyStartUp(appParams, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    boolean ret = item.getJsViewController() != null && item.getJsViewController().openWindow(resultParam);
                    if(ret) {
                        settlePromise(false, promise, 1, "");
                    } else {
                        settlePromise(true, promise, 3, "openWindow reject");
                    }
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "openWindow StartUpHook: " + code);
                    settlePromise(true, promise, code, "StartUpHook error");
                }
            }
        });
    }

    /**
     * Accepted from JS but has no effect.
     */
    @JavascriptInterface
    public void passthroughCatchedKeyCode(int keyCode, int up) { }

    /**
     * Forwards to the custom bridge's onBridgeInit; popupGainFocus below forwards to
     * onBridgeDestroy.
     */
    @JavascriptInterface
    public void popupDiscardFocus() {
        if (customBridge != null) {
            customBridge.onBridgeInit();
        }
    }

    @JavascriptInterface
    public void popupGainFocus() {
        Log.d("JsViewRuntimeBridge", "popupGainFocus");
        if (customBridge != null) {
            customBridge.onBridgeDestroy();
        }
    }

    /**
     * Forwards all values unchanged to the item, which does the layout.
     */
    @JavascriptInterface
    public void popupResizePosition(String align, final double maxWidth, final double maxHeight, final double aspect) {
        Log.d("JsViewRuntimeBridge", "popupResizePosition, align:" + align
                + ", max_width:" + maxWidth + ", max_height:" + maxHeight + ", aspect:" + aspect);

        item.popupResizePosition(align, maxWidth, maxHeight, aspect);
    }

    /**
     * Resolves with the ready version string or rejects with the failure text; a synchronous
     * exception rejects with its toString.
     */
    @JavascriptInterface
    public void preDownloadSdk(String version, JsPromise promise) {
        try {
            JsView.preDownloadSdk(context, version, new JsView.JsViewReadyCallback() {
                @Override
                public void onVersionFailed(String version, String error) {
                    super.onVersionFailed(version, error);
                    promise.reject(error);
                }

                @Override
                public void onVersionReady(String version, int pid, int sid) {
                    super.onVersionReady(version, pid, sid);
                    promise.resolve(version);
                }
            });
        } catch (Exception e) {
            promise.reject(e.toString());
        }
    }

    /**
     * Inserts into any URI given by JS, with values decoded by jsonToContentValues. Returns the
     * new row URI as text, or null on bad JSON or when the provider returns none; exceptions other
     * than JSONException are not caught here.
     */
    @JavascriptInterface
    public String providerInsert(String uriStr, String valuesStr) {
        try {
            ContentValues values = jsonToContentValues(valuesStr);
            Uri uri = context.getContentResolver().insert(Uri.parse(uriStr), values);
            return (uri != null) ? uri.toString() : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * projection and selectionArgs are JSON arrays of strings, where null means none. Returns rows
     * as a JSON array, "[]" for a null cursor, or null when anything throws.
     */
    @JavascriptInterface
    public String providerQuery(String uriStr, String projectionStr, String selection, String selectionArgsStr, String sortOrder) {
        try {
            String[] projection = null;
            if(projectionStr != null) projection = jsonArrayToStringArray(new JSONArray(projectionStr));
            String[] selectionArgs = null;
            if(selectionArgsStr != null) selectionArgs = jsonArrayToStringArray(new JSONArray(selectionArgsStr));
            // try-with-resources closes the cursor after conversion and skips closing when query
            // returned null.
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriStr), projection, selection, selectionArgs, sortOrder)) {
                return cursorToJsonArray(cursor).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Adding a name that is already present is ignored, so each function is called once per
     * change.
     */
    @JavascriptInterface
    public void registerNetStateListener(String method) {
        int size = netStateListeners.size();
        for (int i=0; i<size; i++) {
            if (netStateListeners.get(i).equals(method)) {
                return;
            }
        }
        netStateListeners.add(method);
    }

    /**
     * Same uniqueness rule as registerNetStateListener.
     */
    @JavascriptInterface
    public void registerStateListener(String method) {
        int size = stateListeners.size();
        for (int i=0; i<size; i++) {
            if (stateListeners.get(i).equals(method)) {
                return;
            }
        }
        stateListeners.add(method);
    }

    /**
     * Two stages: the startup hook vets the params, then the params parser resolves the hook's app
     * URL, and on success the item reloads on the main thread. No result goes back to JS; failures
     * are only logged.
     */
    @JavascriptInterface
    public void reloadWindow(String url, String params) {
        final MiniAppParams appParams = new MiniAppParams();
        JSONObject options = Common.parseJson(params);
        if (options != null) {
            MiniAppParams.fillFromJson(appParams, options);
        }

        appParams.setUrl(url);
        appParams.setStartUrl(url);
        JSViewAppNotifier.notifyStartUp(appParams, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    JSViewApp.getInstance().getParamsParser().parse(Uri.parse(resultParam.getAppUrl()), null, new ParserCallback() {
                        // Keeps the current app's engine script URL when the parsed params have
                        // none, then puts the caller's url back and layers the hook's params on
                        // top before reloading.
                        private void applyParams(MiniAppParams params, String url,  MiniAppParams appParams) {
                            if(TextUtils.isEmpty(params.getEngineJsUrl())) {
                                params.setEngineJsUrl(item.getMiniApp().getParams().getEngineJsUrl());
                            }

                            params.setUrl(url);
                            params.mergeFrom(appParams);
                            item.reload(params);
                        }

                        @Override
                        public void callback(int code, MiniAppParams miniAppParams, Collection<Map.Entry<String, Object>> others) {
                            if(code == 1) {
                                mainHandler.post(() -> applyParams(miniAppParams, url, resultParam));
                            } else {
                                SentryLogcatAdapter.d("JsViewRuntimeBridge", "Get Min App Url failed, reason:" + code);
                            }
                        }
                    });
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "reloadWindow StartUpHook: " + code);
                }
            }
        });
    }

    /**
     * An empty name falls back to the current mini app; confirmRemoveFavourite checks the record
     * and signature and asks the user first.
     */
    @JavascriptInterface
    public void removeFavourite(String appName, JsPromise promise) {
        if (appName == null || appName.isEmpty()) {
            appName = item.getMiniAppName();
        }

        String targetAppName = appName;
        mainHandler.post(()->confirmRemoveFavourite(targetAppName, promise));
    }

    /**
     * No name fallback here; removeFavouriteSilently requires a system mini app.
     */
    @JavascriptInterface
    public void removeFavouriteSilent(String appName, JsPromise promise) {
        mainHandler.post(() -> removeFavouriteSilently(appName, promise));
    }

    /**
     * Only a system mini app may delete history. If an external handler claims the removal through
     * notifyHistoryRemove the method returns at once without touching the provider. Otherwise the
     * record is deleted and the promise resolves with success whether or not a row existed.
     */
    @JavascriptInterface
    public void removeHistory(String appName, JsPromise promise) {//没有弹窗，只要是系统app权限即可
        if (item.isSystemTvMiniAPP()) {
            MiniAppInfo appInfo = new MiniAppInfo();
            appInfo.setAppName(appName);
            if(JSViewAppNotifier.notifyHistoryRemove(appInfo)){
                Log.d("JsViewRuntimeBridge", "removeHistory handled on outside");
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            String packageName = context.getPackageName();
            String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
            String delete = "/history/del/";
            // A slash in the name would split the URI path, so each "/" becomes "." to keep the
            // name one segment; the same mapping is used by every record path.
            resolver.delete(Uri.parse(authority + delete + appName.replace("/", ".")), null, null);

            HashMap<String, Object> ret = new HashMap<>();
            ret.put("code", "success");
            ret.put("error", "");
            promise.resolve(Common.mapToJson(ret));
        } else {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("code", "fail");
            ret.put("error", errNoAuthority);
            promise.reject(Common.mapToJson(ret));
        }
    }

    /**
     * The lock keeps the screen on at full brightness until released, and ON_AFTER_RELEASE resets
     * the user-activity timer on release.
     */
    @JavascriptInterface
    public void screenWakeLockAcquire() {
        if (wakeLock == null) {
            PowerManager pManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(pManager != null) {
                wakeLock = pManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "JSView:JsViewRuntimeBridge");
            }
        }

        // The isHeld guard stops repeated calls from stacking acquisitions on a reference-counted
        // lock, so one release is enough.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Nulling the field after release makes the next acquire create a new lock.
     */
    @JavascriptInterface
    public void screenWakeLockRelease() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Intents without an action are dropped, as are empty or unparseable strings.
     */
    @JavascriptInterface
    public void sendNativeBroadcast(String intentInString) {
        if (intentInString == null || intentInString.isEmpty()) {
            return;
        }

        Intent intent = Common.buildIntent(context, intentInString);
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        context.sendBroadcast(intent);
    }

    /**
     * Only affects warmUpView calls made after this one.
     */
    @JavascriptInterface
    public void setPopupInitSize(String size) {
        Log.d("JsViewRuntimeBridge", "setPopupInitSize:" + size);
        popupInitSize = size;
    }

    /**
     * Forwards the message to the custom bridge if one is set.
     */
    @JavascriptInterface
    public void showUpdateDialog(String message) {
        if (customBridge != null) {
            customBridge.onBridgeMessage(message);
        }
    }

    /**
     * Returns 0 once the intent is handed to the hook and -1 when it cannot be built or an
     * exception occurs; whether the activity actually starts is never reported back.
     */
    @JavascriptInterface
    public int startNativeApp(String intentInString) {
        try{
            final Intent intent = Common.buildIntent(context, intentInString);
            if(intent == null){
                return -1;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JSViewAppNotifier.handleIntentAsync(intent, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<Intent>() {
                @Override
                public void onResult(int code, Intent outIntent) {
                    if(code == 1){
                        JSViewAppNotifier.notifyStartUpIntent(intent);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        SentryLogcatAdapter.e("JsViewRuntimeBridge", "startNativeApp StartUpHook: " + code);
                    }
                }
            });

            return 0;
        } catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * A foreground start is only used on Android O and later; older versions, or foreground=false,
     * use startService. Start failures are printed and swallowed.
     */
    @JavascriptInterface
    public void startServices(String intentInString, boolean foreground) {
        if (intentInString == null || intentInString.isEmpty()) {
            return;
        }

        Intent intent = Common.buildIntent(context, intentInString);
        if (intent == null) {
            return;
        }

        try {
            if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a window observer tied to promise and puts its id in the tab's params, so the new
     * tab's onWindowResult can report back through that file. If the tab cannot be opened the
     * observer and its file are torn down.
     */
    @JavascriptInterface
    public void startUrlInNewTab(String url, String params, JsPromise promise) {
        MiniAppParams appParams = new MiniAppParams();
        JSONObject options = Common.parseJson(params);
        if (options != null) {
            MiniAppParams.fillFromJson(appParams, options);
        }

        appParams.setUrl(url);
        appParams.setStartUrl(url);
        JSViewAppNotifier.notifyStartUp(appParams, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    resultParam.setObserverId(startWindowObserver(promise));
                    boolean ret = item.getJsViewController() != null && item.getJsViewController().openInNewTab(resultParam);
                    if(!ret) {
                        Log.d("JsViewRuntimeBridge", "startUrlInNewTab:" + ret);
                        if (subWindowObserver != null) {
                            subWindowObserver.stopWatching();
                            subWindowObserver.deleteFile();
                            subWindowObserver = null;
                        }
                    }
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "startUrlInNewTab StartUpHook: " + code);
                }
            }
        });
    }

    /**
     * Removes the first match only, which is enough because registration keeps names unique.
     */
    @JavascriptInterface
    public void unRegisterNetStateListener(String method) {
        for (int i=0; i<netStateListeners.size(); i++) {
            if (netStateListeners.get(i).equals(method)) {
                netStateListeners.remove(i);
                break;
            }
        }
    }

    @JavascriptInterface
    public void unRegisterStateListener(String method) {
        for (int i=0; i<stateListeners.size(); i++) {
            if (stateListeners.get(i).equals(method)) {
                stateListeners.remove(i);
                break;
            }
        }
    }

    /**
     * An empty url falls back to the current app's URL as in addFavourite; updateFavouriteFromUrl
     * then requires an existing record.
     */
    @JavascriptInterface
    public void updateFavourite(String url, JsPromise promise) {
        Log.d("JsViewRuntimeBridge", "url: " + url);

        HashMap<String, Object> ret = new HashMap<>();
        //参数校验
        if (url == null || url.isEmpty()) {
            url  = item.getMiniApp().getParams().getMiniAppUrl();
            if (url == null || url.isEmpty()) {
                ret.put("code", "fail");
                ret.put("error", errParamError);
                promise.reject(Common.mapToJson(ret));
                return;
            }
        }

        String targetUrl = url;
        mainHandler.post(()->updateFavouriteFromUrl(targetUrl, ret, promise));
    }

    /**
     * Loads a previously warmed view; the new params carry only the observer id tied to promise.
     * engineJsUrl is only logged. Without a controller the call returns after logging.
     */
    @JavascriptInterface
    public void warmLoadView(int viewId, String engineJsUrl, boolean keepState, JsPromise promise) {
        Log.d("JsViewRuntimeBridge", "warmLoadView:" + engineJsUrl);
        if (item == null || item.getJsViewController() == null) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "Not support warm load JsView");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MiniAppParams appParams = new MiniAppParams();
                appParams.setObserverId(startWindowObserver(promise));
                item.getJsViewController().loadView(viewId, appParams);
            }
        });
    }

    /**
     * Returns the new view id at once, before the hook and parser run, or -1 when there is no
     * controller or no URL. The id is used up even if later steps fail. Example: the first call in
     * the process returns 1 and the next returns 2.
     */
    @JavascriptInterface
    public int warmUpView(int flags, String local_app_url) {
        Log.d("JsViewRuntimeBridge", "warmUpView, mode:" + flags + ", app_url" + local_app_url);
        if (item == null || item.getJsViewController() == null) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "Not support warm up JsView");
            return -1;
        }

        if(TextUtils.isEmpty(local_app_url)) {
            return -1;
        }

        final int viewId = warmUpViewSeq++;
        final MiniAppParams params = new MiniAppParams();
        if(popupInitSize != null){
            params.setPopupSize(popupInitSize);
        }
        params.setEngineJsUrl(item.getMiniApp().getParams().getEngineJsUrl());
        params.setStartUrl(local_app_url);
        params.setUrl(local_app_url);

        JSViewAppNotifier.notifyStartUp(params, item.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams resultParam) {
                if (code == 1) {
                    JSViewApp.getInstance().getParamsParser().parse(Uri.parse(resultParam.getAppUrl()), null, new ParserCallback() {
                        private void applyParams(MiniAppParams params, JSViewItem item, MiniAppParams resultParam) {
                            // Layers the hook's result onto the locally built params, so the
                            // parser's own params are not used beyond the success check.
                            params.mergeFrom(resultParam);
                            item.getJsViewController().loadView(viewId, params);
                        }


                        @Override
                        public void callback(int code, MiniAppParams miniAppParams, Collection<Map.Entry<String, Object>> others) {
                            if(code == 1) {
                                mainHandler.post(()->applyParams(params, item, resultParam));
                            } else {
                                SentryLogcatAdapter.d("JsViewRuntimeBridge", "Get Min App Url failed, reason:" + code);
                            }
                        }
                    });
                } else {
                    SentryLogcatAdapter.e("JsViewRuntimeBridge", "warmUpView StartUpHook: " + code);
                }
            }
        });

        return viewId;
    }

    /**
     * Payload shape is {"ret":ret,"msg":msg}, unlike the {"code","error"} maps of the favourite
     * methods; reject picks promise.reject over resolve.
     */
    final void settlePromise(boolean reject, JsPromise promise, int ret, String msg) {
        try {
            JSONObject result = new JSONObject();
            result.put("ret", ret);
            result.put("msg", msg);
            if(reject) {
                promise.reject(result.toString());
            } else {
                promise.resolve(result.toString());
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Resolves with success whatever the provider reports, so deleting a missing name still
     * reports success.
     */
    final void deleteFavourite(String appName, JsPromise promise) {
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        String delete = "/favourite/del/";
        context.getContentResolver().delete(Uri.parse(authority + delete  + appName.replace("/", ".")), null, null);

        HashMap<String, Object> ret = new HashMap<>();
        ret.put("code", "success");
        ret.put("error", "");

        promise.resolve(Common.mapToJson(ret));
    }

    /**
     * Shortcut for the favourite query path.
     */
    final String queryFavouriteType(String appName) {
        return queryFavouriteType(appName, "/favourite/query/");
    }

    /**
     * The record is returned through the provider's getType on ".../sp<query><name>", where the
     * provider answers with the stored JSON. Example: "com/foo/bar" with "/favourite/query/"
     * queries ".../favourite/query/com.foo.bar". A null or empty name returns null without asking
     * the provider.
     */
    final String queryFavouriteType(String appName, String query) {
        if (appName == null || appName.isEmpty()) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        return resolver.getType(Uri.parse(authority + query + appName.replace("/", ".")));
    }

    /**
     * 添加收藏小程序，已收藏时返回失败
     * @param url  小程序地址
     * @param info 小程序信息
     * @param promise 结果回调
     */
    final void addFavouriteIfAbsent(String url, MiniAppInfo info, JsPromise promise) {
        String favouriteJson = queryFavouriteType(info.getAppName());
        if (favouriteJson != null) {
            HashMap<String, Object> outRet = new HashMap<>();
            outRet.put("code", "fail");
            outRet.put("error", errExist);
            promise.reject(Common.mapToJson(outRet));
            return;
        }

        insertFavourite(url, info, promise);
    }

    /**
     * The left button confirms and inserts; the right button or a cancel rejects with cancel. The
     * content text depends on whether the market code equals 109.
     */
    private void showFavouriteDialog(HashMap<String, Object> ret, JsPromise promise,
                                     String url, MiniAppInfo info) {
        FavouriteDialog dialog = new FavouriteDialog(context);
        dialog.setTitle("收藏提示");
        if(JSViewSDKInfo.getInstance().getMarketCode() == 109) {
            dialog.setContent(Common.fullWidthToHalfWidth("成功收藏后，下次可在“我的应用-小程序”中打开，使用更方便"));
        } else {
            dialog.setContent(Common.fullWidthToHalfWidth("成功收藏后，下次可在“我的应用-小程序之家”中打开，使用更方便"));
        }
        dialog.setReferrer(item.getMiniAppName());
        dialog.setLeftBtn("确定");
        dialog.setRightBtn("取消");
        dialog.setContentGravity(Gravity.LEFT);
        dialog.setOnCancelListener(dialog1 -> {
            ret.put("code", "fail");
            ret.put("error", cancelReason);
            promise.reject(Common.mapToJson(ret));
        });

        dialog.setOnBtnClickListener(new FavouriteDialog.OnDialogBtnClickListener() {
            @Override
            public void onSelectLeft() {
                dialog.dismiss();
                insertFavourite(url, info, promise);
            }

            @Override
            public void onSelectRight() {
                dialog.dismiss();
                ret.put("code", "fail");
                ret.put("error", cancelReason);
                promise.reject(Common.mapToJson(ret));
            }
        });
        dialog.show();
    }

    /**
     * The exist check runs before any UI, and the dialog is posted because this is reached from
     * loadMiniAppInfo's callback, which may be off the main thread.
     */
    final void checkAndShowFavouriteDialog(String url, MiniAppInfo info, JsPromise promise) {
        Log.d("JsViewRuntimeBridge", "appName: " + info.getAppName());
        Log.d("JsViewRuntimeBridge", "title: " + info.getAppTitle());
        Log.d("JsViewRuntimeBridge", "icon: " + info.getAppIcon());
        Log.d("JsViewRuntimeBridge", "version: " + info.getAppVersion());

        HashMap<String, Object> ret = new HashMap<>();
        String favouriteJson = queryFavouriteType(info.getAppName());
        //已收藏
        if (favouriteJson != null) {
            ret.put("code", "fail");
            ret.put("error", errExist);
            promise.reject(Common.mapToJson(ret));
            return;
        }

        mainHandler.post(()->showFavouriteDialog(ret, promise, url, info));
    }

    /**
     * Parses url into app params, loads the app's info, and then requires an existing record
     * (not_found otherwise). System mini apps overwrite it directly; others must have a first
     * signature equal to the stored signKey. A record with no signKey makes equals throw, which
     * lands in the catch and rejects with get_signkey_fail.
     */
    private void updateFavouriteFromUrl(String url, HashMap<String, Object> ret, JsPromise promise) {
        JSViewApp.getInstance().getParamsParser().parse(Uri.parse(url), null, new ParserCallback() {
            @Override
            public void callback(int errCode, MiniAppParams miniAppParams, Collection<Map.Entry<String, Object>> others) {
                if(errCode != 1) {
                    SentryLogcatAdapter.d("JsViewRuntimeBridge", "Get Min App Url failed:" + errCode + ", url:"  + url);
                    ret.put("code", "fail");
                    ret.put("error", errParamError);
                    promise.reject(Common.mapToJson(ret));
                    return;
                }

                loadMiniAppInfo(miniAppParams.getAppUrl(), new Common.CommonResultCallback<MiniAppInfo>() {
                    @Override
                    public void onResult(int code, MiniAppInfo miniAppInfo) {
                        String favouriteJson = queryFavouriteType(miniAppInfo.getAppName());
                        if (favouriteJson == null) {
                            ret.put("code", "fail");
                            ret.put("error", errNotFound);
                            promise.reject(Common.mapToJson(ret));
                            return;
                        }

                        if (item.isSystemTvMiniAPP()) {
                            insertFavourite(url, miniAppInfo, promise);
                            return;
                        }

                        // 非系统小程序需与已收藏记录的签名一致
                        JSONObject jsonObject = Common.parseJson(favouriteJson);
                        try {
                            // Compares the calling page's own signature, not that of the app being
                            // updated, with the stored record.
                            ArrayList<String> signatures = item.getMiniAppSignature();
                            if(signatures == null || signatures.size() <= 0) {
                                ret.put("code", "fail");
                                ret.put("error", errSignKeyFail);
                                promise.reject(Common.mapToJson(ret));
                                return;
                            }

                            String signKey = signatures.get(0);
                            String signKeyLocal = jsonObject.optString("signKey", null);
                            if (signKeyLocal.equals(signKey)) {
                                insertFavourite(url, miniAppInfo, promise);
                            } else {
                                Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid, signKey:" + signKey + ", signKeyLocal:" + signKeyLocal);
                                ret.put("code", "fail");
                                ret.put("error", errSignKeyFail);
                                promise.reject(Common.mapToJson(ret));
                            }
                        } catch (Exception e) {
                            Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid!", e);
                            ret.put("code", "fail");
                            ret.put("error", errSignKeyFail);
                            promise.reject(Common.mapToJson(ret));
                        }
                    }
                });
            }
        });
    }

    /**
     * Parse the URL, load the app info, then check for an existing record and confirm through a
     * dialog before insert.
     */
    private void addFavouriteFromUrl(String url, HashMap<String, Object> ret, JsPromise promise) {
        JSViewApp.getInstance().getParamsParser().parse(Uri.parse(url), null, new ParserCallback() {
            @Override
            public void callback(int errCode, MiniAppParams miniAppParams, Collection<Map.Entry<String, Object>> others) {
                if(errCode != 1) {
                    SentryLogcatAdapter.d("JsViewRuntimeBridge", "Get Min App Url failed:" + errCode + ", url:"  + url);
                    ret.put("code", "fail");
                    ret.put("error", errParamError);
                    promise.reject(Common.mapToJson(ret));
                    return;
                }

                loadMiniAppInfo(miniAppParams.getAppUrl(), new Common.CommonResultCallback<MiniAppInfo>() {
                    @Override
                    public void onResult(int code, MiniAppInfo miniAppInfo) {
                        checkAndShowFavouriteDialog(url, miniAppInfo, promise);
                    }
                });
            }
        });
    }

    /**
     * Same pipeline as addFavouriteFromUrl but ends in addFavouriteIfAbsent, with no dialog.
     */
    private void addFavouriteSilentFromUrl(String url, HashMap<String, Object> ret, JsPromise promise) {
        JSViewApp.getInstance().getParamsParser().parse(Uri.parse(url), null, new ParserCallback() {
            @Override
            public void callback(int errCode, MiniAppParams miniAppParams, Collection<Map.Entry<String, Object>> others) {
                if(errCode != 1) {
                    SentryLogcatAdapter.d("JsViewRuntimeBridge", "Get Min App Url failed:" + errCode + ", url:"  + url);
                    ret.put("code", "fail");
                    ret.put("error", errParamError);
                    promise.reject(Common.mapToJson(ret));
                    return;
                }

                loadMiniAppInfo(miniAppParams.getAppUrl(), new Common.CommonResultCallback<MiniAppInfo>() {
                    @Override
                    public void onResult(int code, MiniAppInfo miniAppInfo) {
                        addFavouriteIfAbsent(url, miniAppInfo, promise);
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread because it builds a dialog. A missing or empty record rejects with
     * not_found. Non-system apps must match the stored signKey using the same rule as
     * updateFavouriteFromUrl; only then does the confirm dialog appear, and confirming deletes the
     * record.
     */
    private void confirmRemoveFavourite(String appName, JsPromise promise) {
        HashMap<String, Object> ret = new HashMap<>();
        String favouriteJson = queryFavouriteType(appName);
        if (favouriteJson != null && favouriteJson.isEmpty() == false) {
            JSONObject jsonObject = Common.parseJson(favouriteJson);

            // 系统小程序无须校验key，直接操作
            if(!item.isSystemTvMiniAPP()) {
                try {
                    final ArrayList<String> signatures = item.getMiniAppSignature();
                    if (signatures == null || signatures.size() <= 0) {
                        ret.put("code", "fail");
                        ret.put("error", errSignKeyFail);
                        promise.reject(Common.mapToJson(ret));
                        return;
                    }
                    String signKey = signatures.get(0);
                    String signKeyLocal = jsonObject.optString("signKey", null);
                    if (signKeyLocal.equals(signKey) == false) {
                        Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid, signKey:" + signKey + ", signKeyLocal:" + signKeyLocal);
                        ret.put("code", "fail");
                        ret.put("error", errSignKeyFail);
                        promise.reject(Common.mapToJson(ret));
                        return;
                    }
                } catch (Exception e) {
                    Log.d("JsViewRuntimeBridge", "getFavourite signKey not valid!", e);
                    ret.put("code", "fail");
                    ret.put("error", errSignKeyFail);
                    promise.reject(Common.mapToJson(ret));
                    return;
                }
            }

            FavouriteDialog dialog = new FavouriteDialog(context);
            dialog.setTitle("确定取消收藏吗？");
            dialog.setReferrer(item.getMiniAppName());
            dialog.setContent("取消收藏后，将从我的小程序中移除");
            dialog.setLeftBtn("确定");
            dialog.setRightBtn("取消");
            dialog.setContentGravity(Gravity.CENTER_HORIZONTAL);
            dialog.setOnCancelListener(dialog1 -> {
                ret.put("code", "fail");
                ret.put("error", cancelReason);
                promise.reject(Common.mapToJson(ret));
            });

            dialog.setOnBtnClickListener(new FavouriteDialog.OnDialogBtnClickListener() {
                @Override
                public void onSelectLeft() {
                    dialog.dismiss();
                    deleteFavourite(appName, promise);
                }

                @Override
                public void onSelectRight() {
                    dialog.dismiss();
                    ret.put("code", "fail");
                    ret.put("error", cancelReason);
                    promise.reject(Common.mapToJson(ret));
                }
            });
            dialog.show();
        } else {
            ret.put("code", "fail");
            ret.put("error", errNotFound);
            promise.reject(Common.mapToJson(ret));
        }
    }

    /**
     * System mini apps only, with no dialog and no signature check; an absent record rejects with
     * not_found.
     */
    private void removeFavouriteSilently(String appName, JsPromise promise) {
        HashMap<String, Object> ret = new HashMap<>();
        if (item.isSystemTvMiniAPP()) {
            String favouriteJson = queryFavouriteType(appName);
            if (favouriteJson != null && favouriteJson.isEmpty() == false) {
                deleteFavourite(appName, promise);
            } else {
                ret.put("code", "fail");
                ret.put("error", errNotFound);
                promise.reject(Common.mapToJson(ret));
            }
        } else {
            ret.put("code", "fail");
            ret.put("error", errNoAuthority);
            promise.reject(Common.mapToJson(ret));
        }
    }

    /**
     * Refuses an empty app name (no_appname) or an empty whitelist (get_signkey_fail). The record
     * is one JSON string in a "value" column, written by update on
     * ".../favourite/insert/<name>/<host package>", with the first whitelist entry as signKey and
     * the current time as timestamp. Resolves with success without checking the provider's row
     * count.
     */
    final void insertFavourite(String url, MiniAppInfo miniAppInfo, JsPromise promise) {
        HashMap<String, Object> ret = new HashMap<>();
        if(TextUtils.isEmpty(miniAppInfo.getAppName())) {
            ret.put("code", "fail");
            ret.put("error", errNoAppName);
            promise.reject(Common.mapToJson(ret));
            return;
        }

        if(miniAppInfo.getWhiteList() == null || miniAppInfo.getWhiteList().isEmpty()) {
            ret.put("code", "fail");
            ret.put("error", errSignKeyFail);
            promise.reject(Common.mapToJson(ret));
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        String update = "/favourite/insert/";
        Uri uri = Uri.parse(authority + update + miniAppInfo.getAppName().replace("/", ".") + "/" + packageName);
        ContentValues values = new ContentValues();
        JSONObject value = new JSONObject();
        try {
            value.put("URL", url);
            value.put("title", miniAppInfo.getAppTitle());
            value.put("icon", miniAppInfo.getAppIcon());
            value.put("rectIcon", miniAppInfo.getAppRectIcon());
            value.put("version", miniAppInfo.getAppVersion());
            value.put("signKey", miniAppInfo.getWhiteList().get(0));
            value.put("appName", miniAppInfo.getAppName());
            value.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("value", value.toString());
        Log.d("JsViewRuntimeBridge", "addFavouriteToProvide: " + values.toString());
        resolver.update(uri, values, null, null);

        ret.put("code", "success");
        ret.put("error", "");
        promise.resolve(Common.mapToJson(ret));
    }

    /**
     * Called by the host rather than JS. Records without a name or whitelist are skipped with a
     * log line. An external handler in notifyHistoryAdd can take over; otherwise the record is
     * written exactly like a favourite but under the history path.
     */
    public void addHistoryRecord(String url, MiniAppInfo miniAppInfo) {
        if(miniAppInfo == null) {
            SentryLogcatAdapter.d("JsViewRuntimeBridge", "addHistory: info is null");
            return;
        }

        if (TextUtils.isEmpty(miniAppInfo.getAppName()) || miniAppInfo.getWhiteList() == null || miniAppInfo.getWhiteList().isEmpty()) {
            Log.d("JsViewRuntimeBridge", "Add minapp history faild, check info failed, url:" + url);
            return;
        }

        if(JSViewAppNotifier.notifyHistoryAdd(miniAppInfo)){
            Log.d("JsViewRuntimeBridge", "addHistory handled on outside");
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        String packageName = context.getPackageName();
        String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
        String update = "/history/insert/";
        Uri uri = Uri.parse(authority + update + miniAppInfo.getAppName().replace("/", ".") + "/" + packageName);
        ContentValues values = new ContentValues();
        JSONObject value = new JSONObject();
        try {
            value.put("URL", url);
            value.put("title", miniAppInfo.getAppTitle());
            value.put("icon", miniAppInfo.getAppIcon());
            value.put("rectIcon", miniAppInfo.getAppRectIcon());
            value.put("version", miniAppInfo.getAppVersion());
            value.put("signKey", miniAppInfo.getWhiteList().get(0));
            value.put("appName", miniAppInfo.getAppName());
            value.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("value", value.toString());
        Log.d("JsViewRuntimeBridge", "addHistoryToProvide: " + values.toString());
        resolver.update(uri, values, null, null);
    }

    /**
     * At most one observer at a time; startWindowObserver stops and deletes the previous one
     * before replacing it.
     */
    SubWindowObserver subWindowObserver;

    /**
     * Returns an id that the child window uses as the name of its result file under
     * cacheDir/window_observer, and starts watching that file for promise. A null promise returns
     * null and leaves any current observer untouched.
     */
    final String startWindowObserver(JsPromise promise) {
        if(promise == null) {
            return null;
        }

        if (subWindowObserver != null) {
            subWindowObserver.stopWatching();
            subWindowObserver.deleteFile();
        }

        // The id is the current time in milliseconds as text, for example "1700000000000", and the
        // file name is that same string.
        String window_id = System.currentTimeMillis() + "";
        File observerFile = new File(context.getCacheDir() + "/window_observer/" + window_id);
        if(!observerFile.exists()) {
            try{
                // Parent directories are created before the file, so the first call works on a
                // fresh cache dir; IO failures are printed and watching still starts.
                observerFile.getParentFile().mkdirs();
               observerFile.createNewFile();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        subWindowObserver = new SubWindowObserver(observerFile.getPath(), promise);
        subWindowObserver.startWatching();
        return window_id;
    }

    /**
     * System mini apps only; wipes every favourite through the clear path and resolves with
     * success, otherwise rejects with no_authority.
     */
    private void clearFavouriteStore(JsPromise promise) {
        HashMap<String, Object> ret = new HashMap<>();
        if(item.isSystemTvMiniAPP()) {
            ContentResolver resolver = context.getContentResolver();
            String packageName = context.getPackageName();
            String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
            String update = "/favourite/clear";
            Uri uri = Uri.parse(authority + update);
            resolver.delete(uri, null, null);
            ret.put("code", "success");
            ret.put("error", "");
            promise.resolve(Common.mapToJson(ret));
        } else {
            ret.put("code", "fail");
            ret.put("error", errNoAuthority);
            promise.reject(Common.mapToJson(ret));
        }
    }

    /**
     * Same rule as clearFavouriteStore, applied to the history table.
     */
    private void clearHistoryStore(JsPromise promise) {
        if(item.isSystemTvMiniAPP()) {
            ContentResolver resolver = context.getContentResolver();
            String packageName = context.getPackageName();
            String authority = "content://" + packageName + ".sp.SharedDataProvider/sp";
            String update = "/history/clear";
            Uri uri = Uri.parse(authority + update);
            resolver.delete(uri, null, null);
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("code", "success");
            ret.put("error", "");
            promise.resolve(Common.mapToJson(ret));
        } else {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("code", "fail");
            ret.put("error", errNoAuthority);
            promise.reject(Common.mapToJson(ret));
        }
    }

    /**
     * Reached from closePage through mainHandler, so the mini app is finished on the UI thread.
     */
    private void closeCurrentApp() {
        item.getMiniApp().notifyFinish();
    }

}
