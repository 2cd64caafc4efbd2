package com.solvetra.jsview.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.solvetra.coreupdate.CoreUpdateServer;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.common_tools.LocalCoreDirs;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * JsView.preDownloadSdk with the core-update URL set: CoreStorage binds the loader service, which
 * fetches the core config from the update server stand-in, downloads the V8 (zip) and core (tar)
 * packages, checks their md5 and unpacks them; the app copies the core into its own core store. A
 * package that does not match its md5 fails the request.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderServiceTest {
    private CoreUpdateServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsChecksAndUnpacksTheCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("core-update").toFile();
        writePackages(new File(dir, "811186"));
        writePackages(new File(dir, "811187"));
        server = new CoreUpdateServer(dir, 0);
        // the core package changes after the server took its md5
        Files.write(new File(dir, "811187/core.tar").toPath(), new byte[]{1}, StandardOpenOption.APPEND);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as devices name it
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.getApplicationInfo().nativeLibraryDir = dir + "/native"; // set on devices
        // the service of the manifest answers the app's bindService
        Intent intent = new Intent("qcode.service.enable_jsview");
        IBinder binder = Robolectric.buildService(LoaderService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoaderService.class), binder);
        JsView.changeCoreUpdateUrl("http://127.0.0.1:" + server.getPort() + "/");

        assertEquals("failed", preDownload(app, "811187"));

        assertEquals("ready 811186", preDownload(app, "811186"));
        LocalCoreDirs core = new LocalCoreDirs(app, "811186");
        assertEquals("dex", read(core.getDexDir(), "jsviewcore.dex"));
        assertEquals("js", read(core.getJsDir(), "engine.js"));
        assertEquals("forge", read(core.getForgeDir(), "libforge.so"));
        assertEquals("v8", read(core.getV8Dir(), "libv8.1234.so"));
    }

    private static String preDownload(Application app, String version) throws Exception {
        String[] result = new String[1];
        JsView.preDownloadSdk(app, version, new JsView.JsViewReadyCallback() {
            @Override
            public void onVersionReady(String ver, int stage, int suggest) {
                result[0] = "ready " + ver;
            }

            @Override
            public void onVersionFailed(String ver, String message) {
                result[0] = "failed";
            }

            @Override
            public void onDownloadProgress(String ver, int stepMax, int stepNow, int downTotal, int downNow, String info) {
            }
        });
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    private static String read(String dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void writePackages(File dir) throws Exception {
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "v8-1234.zip")))) {
            zip.putNextEntry(new ZipEntry("lib/libv8.1234.so"));
            zip.write("v8".getBytes(StandardCharsets.UTF_8));
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(dir, "core.tar")))) {
            for (String[] f : new String[][]{{"lib/libforge.so", "forge"}, {"dex/jsviewcore.dex", "dex"}, {"js/engine.js", "js"}}) {
                TarArchiveEntry entry = new TarArchiveEntry(f[0]);
                entry.setSize(f[1].length());
                tar.putArchiveEntry(entry);
                tar.write(f[1].getBytes(StandardCharsets.UTF_8));
                tar.closeArchiveEntry();
            }
        }
    }
}
