/*
 * Decides whether the host app is licensed to run views without a notice. It decrypts a bundled
 * license, checks the app's signing certificates and can fetch a verdict from a server. A local
 * pass (init, then a worker thread, then the handler) and a remote pass (registerView, a core
 * sync, a 36 s delay, network, a worker thread, then the handler) both set the shared message and
 * rules fields. refreshViews then pushes the result into every registered view: it shows a text
 * overlay while message is non-null, and hands the rules to the view's proxy. Fields are changed
 * on the handler's thread, and the public view methods refuse calls made off the main thread.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvetra.jsview.common_tools.MD5Util;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeGapControlBase;

import java.util.ArrayList;
import java.util.List;

import jsv.crypto.AesUtils;
import jsv.crypto.HttpPoster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 授权管理类
public class AuthorityManager {
    /**
     * Set once any remote outcome is applied, through either AuthCallback branch.
     */
    private boolean loaded = false;
    /**
     * Makes sure the remote fetch is scheduled at most once per instance.
     */
    private boolean requested = false;
    /**
     * Set once the local license is applied, or at once when init gets no sdk_ver.
     */
    private boolean ready = false;
    /**
     * Text of the on-screen notice; null means the app is licensed and no overlay is shown.
     */
    private String message = null;
    private Handler handler;
    private Context context;
    /**
     * Views still waiting for a result; emptied by refreshViews once both the local and remote
     * results have arrived.
     */
    private ArrayList<ViewEntry> viewEntries = new ArrayList<>();
    private static String cipherKey = "$j1vu)j2()eiwq(^";
    /**
     * Holds the last applied rules, either passed in or reloaded from SharedPreferences by
     * saveRules.
     */
    private JSONArray rules;
    /**
     * The cached js_extra string from the license, or "{}" when the license had none.
     */
    private String localInfo = null;

    AuthorityManager(Context context, Handler handler, SdkLoader sdkLoader) {
        // 获取全局的application对象，以免内存泄露
        if (context instanceof Activity)
            context = ((Activity)context).getApplication();
        else if (context instanceof Service)
            context = ((Service)context).getApplication();

        this.context = context;
        this.handler = handler;
    }

    // 判断签名是否在json中可行的定义的签名之中
    private boolean verifySignatures(JSONArray sigs) throws JSONException {
        Context context = this.context;
        Signature[] signatures = getSignatures(context, context.getPackageName());
        boolean fail = false;

        if (signatures == null)
            return false;

        final String fixedSigs[] = {"602F2BAADA7CE09F2D4B23CBCF5B92E6"};

        String sigStrings[] = new String[sigs.length()];
        for (int i = 0; i < sigs.length(); ++i)
            sigStrings[i] = sigs.getString(i);

        for (int i = 0; i < signatures.length; ++i) {
            String md5 = getSignatureMd5(i, signatures[i]);
            boolean matched = false;
            if (md5.equalsIgnoreCase(fixedSigs[0]))
                matched = true;
            else {
                for (int j = 0; j < sigStrings.length; ++j) {
                    if (md5.equalsIgnoreCase(sigStrings[j])) {
                        matched = true;
                        break;
                    }
                }
            }

            if (!matched) {
                fail = true;
                break;
            }
        }

        return !fail;
    }

    /**
     * Returns null when the package manager can't find the package.
     */
    private static Signature[] getSignatures(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return pi.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Yields "manufacturer__manufacturer__model__manufacturer".
     */
    private String getDeviceInfo() {
        final String m = Build.MANUFACTURER;
        return m + "__" + m + "__" + Build.MODEL + "__" + m;
    }

    // 解析授权
    // 返回message, rules, js_extra
    private ArrayList<Object> loadLocalAuthority(String encryptedText) {
        String authority = AesUtils.decrypt(encryptedText, cipherKey);
        JSONArray rules = null;
        String js_extra = null;
        String message = null;
        ArrayList<Object> ret;

        try {
            String thisPackage = context.getPackageName();

            // Any failure from here on, such as bad JSON or a missing key, lands in the catch
            // below. Fields read before the failure are kept.
            JSONObject obj = new JSONObject(authority);
            message = obj.getString("msg");
            rules = obj.getJSONArray("rules");
            JSONArray packages = obj.getJSONArray("packages");

            // 查询当前包
            JSONObject jsonPackageInfo = null;
            // Each entry that doesn't match is reset to null, so after the loop this is non-null
            // only if the current package was listed.
            for (int i = 0; i < packages.length(); ++i) {
                jsonPackageInfo = packages.getJSONObject(i);
                String pkgName = jsonPackageInfo.getString("package_name");
                if (pkgName.equals(thisPackage))
                    break;
                jsonPackageInfo = null;
            }

            if (jsonPackageInfo != null) {
                js_extra = jsonPackageInfo.getString("js_extra");

                // 有安全限制,校验正解
                boolean fail = true;
                JSONObject js_extra_json = new JSONObject(js_extra);
                if (js_extra_json.has("sigmd5")) {
                    JSONArray sigs = js_extra_json.getJSONArray("sigmd5");
                    fail = !verifySignatures(sigs);
                }

                if (!fail) {
                    // 签名校验通过，不显示提示信息
                    message = null;
                }
            }
        } catch (Exception e) {
            Log.d("Authority", "error: parseLocalAuthority ", e);
            // The fallback notice is used only when the error happened before msg was read.
            if (message == null)
                message = "Only for debug";
        }

        ret = new ArrayList<>();

        ret.add(message);
        ret.add(rules);
        ret.add(js_extra);

        return ret;
    }

    /**
     * Logs each digest with its index, which makes it possible to read the values needed for a
     * sigmd5 list.
     */
    private static String getSignatureMd5(int i, Signature signature) {
        String md5 = MD5Util.digestBytes(signature.toByteArray());
        Log.d("Authority", "print apk sig md5(" + i + ") md5:" + md5);

        return md5;
    }

    private static JSONArray getSignatureMd5s(Context context, String packagename){
        JSONArray md5s = new JSONArray();
        Signature[] signs = getSignatures(context, packagename);
        if (signs != null) {
            for (int i = 0; i < signs.length; ++i) {
                String md5 = getSignatureMd5(i, signs[i]);
                md5s.put(md5);
            }
        }
        return md5s;
    }

    private interface AuthCallback {
        void onSuccess();        // 成功
        void onFailure(String message);
    }

    /**
     * Returns the AES-encrypted JSON request, or null if a JSONException occurs. It reports the
     * start count last loaded into startTimes.
     */
    private String buildRequestBody(String sdk_ver, int core_ver) {
        // 构建请求参数
        JSONObject reqObj = new JSONObject();

        try {
            String intentPackageName = context.getPackageName();
            reqObj.put("app_version", SystemInfo.getVersionCode(context));
            reqObj.put("core_ver", String.valueOf(core_ver));
            reqObj.put("package_name", intentPackageName);
            reqObj.put("sdk_ver", sdk_ver);
            reqObj.put("wifi_mac", SystemInfo.getWifiMac(context));
            reqObj.put("wire_mac", SystemInfo.getWireMac(context));
            reqObj.put("device_info", getDeviceInfo());
            reqObj.put("system_info", getSystemInfo(context));
            reqObj.put("start_times", startTimes);
            reqObj.put("service_installed", isPackageInstalled("com.solvetra.jsview.loader") ? "1" : "0");
            reqObj.put("signature", getSignatureMd5s(context, intentPackageName));
            return AesUtils.encrypt(reqObj.toString(), cipherKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Process-wide counter shared by recordStartTimes, saveRules and buildRequestBody.
     */
    private static int startTimes = 0;

    /**
     * Increments the count kept in the JsViewLogCollector preferences; for example, a stored 4
     * becomes 5 in both the field and the file.
     */
    public static void recordStartTimes(Context context) {
        SharedPreferences currentSharedPreferences =
                context.getSharedPreferences("JsViewLogCollector", Context.MODE_PRIVATE);

        startTimes = currentSharedPreferences.getInt("start_times", 0) + 1;

        SharedPreferences.Editor editor = currentSharedPreferences.edit();
        editor.putInt("start_times", startTimes);
        editor.apply();
    }

    /**
     * Runs on a worker thread. Only a reply with code 0 that decrypts to JSON with state and msg
     * reaches the callback. A null body, a null reply, another code, a failed decryption or a
     * JSONException ends quietly, and then loaded stays false.
     */
    private void fetchRemoteAuthority(final String sdk_ver, final int core_ver, final AuthCallback authCallback) {
        if (TimeGapControl.isOutOfGap("JsViewAuthority")) {
            // The time is recorded before the request, so a failed request still starts a new gap.
            TimeGapControlBase.recordTime("JsViewAuthority");
            Log.d("Authority", "load remote authority");
            String authTokenServerUrl = ProcessStorage.INSTANCE.getGlobalConfig().getAuthToken();
            String SERVER_BASE;
            if (authTokenServerUrl != null) {
                Log.d("Authority", "alter server:" + authTokenServerUrl);
                SERVER_BASE = authTokenServerUrl + "/jsview/log-collector";
            } else {
                SERVER_BASE = "http://launcher.cluster.example/jsview/log-collector";
            }

            try {
                String reqBody = buildRequestBody(sdk_ver, core_ver);
                if (reqBody == null) {
                    Log.e("Authority", "getLog:target_data == null");
                    return;
                }

                String out = HttpPoster.post(SERVER_BASE, reqBody);

                if (out != null) {
                    JSONObject wrappedObj = new JSONObject(out);
                    if (wrappedObj.getInt("code") == 0) {
                        String encryptedData = wrappedObj.getString("data");
                        String jsonToParse = AesUtils.decrypt(encryptedData, cipherKey);
                        if (jsonToParse != null) {
                            JSONObject jsonObject = new JSONObject(jsonToParse);
                            final int state = jsonObject.getInt("state");
                            final JSONArray rules = jsonObject.has("rules") ? jsonObject.getJSONArray("rules") : null;
                            final String msg = jsonObject.getString("msg");

                            // Results are handed to the handler so that fields and views are
                            // changed on its thread.
                            handler.post(() -> applyRemoteResult(rules, state, authCallback, msg));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("Authority", "Error:", e);
            }
        } else { // 快速过滤
            // Inside the gap no request is made: saved rules are reloaded and the app is treated
            // as licensed.
            handler.post(() -> applyEmptyRules(authCallback));
        }
    }

    private void applyEmptyRules(AuthCallback authCallback) {
        saveRules(null);
        authCallback.onSuccess();
    }

    /**
     * Only state 1 counts as licensed; any other value shows the server's msg.
     */
    private void applyRemoteResult(JSONArray rules, int state, AuthCallback authCallback, String msg) {
        saveRules(rules);
        if (state == 1) {
            authCallback.onSuccess();
        } else {
            authCallback.onFailure(msg);  // 服务器未授权
        }
    }

    // 管理view上用于显示提示信息的容器
    public static class ViewEntry {
        JsView view;
        JsViewCoreProxy authority;
        FrameLayout container = null;

        ViewEntry(JsView view, JsViewCoreProxy authority) {
            this.view = view;
            this.authority = authority;
        }

        // 添加或移除提示容器
        public void setAttached(boolean attached) {
            // Adding twice or removing twice does nothing; the container is created at most once
            // and fills the view, since -1 is MATCH_PARENT.
            if (attached) {
                if (container == null) {
                    container = new FrameLayout(view.getContext());
                    view.addView(container, -1, -1);
                }
            } else {
                if (container != null) {
                    view.removeView(container);
                    container = null;
                }
            }
        }
    }

    /**
     * Clears the container first. A non-null message becomes large grey text with alpha 125 of
     * 255, placed at the bottom right.
     */
    private void showMessage(FrameLayout root) {
        root.removeAllViews();
        if (message != null) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextColor(Color.argb(125, 125, 125, 125));
            text.setTextSize(30.0f);
            text.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            text.setPadding(50, 50, 50, 50);
            root.addView(text);
        }
    }

    private static String getSystemInfo(Context context) {
        long totalMemory = SystemInfo.getTotalMemory(context);
        long systemStorage = SystemInfo.getTotalStorage();

        // Yields "release__totalMemory__totalStorage".
        return Build.VERSION.RELEASE + "__" + totalMemory + "__" + systemStorage;
    }

    private void fetchInBackground(String sdk_ver, int core_ver, AuthCallback authCallback) {
        new Thread(() -> fetchRemoteAuthority(sdk_ver, core_ver, authCallback)).start();
    }

    /**
     * Waits for network, then runs the fetch on a new thread, because the HTTP post blocks.
     */
    private void requestAfterNetwork(String sdk_ver, int core_ver, AuthCallback authCallback) {
        NetConnectionHelper.callWhenNetworkConnected3(() -> fetchInBackground(sdk_ver, core_ver, authCallback));
    }

    /**
     * info is null when init found a cached localInfo and skipped parsing; the license is then
     * decrypted here, on the worker thread.
     */
    private void applyLocalInfo(ArrayList info, String sdk_ver) {
        if (info == null)
            info = loadLocalAuthority(sdk_ver);

        final ArrayList info_ = info;
        handler.post(() -> applyLocalResult(info_));
    }

    // 保存rules，为空时从本地读取已保存的rules
    private void saveRules(JSONArray rulesParam) {
        String PREFS_NAME = "JsViewRules";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        startTimes = prefs.getInt("start_times", 0);

        if (rulesParam != null) {
            rules = rulesParam;
            prefs.edit().putString("rules", rules.toString()).apply();
        } else {
            try {
                String rulesStr = prefs.getString("rules", null);
                if (rulesStr != null)
                    rules = new JSONArray(rulesStr);
            } catch (JSONException e) {
                Log.e("Authority", "JSON error:", e);
            }
        }
    }

    /**
     * Lists every installed package and checks whether the given name is among them.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if(pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String str = pinfo.get(i).packageName;
                pName.add(str);
            }
        }
        return pName.contains(packagename);
    }

    /**
     * The local result overwrites message; whichever of the local or remote results is applied
     * last decides the overlay.
     */
    private void applyLocalResult(ArrayList info) {
        saveRules((JSONArray)info.get(1));
        message = (String)info.get(0);
        ready = true;

        refreshViews();
    }

    public String getLocalInfo() {
        return localInfo;
    }

    // view彻底失效，关联view注销
    public void cancelForView(JsView view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("Authority", "must in main thread");
            return;
        }

        // Matches by identity and removes only the first match; the break stops the loop right
        // after the removal.
        for (ViewEntry item: viewEntries) {
            if (item.view == view) {
                Log.d("Authority", "cancelForViewClosed success for view=" + view);
                viewEntries.remove(item);
                break;
            }
        }
    }

    /**
     * Status 1 with the overlay removed means licensed; status 0 with the overlay shown means not.
     */
    private void refreshViews() {
        for (ViewEntry item : viewEntries) {
            if (message == null) {  // 授权去掉
                item.setAttached(false);
                item.authority.saveAuthorityData(1, rules);
            } else { // 授权加上
                item.setAttached(true);
                item.authority.saveAuthorityData(0, rules);
                showMessage(item.container);
            }
        }

        // Until both passes are done, entries are kept so the later result can still reach them.
        if ( loaded && ready) {
            Log.d("Authority", "clear views");  // 确认远程授权和地方授权都到货，而且激活完成再消除entry
            viewEntries.clear();
        }

    }

    // 注册view，等待授权结果
    public void registerView(JsView view, JsViewCoreProxy authority) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("Authority", "must in main thread");
            return;
        }

        ViewEntry viewEntry = new ViewEntry(view, authority);
        viewEntries.add(viewEntry);

        // Before the remote result, the first view triggers the fetch. Once loaded and ready, the
        // new view is updated at once. If loaded but not ready, it waits for applyLocalResult.
        if (!loaded)
            scheduleFetch(view);
        else if (ready) {
            refreshViews();
        }
    }

    private void delayFetch(JsView view) {
        handler.postDelayed(() -> requestAuthority(view), 36000);
    }

    private void requestAuthority(JsView view) {
        // The version string is fixed here, and the core version comes from the view.
        requestAfterNetwork("1890", view.getCoreVersionInt(), new AuthCallback() {
            @Override
            public void onSuccess() {
                loaded = true;
                message = null;
                refreshViews();
            }

            @Override
            public void onFailure(String msg) {
                loaded = true;
                message = msg;
                refreshViews();
            }
        });
    }

    private void scheduleFetch(JsView view) {
        if (!requested) { // 保证最多调用一次
            // The delay is queued only after the view's core sync; requested is set right away, so
            // a second view can't schedule another fetch.
            view.runOnCoreSynced(() -> delayFetch(view));
            requested = true;
        }
    }

    /**
     * A null sdk_ver skips the local license. Otherwise sdk_ver is the encrypted license text, and
     * local apply is delayed 6 s unless instant.
     */
    public void init(String sdk_ver, boolean instant) {
        if (sdk_ver != null) {
            SharedPreferences prefs = context.getSharedPreferences("PackageAuthorityInfo", Context.MODE_PRIVATE);
            localInfo = prefs.getString("localInfo", null);
            ArrayList info = null;
            // The first run parses at once so js_extra can be cached for getLocalInfo. Later runs
            // reuse the cached string and parse again on the worker thread.
            if (localInfo == null) {
                Log.d("Authority", "instant load");
                info = loadLocalAuthority(sdk_ver);  // 瞬间处理
                localInfo = (String)((ArrayList)info).get(2);
                if (localInfo == null)
                    localInfo = "{}";

                prefs.edit().putString("localInfo", localInfo).apply();
            }

            final ArrayList info_ = info;
            handler.postDelayed(() -> scheduleLocalApply(info_, sdk_ver), instant? 0: 6000);
        } else {
            ready = true;
        }
    }

    private void scheduleLocalApply(ArrayList info, String sdk_ver) {
        new Thread(() -> applyLocalInfo(info, sdk_ver)).start();
    }
}
