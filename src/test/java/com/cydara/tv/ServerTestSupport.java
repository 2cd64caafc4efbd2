package com.cydara.tv;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.cydara.server.LauncherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Helpers for tests that talk to the LauncherServer stand-in. */
public final class ServerTestSupport {
    private static LauncherServer server;

    private ServerTestSupport() {
    }

    /**
     * One server for the whole test run (the app's HTTP client keeps its connections to it), with a
     * fresh request list and an empty folder for the data files and the APK "live.apk".
     */
    public static synchronized LauncherServer server() throws IOException {
        if (server == null) {
            File dir = Files.createTempDirectory("launcher").toFile();
            dir.deleteOnExit();
            server = new LauncherServer(dir, new File(dir, "live.apk"), 0);
        }
        for (File f : server.getDir().listFiles()) {
            f.delete();
        }
        server.requests.clear();
        return server;
    }

    /** Starts MainActivity from the manifest, on a Wi-Fi network as devices name it. */
    public static MainActivity startMain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The start ad's window over the activity, or null. */
    public static View adWindow(MainActivity a) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.tv_countdown) != null) {
                return v;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void write(String name, String text) throws IOException {
        Files.write(new File(server.getDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The fixed host names in the code reach the server through the JVM's proxy setting. */
    public static void proxyTo(LauncherServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    /** Singletons keep the previous test's application; a new start begins without them. */
    public static void resetSingleton(Class<?> c) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
