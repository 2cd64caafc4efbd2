package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import com.pelravo.discovery.DiscoveryServer;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.PopupDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main page: app id → discovery → core stand-in → page loaded, and its error paths. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the discovery stand-in
public class MainPageTest {
    private static DiscoveryServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DiscoveryServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Activity start(Intent intent) {
        return launch(intent).get();
    }

    static ActivityController<com.cydara.tv.MainActivity> launch(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            shadowOf(cm).setActiveNetworkInfo(wifi());
        }
        JSViewApp.getInstance().putValue("domain", "127.0.0.1:" + server.getPort());
        return Robolectric.buildActivity(com.cydara.tv.MainActivity.class, intent).setup();
    }

    static NetworkInfo wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as devices name it
        return wifi;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static JSViewItem top(Activity a) {
        return ((JSViewParent) a.findViewById(R.id.jsViewParent)).getTopJSView();
    }

    static boolean loaded(Activity a) {
        return top(a) != null && top(a).isLoaded() && top(a).getMiniApp().getLoadState() == 2;
    }

    /** The events the program sent into the page, "name pack" each. */
    static List<String> emitted(Activity a) {
        List<String> events = new ArrayList<>();
        for (Object[] e : PageBridgesTest.find(a.getWindow().getDecorView()).getEmittedEvents()) {
            events.add(e[0] + " " + e[1]);
        }
        return events;
    }

    @Test
    public void startShowsTheMainMiniApp() throws Exception {
        Activity a = start(new Intent());
        await(() -> loaded(a));
        MiniApp app = top(a).getMiniApp();
        assertEquals("METV_Diversion", app.getAppInfo().getAppName());
        assertEquals("jsvappid://APPID_METV_Diversion_new", app.getParams().getOriginUrl());
        assertEquals(View.GONE, a.findViewById(R.id.PageLoad).getVisibility());
    }

    @Test
    public void aNewIntentForTheShownAppHandsItsMessageToThePage() throws Exception {
        Intent launch = new Intent().putExtra("URL", "jsvappid://APPID_METV_Diversion_new");
        ActivityController<com.cydara.tv.MainActivity> controller = launch(launch);
        Activity a = controller.get();
        await(() -> loaded(a));
        JSViewItem shown = top(a);
        controller.newIntent(new Intent(launch).putExtra("MESSAGE", "channel=5"));
        await(() -> emitted(a).contains("MiniAppMessage {\"param\":\"channel=5\"}"));
        assertSame(shown, top(a));
    }

    @Test
    public void appIdMappingFileRenamesTheAppId() throws Exception {
        java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "AppIdMapping.json").toPath(),
                "{\"METV\":\"APPID_METV_Diversion_new\"}".getBytes());
        Activity a = start(new Intent().putExtra("URL", "jsvappid://METV"));
        await(() -> loaded(a));
        assertEquals("METV_Diversion", top(a).getMiniApp().getAppInfo().getAppName());
    }

    @Test
    public void unknownAppIdFailsAndFinishes() throws Exception {
        Activity a = start(new Intent().putExtra("URL", "jsvappid://APPID_NO_SUCH_APP"));
        await(a::isFinishing);
        assertEquals(null, top(a));
    }

    @Test
    public void noNetworkShowsPopupAndLoadsWhenNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // launched with its URL, the page checks the network first
        Activity a = start(new Intent().putExtra("URL", "jsvappid://APPID_METV_Diversion_new"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PopupDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, top(a));

        shadowOf(cm).setActiveNetworkInfo(wifi());
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> loaded(a));

        // the user opens another page; a later network change leaves it shown
        String other = top(a).getMiniApp().getParams().getUrl();
        ((JSViewParent) a.findViewById(R.id.jsViewParent)).loadUrl(other, null);
        await(() -> loaded(a) && other.equals(top(a).getMiniApp().getParams().getOriginalUrl()));
        JSViewItem shown = top(a);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertSame(shown, top(a));
    }

    @Test
    public void backIsBlockedWhileLoadingAndTimeoutReportsItsCode() throws Exception {
        String missing = "https://127.0.0.1:" + server.getPort() + "/apps/missing.js";
        Activity a = start(new Intent().putExtra("URL", missing));
        List<Integer> fails = new ArrayList<>();
        ((JSViewParent) a.findViewById(R.id.jsViewParent)).registerMiniAppObserver(new MiniAppObserver() {
            public void onMiniAppStartLoad(MiniApp app) { }
            public void onMiniAppLoadProgress(MiniApp app, int progress) { }
            public void onMiniAppLoadSuccess(MiniApp app) { }
            public void onMiniAppLoadFail(MiniApp app, int code) { fails.add(code); }
        });
        await(() -> top(a) != null);
        // Robolectric keeps the app's window hidden; on a device it shows, and the timeout counts
        ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(List.of(-5), fails);
        assertEquals(3, top(a).getMiniApp().getLoadState());
    }
}
