package com.pelravo.js_view_app;

import static com.pelravo.js_view_app.MainPageTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.tv.MainActivity;
import com.cydara.tv.SubpageActivity1;
import com.cydara.tv.SubpageActivity2;
import com.pelravo.discovery.DiscoveryServer;
import com.pelravo.js_view_app.view.FavouriteDialog;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.WarmUpInfo;
import com.solvetra.data_collector_http.LogServer;
import com.solvetra.jsview.AuthorityManager;
import com.solvetra.jsview.JsPromise;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.LicenceServer;
import com.solvetra.jsview.ProcessStorage;
import com.solvetra.jsview.core.JsViewCore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/** The page's bridges, called by name as the page's script calls them, from MainActivity with the main page loaded. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the discovery stand-in
public class PageBridgesTest {
    private static DiscoveryServer server;
    private Activity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private JsViewCore core;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DiscoveryServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts MainActivity (from the manifest) and waits for its main page. */
    private JsViewCore startMainPage(Intent intent) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        JSViewApp.getInstance().putValue("domain", "127.0.0.1:" + server.getPort());
        // a device runs one application a process; each test has a new one
        ReflectionHelpers.setStaticField(cn.seldanix.process_utils.NetConnectionHelper.class, "sInstance", null);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return core = awaitPage(activity);
    }

    static JsViewCore awaitPage(Activity a) throws InterruptedException {
        JSViewParent parent = a.findViewById(R.id.jsViewParent);
        await(() -> parent.getTopJSView() != null && parent.getTopJSView().isLoaded()
                && parent.getTopJSView().getMiniApp().getLoadState() == 2);
        return find(parent.getTopJSView());
    }

    private JSViewItem top() {
        return ((JSViewParent) activity.findViewById(R.id.jsViewParent)).getTopJSView();
    }

    static JsViewCore find(View v) {
        if (v instanceof JsViewCore) return (JsViewCore) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                JsViewCore c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Calls a bridge method by name, as the page's script does. */
    private Object call(String bridge, String method, Object... args) throws Exception {
        return call(core, bridge, method, args);
    }

    private static Object call(JsViewCore core, String bridge, String method, Object... args) throws Exception {
        Object target = core.getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The script's side of a JsPromise. */
    public static class ScriptPromise {
        String resolved, rejected;
        public void resolve(String s) { resolved = s; }
        public void reject(String s) { rejected = s; }
        boolean settled() { return resolved != null || rejected != null; }
    }

    private ScriptPromise promise;

    private JsPromise promise() {
        promise = new ScriptPromise();
        return new JsPromise(promise);
    }

    private ScriptPromise settle() throws InterruptedException {
        ScriptPromise p = promise;
        await(p::settled);
        return p;
    }

    private static final String APP = "jsvappid://APPID_METV_Diversion_new";

    private void clickDialog(int button) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof FavouriteDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowDialog.reset();
    }

    private static String code(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        return o.has("code") ? o.getString("code") + ":" + o.getString("error") : o.get("ret") + ":" + o.getString("msg");
    }

    @Test
    public void favouritesAskWithTheDialogAndAreStored() throws Exception {
        startMainPage(new Intent());
        call("jJsvRuntimeBridge", "addFavourite", APP, promise());
        clickDialog(R.id.btn_left);
        assertEquals("success:", code(settle().resolved));
        JSONObject fav = new JSONObject((String) call("jJsvRuntimeBridge", "getFavourite", "METV_Diversion"));
        assertEquals(APP, fav.getString("URL"));
        assertEquals("METV", fav.getString("title"));
        assertEquals(1, new JSONArray((String) call("jJsvRuntimeBridge", "getFavouriteAll")).length());

        call("jJsvRuntimeBridge", "addFavourite", APP, promise());
        assertEquals("fail:exist", code(settle().rejected));
        call("jJsvRuntimeBridge", "updateFavourite", APP, promise());
        assertEquals("success:", code(settle().resolved));

        call("jJsvRuntimeBridge", "removeFavourite", "METV_Diversion", promise());
        clickDialog(R.id.btn_right);
        assertEquals("fail:cancel", code(settle().rejected));
        call("jJsvRuntimeBridge", "removeFavourite", "METV_Diversion", promise());
        clickDialog(R.id.btn_left);
        assertEquals("success:", code(settle().resolved));
        assertNull(call("jJsvRuntimeBridge", "getFavourite", "METV_Diversion"));
    }

    @Test
    public void storeCallsForSystemAppsAndUnknownNamesAreRefused() throws Exception {
        startMainPage(new Intent());
        // the main app is not signed as a system mini app
        for (String method : new String[]{"clearFavourites", "clearHistory"}) {
            call("jJsvRuntimeBridge", method, promise());
            assertEquals(method, "fail:no_authority", code(settle().rejected));
        }
        call("jJsvRuntimeBridge", "addFavouriteSilent", APP, promise());
        assertEquals("fail:no_authority", code(settle().rejected));
        call("jJsvRuntimeBridge", "removeHistory", "METV_Diversion", promise());
        assertEquals("fail:no_authority", code(settle().rejected));
        // an app name that is not stored
        call("jJsvRuntimeBridge", "removeFavourite", "NO_SUCH_APP", promise());
        assertEquals("fail:not_found", code(settle().rejected));
        // a favourite request without a URL
        call("jJsvRuntimeBridge", "addFavouriteSilent", "", promise());
        assertEquals("fail:param_error", code(settle().rejected));
        // a start intent that names no installed app
        assertEquals(-1, call("jJsvRuntimeBridge", "startNativeApp", "{\"packageName\":\"com.example.absent\"}"));
        call("jJsvRuntimeBridge", "openNativeApp", "{\"packageName\":\"com.example.absent\"}", promise());
        assertEquals("3:param error", code(settle().rejected));
    }

    @Test
    public void aPageWhoseParamsAskIsAddedToHistory() throws Exception {
        startMainPage(new Intent().putExtra("URL", APP).putExtra("ADDHISTORY", "true"));
        JSONObject entry = new JSONObject((String) call("jJsvRuntimeBridge", "getHistory", "METV_Diversion"));
        assertEquals("METV", entry.getString("title"));
        assertEquals(1, new JSONArray((String) call("jJsvRuntimeBridge", "getHistoryAll")).length());
        assertNull(call("jJsvRuntimeBridge", "getFavourite", "METV_Diversion"));
    }

    @Test
    public void newTabsOpenInTheSubpagesAndTheirResultComesBack() throws Exception {
        startMainPage(new Intent());
        android.app.Application app = RuntimeEnvironment.getApplication();
        call("jJsvRuntimeBridge", "startUrlInNewTab", APP, "{}", promise());
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(SubpageActivity1.class.getName(), tab.getComponent().getClassName());
        Activity sub = Robolectric.buildActivity(SubpageActivity1.class, tab).setup().get();
        JsViewCore subCore = awaitPage(sub);
        call(subCore, "jJsvRuntimeBridge", "onWindowResult", "{\"picked\":7}");
        assertEquals("{\"picked\":7}", settle().resolved);

        call(subCore, "jJsvRuntimeBridge", "openMiniAppInNewTab", APP, "{}", promise());
        assertEquals("1:", code(settle().resolved));
        assertEquals(SubpageActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        call(subCore, "jJsvRuntimeBridge", "openWindow", APP, "{}", promise());
        assertEquals("1:", code(settle().resolved));
        assertEquals(SubpageActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        call(subCore, "jContentShellJBridge", "startUrlInNewTab", APP, "{}");
        assertEquals(SubpageActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the page reloads itself, now asking to be kept in the history
        call("jJsvRuntimeBridge", "reloadWindow", top().getMiniApp().getParams().getUrl(), "{\"ADDHISTORY\":true}");
        await(() -> top().getMiniApp().getLoadState() == 2 && top().getMiniApp().getParams().isAddToHistory());
        assertEquals("METV", new JSONObject((String) call("jJsvRuntimeBridge", "getHistory", "METV_Diversion")).getString("title"));

        call("jJsvRuntimeBridge", "closePage");
        await(() -> top() == null);
    }
    @Test
    public void warmedViewsLoadBehindThePageAndShowWhenAsked() throws Exception {
        startMainPage(new Intent());
        JSViewItem main = top();
        int shown = (int) call("jJsvRuntimeBridge", "warmUpView", 0, APP);
        int dropped = (int) call("jJsvRuntimeBridge", "warmUpView", 0, APP);
        JSViewParent parent = activity.findViewById(R.id.jsViewParent);
        android.util.SparseArray<WarmUpInfo> pool = ReflectionHelpers.getField(parent, "mWarmUpPool");
        await(() -> pool.size() == 2 && pool.valueAt(0).getWarmUpState() == 5 && pool.valueAt(1).getWarmUpState() == 5);
        call("jJsvRuntimeBridge", "closeWarmedView", dropped);
        call("jJsvRuntimeBridge", "warmLoadView", shown, "", false, promise());
        await(() -> top() != main);
        JsViewCore warmed = awaitPage(activity);
        assertEquals(2, parent.getChildCount());
        assertEquals(0, pool.size());
        call(warmed, "jJsvRuntimeBridge", "onWindowResult", "done");
        assertEquals("done", settle().resolved);
    }
    @Test
    public void nativeAppsServicesProvidersAndDeviceInfo() throws Exception {
        startMainPage(new Intent());
        android.app.Application app = RuntimeEnvironment.getApplication();
        call("jJsvRuntimeBridge", "openNativeApp", "{\"packageName\":\"com.cydara.tv\"}", promise());
        assertEquals("1:", code(settle().resolved));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        call("jJsvRuntimeBridge", "sendNativeBroadcast", "{\"action\":\"com.example.PING\"}");
        assertEquals("com.example.PING", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        shadowOf(app).clearStartedServices();
        call("jJsvRuntimeBridge", "startServices", "{\"packageName\":\"com.cydara.tv\",\"services\":\"com.cydara.tv.LogService\"}", false);
        assertEquals("com.cydara.tv.LogService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        call("jJsvRuntimeBridge", "startServices", "{\"services\":\"com.cydara.tv.LogService\"}", false); // the app's own
        assertEquals("com.cydara.tv.LogService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(((String) call("jJsvRuntimeBridge", "getInstalledApps")).contains("\"packageName\":\"com.cydara.tv\""));
        for (Object apps : new Object[]{call("jJsvRuntimeBridge", "getInstalledApps"), call("jContentShellJBridge", "getInstalledApps", "{}")}) {
            assertTrue((String) apps, ((String) apps).matches(".*\"packageName\":\"com.cydara.tv\"[^}]*\"hasActivity\":true.*"));
        }

        String sp = "content://com.cydara.tv.sp.SharedDataProvider/sp/notes/";
        call("jJsvRuntimeBridge", "providerInsert", sp + "insert/greeting/x", "{\"value\":\"hello\"}");
        assertEquals("[{\"key\":\"greeting\",\"value\":\"hello\"}]", call("jJsvRuntimeBridge", "providerQuery", sp + "queryall", null, null, null, null));
        app.getSharedPreferences("sp_SharedData_times", Context.MODE_PRIVATE).edit().putLong("t", 1700000000000L).commit();
        assertEquals("[{\"key\":\"t\",\"value\":1700000000000}]",
                call("jJsvRuntimeBridge", "providerQuery", "content://com.cydara.tv.sp.SharedDataProvider/sp/times/queryall", null, null, null, null));

        call("jJsvRuntimeBridge", "screenWakeLockAcquire");
        call("jJsvRuntimeBridge", "screenWakeLockAcquire"); // twice, and one release frees it
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        call("jJsvRuntimeBridge", "screenWakeLockRelease");
        assertTrue(!org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals(android.os.Build.MODEL, new JSONObject((String) call("jJsvRuntimeBridge", "getDeviceInfo")).getString("MODEL"));
        assertEquals("com.cydara.tv", new JSONObject((String) call("jJsvRuntimeBridge", "getAppInfo")).getString("PackageName"));
        assertEquals(32, ((String) call("jJsvRuntimeBridge", "getDeviceUUID2")).length());
        assertEquals("0", call("jJsvRuntimeBridge", "getNetSpeedValue"));
        assertEquals("METV", call("jJsvRuntimeBridge", "getTvMiniAppTitle"));
        assertEquals(2, call("jJsvRuntimeBridge", "getNetworkState")); // wifi
        assertEquals("35", call("jJsvRuntimeBridge", "getSystemProperty", "ro.build.version.sdk"));
    }

    @Test
    public void installAndStateChangesAreSentIntoThePage() throws Exception {
        startMainPage(new Intent());
        android.app.Application app = RuntimeEnvironment.getApplication();
        call("jContentShellJBridge", "setAppInstallingMsgListener", "onInstall");
        call("jJsvRuntimeBridge", "registerNetStateListener", "onNet");
        call("jJsvRuntimeBridge", "registerStateListener", "onState");
        java.io.File apk = new java.io.File(app.getCacheDir(), "game.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[]{'P', 'K'});
        call("jContentShellJBridge", "install", apk.getPath().replace(".apk", ""), "com.example.game");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content://qcode.com.cydara.tv.fileprovider/cache/game.apk", install.getData().toString());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.game")));
        ShadowLooper.idleMainLooper();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> core.getEvaluatedScripts().contains("onNet(0)"));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        String events = core.getEvaluatedScripts().toString();
        assertTrue(events, events.contains("onInstall('{") && events.contains("\"packageName\":\"com.example.game\"") && events.contains("\"action\":\"install\""));
        assertTrue(events, events.contains("onState('onPause')") && events.contains("onState('onResume')"));
    }
    @Test
    public void theLicenceServerRefusesAndItsMessageIsLaidOverThePage() throws Exception {
        LicenceServer licence = new LicenceServer();
        JsView.changeAuthorityServer(licence.getUrl());
        try {
            // JSView asks once a process; the pages of earlier tests ran in this one
            AuthorityManager authority = ProcessStorage.INSTANCE.getAuthorityStorage();
            if (authority != null) ReflectionHelpers.setField(authority, "requested", false);
            startMainPage(new Intent());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(36));
            JsView page = top().getJsView();
            await(() -> texts(page).contains(LicenceServer.REFUSAL));
            assertEquals(java.util.List.of("com.cydara.tv"), licence.getAskers());
        } finally {
            JsView.changeAuthorityServer(null);
            licence.stop();
        }
    }

    @Test
    public void theCoreRunIsLoggedToTheBiLogServer() throws Exception {
        LogServer log = new LogServer();
        System.setProperty("datacollector.server", log.getUrl());
        try {
            // CoreSlot reports once a process, when the core loads; earlier tests loaded it in this one
            ReflectionHelpers.setStaticField(com.solvetra.jsview.DataReporter.class, "sent", false);
            com.solvetra.jsview.DataReporter.report(RuntimeEnvironment.getApplication(), "811186", "811186");
            await(() -> log.getEntries().toString().contains("jsview_run"));
            assertTrue(log.getEntries().toString().contains("com.cydara.tv"));
        } finally {
            System.clearProperty("datacollector.server");
            log.stop();
        }
    }

    private static String texts(View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return b.toString();
    }
}
