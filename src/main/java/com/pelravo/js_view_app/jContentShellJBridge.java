/*
 * Exposes native device, package and navigation functions to the page inside a JsView, registered
 * under the name jContentShellJBridge. It pushes events back by building call strings from the
 * function names the page registered and evaluating them in the view. The host drives lifecycle
 * delivery through notifyPause, notifyResume, notifyStart and notifyStop, and network delivery
 * through onNetworkChanged. install() records a pending package and path. notifyInstallMessage
 * reports that install through the registered install callback and then clears it, or notifyResume
 * reports it as a failure if the page comes back while it is still pending.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.seldanix.process_utils.DiskIOUtils;

import cn.seldanix.process_utils.SystemInfo;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;
import cn.seldanix.process_utils.MD5Util;
import com.solvetra.jsview.common_tools.Mac;
import com.pelravo.js_view_app.util.NetSpeed;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;
import com.pelravo.js_view_app.view.JSViewItem;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class jContentShellJBridge {
    /**
     * Name of the page's install-result function. While it is null, install results are not
     * delivered, and notifyInstallMessage leaves the pending install state untouched.
     */
    private String installMsgCallback = null;
    /**
     * Page function names that receive lifecycle events. The register methods keep each name at
     * most once.
     */
    private List<String> stateListeners = new ArrayList<String>();
    private List<String> netStateListeners = new ArrayList<String>();
    private JsView jsView = null;
    static String TAG = "jContentShellJBridge";
    /**
     * Last known network state, 1 for available and 0 for unavailable. Listeners are only called
     * when it changes.
     */
    private int netState;
    private Context context;
    private JSViewItem viewItem;
    private String installingPackageName = null; //正在安装的应用包名
    private String installingFilePath = null; //正在安装的文件路径
    private PageStatusListener pageStatusListener = null;

    public jContentShellJBridge(Context context, JSViewItem viewItem, PageStatusListener pageStatusListener) {
        this.context = context;
        this.viewItem = viewItem;
        jsView = viewItem.getJsView();
        installingPackageName = null;
        installingFilePath = null;
        this.pageStatusListener = pageStatusListener;
        // The initial state comes from the network at construction. An onNetworkChanged call
        // matching that value therefore emits nothing and shows no toast.
        Boolean network_status = NetworkHelper.isNetworkAvailable(this.context);
        if (network_status) {
            netState = 1;
        } else {
            netState = 0;
        }
    }

    static public jContentShellJBridge createBridge(Context context, JSViewItem viewItem, PageStatusListener pageStatusListener) {
        if (viewItem != null) {
            jContentShellJBridge bridge = new jContentShellJBridge(context, viewItem, pageStatusListener);
            viewItem.getJsView().addJavascriptInterface(bridge, "jContentShellJBridge");
            return bridge;
        } else {
            SentryLogcatAdapter.d(TAG, "Error: invalid jsview");
            return null;
        }
    }

    @JavascriptInterface
    public void backToHomepage() {
        // The finish request is posted to the main looper, so notifyFinish runs on the main thread
        // rather than the thread that invoked the bridge.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewItem.getMiniApp().notifyFinish();
            }
        });
    }

    // 将安装消息回调给JS，之后清理正在安装的文件与状态
    public void notifyInstallMessage(Map<String, Object> data) {
        if (installMsgCallback != null) {
            // data must hold a non-null "action" entry. For "installfail", the pending path and
            // package are added so the page learns which install failed.
            if (data.get("action").equals("installfail")) {
                data.put("file_path", installingFilePath);
                data.put("packageName", installingPackageName);
            }
            // For example, callback "onInstall" with data {action: installsuccess} produces
            // onInstall('{"action":"installsuccess"}'), passing the JSON as a single-quoted string
            // argument.
            String result = installMsgCallback + "('" + Common.mapToJson(data) + "')";
            Log.d(TAG, result);
            if (jsView != null) {
                jsView.evaluateJavascript(result);
            }
            // The pending file is deleted and the state cleared even when jsView is null, as long
            // as a callback is registered.
            if (installingFilePath != null) {
                File file = new File(installingFilePath);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
            installingPackageName = null;
            installingFilePath = null;
        }
    }

    @JavascriptInterface
    public String getDeviceUUID() {
        // The ID is the MD5 of a fixed prefix, the MAC from getMac and the serial number, so it
        // stays the same for as long as those inputs do.
        return MD5Util.encodeByMD5(
                "SeldanixLauncher" + this.getMac() + SystemInfoManager.getSerialNumber());
    }

    public void onNetworkChanged(boolean network) {
        if (network) {
            Log.i("net", "有网络");
            // Only a transition from 0 to 1 notifies. Repeated "available" reports are ignored.
            if (netState != 1) {
                netState = 1;
                if (netStateListeners != null) {
                    for (int i = 0; i < netStateListeners.size(); i++) {
                        // For example, listener "onNet" receives onNet(1) on reconnect and
                        // onNet(0) on disconnect.
                        String result = netStateListeners.get(i) + "(" + netState + ")";
                        jsView.evaluateJavascript(result);
                    }
                }
            }
        } else {
            Log.i("net", "无网络");
            if (netState != 0) {
                netState = 0;
                // A toast is shown only when the network is lost, never when it is restored.
                Toast.makeText(context, R.string.jsv_net_disconnect, Toast.LENGTH_LONG).show();
                if (netStateListeners != null) {
                    for (int i = 0; i < netStateListeners.size(); i++) {
                        String result = netStateListeners.get(i) + "(" + netState + ")";
                        jsView.evaluateJavascript(result);
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            // Build fields are returned as a JSON object string. If the JSON cannot be built, "{}"
            // is returned instead.
            JSONObject obj = new JSONObject();
            obj.put("MODEL", android.os.Build.MODEL);
            obj.put("SDK_INT", android.os.Build.VERSION.SDK_INT);
            obj.put("VERSION", android.os.Build.VERSION.RELEASE);
            obj.put("BOARD", android.os.Build.BOARD);
            obj.put("BRAND", android.os.Build.BRAND);
            obj.put("DEVICE", android.os.Build.DEVICE);
            obj.put("DISPLAY", android.os.Build.DISPLAY);
            obj.put("MANUFACTURER", android.os.Build.MANUFACTURER);
            obj.put("PRODUCT", android.os.Build.PRODUCT);
            return obj.toString();
        } catch (org.json.JSONException e) {
            SentryLogcatAdapter.d(TAG, "getDeviceInfo JSON error");
            return "{}";
        }
    }

    public void notifyPause() {
        Log.d(TAG, "pause");
        if (jsView == null || stateListeners == null) {
            return;
        }
        for (int i = 0; i < stateListeners.size(); i++) {
            // Each lifecycle event reaches every listener as a quoted string argument, for example
            // cb('onPause').
            String result = stateListeners.get(i) + "('onPause')";
            jsView.evaluateJavascript(result);
        }
    }

    public void notifyResume() {
        Log.d(TAG, "resume");
        if (jsView == null) {
            return;
        }

        // Coming back to the page while an install is still pending counts as an install failure.
        // The page gets "installfail" with the path and package.
        if (installingPackageName != null && installingFilePath != null) {
            Log.d(TAG, "取消安装");
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("error_msg", "failed");
            data.put("action", "installfail");
            data.put("file_path", installingFilePath);
            data.put("packageName", installingPackageName);
            if (installMsgCallback != null) {
                String json = Common.mapToJson(data);
                String result = installMsgCallback + "('" + json + "')";
                Log.d(TAG, result);
                jsView.evaluateJavascript(result);
            }
            // Unlike notifyInstallMessage, the pending state here is cleared even without a
            // callback, and the file is not deleted.
            installingPackageName = null;
            installingFilePath = null;
        }

        if (stateListeners == null) {
            return;
        }
        for (int i = 0; i < stateListeners.size(); i++) {
            String result = stateListeners.get(i) + "('onResume')";
            jsView.evaluateJavascript(result);
        }
    }

    public void notifyStart() {
        Log.d(TAG, "start");
        if (jsView == null || stateListeners == null) {
            return;
        }
        for (int i = 0; i < stateListeners.size(); i++) {
            String result = stateListeners.get(i) + "('onStart')";
            jsView.evaluateJavascript(result);
        }
    }

    public void notifyStop() {
        Log.d(TAG, "stop");
        if (jsView == null || stateListeners == null) {
            return;
        }
        for (int i = 0; i < stateListeners.size(); i++) {
            String result = stateListeners.get(i) + "('onStop')";
            jsView.evaluateJavascript(result);
        }
    }

    @JavascriptInterface
    public void indicateHomePageLoadDone() {
        Log.d(TAG, "indicateHomePageLoadDone");
        notifyPageLoadDone();
    }

    @JavascriptInterface
    public void install(String file_path, String package_name) {
        Log.d(TAG, "开始执行安装:" + file_path);
        // Pending state is recorded before the file check. A missing file therefore leaves it set,
        // and the next notifyResume reports it as installfail.
        installingPackageName = package_name;
        installingFilePath = file_path;

        // The caller passes the path without its extension. For example, "/sdcard/x" is opened as
        // "/sdcard/x.apk".
        File file = new File(file_path + ".apk");
        if (!file.exists()) {
            return;
        }

        try {
            // 0644 is octal: read and write for the owner, read for everyone else, so the package
            // installer can read the file. A failure here is only printed and the install still
            // continues.
            DiskIOUtils.chmod(file, 0644);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, a file URI cannot be shared with another app, so a FileProvider content
        // URI is used. The authority must match a provider declared for this package, for example
        // "qcode.com.example.fileprovider" for package com.example.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SentryLogcatAdapter.e(TAG, "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(
                    context
                    , "qcode." + context.getPackageName() + ".fileprovider"
                    , file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            SentryLogcatAdapter.e(TAG, "正常进行安装");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    @JavascriptInterface
    public int isInTouchMode() {
        // Reports touch mode as 1 or 0. The answer is 0 when there is no view.
        if (this.jsView != null && this.jsView.isInTouchMode()) {
            return 1;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public boolean isStandaloneAppStore() {
        // Always answers true.
        return true;
    }

    @JavascriptInterface
    public String getNetworkTypeStatusImmediate() {
        Map<String, Object> data = new HashMap<String, Object>();
        // Queries the connectivity service at call time instead of reading the cached netState.
        // The result is {"net_status":"1"} or {"net_status":"0"}, with the values as strings.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityManager.getActiveNetworkInfo();
        if (net != null && net.isAvailable()) {
            data.put("net_status", "1");
        } else {
            data.put("net_status", "0");
        }
        return Common.mapToJson(data);
    }

    @JavascriptInterface
    public void notifyPageLoadDone() {
        Log.d(TAG, "notifyPageLoadDone");
        // Both the page and indicateHomePageLoadDone land here. Nothing happens when no listener
        // was supplied.
        if (this.pageStatusListener != null) {
            this.pageStatusListener.notifyPageLoaded();
        }
    }

    @JavascriptInterface
    public int getSeldaNixHomepageVersion() {
        PackageManager manager = context.getPackageManager();
        // The result stays -1 if this package cannot be found. On Android P and later, the long
        // version code is cast down to int.
        int versionCode = -1;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @JavascriptInterface
    public String getWireMac() {
        return Mac.getWireMac(context);
    }

    @JavascriptInterface
    public String getWifiMac() {
        return Mac.getWifiMac(context);
    }

    @JavascriptInterface
    public String getMac() {
        // The wired MAC is preferred. The Wi-Fi MAC is used when the wired one is null or empty.
        String mac = Mac.getWireMac(context);
        if (mac == null || mac.isEmpty()) {
            mac = Mac.getWifiMac(context);
        }
        return mac;
    }

    @JavascriptInterface
    public String getNetSpeedValue() {
        return NetSpeed.getInstance().getSpeed() + "";
    }

    @JavascriptInterface
    public void startNativeApp(String uri) {
        // A null intent from buildIntent means the uri could not be turned into an intent, and
        // nothing is launched.
        Intent intent = Common.buildIntent(context, uri);
        if (intent == null) {
            return;
        }
        // NEW_TASK is needed because the context is not necessarily an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void startUrlInNewTab(String url, String json) {
        final MiniAppParams params = new MiniAppParams();
        // The JSON is optional. The url set afterwards overrides any url or launch url that the
        // JSON filled in.
        JSONObject obj = Common.parseJson(json);
        if (obj != null) {
            MiniAppParams.fillFromJson(params, obj);
        }
        params.setUrl(url);
        params.setLaunchUrl(url);
        // The startup hooks see the new parameters together with the current mini app's info. Code
        // 1 lets the start go ahead; any other code only logs the rejection.
        JSViewAppNotifier.notifyStartUp(params, viewItem.getMiniApp().getAppInfo(), new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onResult(int code, MiniAppParams param) {
                // 1: 允许继续启动
                if (code == 1) {
                    boolean started = false;
                    if (viewItem.getJsViewController() != null) {
                        // With no controller, started stays false and the failure is only logged.
                        started = viewItem.getJsViewController().startMiniApp(param);
                    }
                    if (!started) {
                        Log.d(TAG, "startUrlInNewTab:" + started);
                    }
                } else {
                    SentryLogcatAdapter.e(TAG, "startUrlInNewTab StartUpHook: " + code);
                }
            }
        });
    }

    @JavascriptInterface
    public String getAppInfo() {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject obj = new JSONObject();
            obj.put("PackageName", pinfo.packageName);
            obj.put("VersionName", pinfo.versionName);
            obj.put("VersionCode", pinfo.versionCode);
            // Vendor comes from the MarketCode meta-data entry, which defaults to 1.
            obj.put("Vendor", SystemInfoManager.getMetaDataInt(context.getApplicationContext(), "MarketCode", 1));
            // The MAC is reported only when this marker file exists, with its colons stripped, for
            // example "AA:BB:CC" becomes "AABBCC". Otherwise it is an empty string.
            File file = new File("data/local/tmp/appstorepreupgrade.txt");
            if (file.exists()) {
                obj.put("mac", SystemInfo.getMacAddress(context).replace(":", ""));
            } else {
                obj.put("mac", "");
            }
            return obj.toString();
        } catch (org.json.JSONException e) {
            // Both a JSON error and a missing package give back "{}".
            SentryLogcatAdapter.d(TAG, "getDeviceInfo JSON error");
            return "{}";
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.d(TAG, "getDeviceInfo JSON error");
            return "{}";
        }
    }

    @JavascriptInterface
    public String getAppConfigJSON() {
        Map<String, Object> ret = new HashMap<>();
        // The configuration is fixed and does not depend on device or package state.
        ret.put("seed", "yes");
        return Common.mapToJson(ret);
    }

    @JavascriptInterface
    public int isAppStoreTestMode() {
        // Test mode is reported as 1 whenever this marker file exists.
        File file = new File("data/local/tmp/qcastappstoretest.txt");
        if (file.exists()) {
            return 1;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public String getSystemProperty(String name) {
        return SystemInfo.getSystemProperty(name);
    }

    @JavascriptInterface
    public void reportJSUserLog2(String msg) {
        Log.i(TAG, "Log:" + msg);
    }

    @JavascriptInterface
    public void registerStateListener(String callback) {
        // Names are compared with equals, and a name already present is not added again.
        for (int i = 0; i < stateListeners.size(); i++) {
            if (stateListeners.get(i).equals(callback)) {
                return;
            }
        }
        stateListeners.add(callback);
    }

    @JavascriptInterface
    public void unRegisterStateListener(String callback) {
        for (int i = 0; i < stateListeners.size(); i++) {
            if (stateListeners.get(i).equals(callback)) {
                // Only the first match is removed. Because registration blocks duplicates, that is
                // the only match.
                stateListeners.remove(i);
                break;
            }
        }
    }

    @JavascriptInterface
    public void registerNetStateListener(String callback) {
        for (int i = 0; i < netStateListeners.size(); i++) {
            if (netStateListeners.get(i).equals(callback)) {
                return;
            }
        }
        netStateListeners.add(callback);
    }

    @JavascriptInterface
    public void unRegisterNetStateListener(String callback) {
        for (int i = 0; i < netStateListeners.size(); i++) {
            if (netStateListeners.get(i).equals(callback)) {
                netStateListeners.remove(i);
                break;
            }
        }
    }

    @JavascriptInterface
    public void setAppInstallingMsgListener(String callback) {
        // Replaces any earlier callback. Passing null stops install results from being delivered.
        installMsgCallback = callback;
    }

    @JavascriptInterface
    public String getAppName() {
        // Falls back to a built-in default name when the ProductName meta-data is absent.
        return SystemInfoManager.getMetaDataString(context.getApplicationContext(), "ProductName", "应用商店");
    }

    @JavascriptInterface
    public String getAppStorePlatform() {
        return SystemInfoManager.getMetaDataString(context.getApplicationContext(), "Platform", "");
    }

    @JavascriptInterface
    public void uninstall(String packageName) {
        // ACTION_DELETE with a "package:" URI opens the system's uninstall confirmation for that
        // package, and nothing is removed until the user confirms.
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

    @JavascriptInterface
    public String getInstalledApps(String conditionJson) {
        PackageManager pm = context.getPackageManager();
        // conditionJson is not read, so every installed package is listed. GET_ACTIVITIES fills in
        // the activities array that hasActivity is based on.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        JSONArray jsonArray = new JSONArray();

        for (PackageInfo packageInfo : packages) {
            JSONObject jsonObject = new JSONObject();

            try {
                // 包名
                jsonObject.put("packageName", packageInfo.packageName);
                // 版本名称
                jsonObject.put("versionName", packageInfo.versionName);
                // 版本号
                jsonObject.put("versionCode", packageInfo.versionCode);
                // 是否系统应用
                jsonObject.put("isSystemApp", (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                // 是否有启动Activity
                jsonObject.put("hasActivity", packageInfo.activities != null && packageInfo.activities.length > 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If a put fails, the partly filled object is still added to the array.
            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    /**
     * The body is empty, so calls from the page have no effect. The same holds for the two
     * key-code methods below.
     */
    @JavascriptInterface
    public void parseVideoSeldanix(String url, boolean isLive, String jsYAStatEventName, String action) {
    }

    @JavascriptInterface
    public void passthroughCatchedKeyCode(int keyCode, int actionData) {
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(int keyCode) {
    }
}
