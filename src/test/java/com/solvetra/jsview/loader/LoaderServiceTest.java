package com.solvetra.jsview.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.solvetra.coreupdate.CoreUpdateServer;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The loader service, bound as CoreStorage binds it, fetches the core config from the update
 * server stand-in, downloads the V8 (zip) and core (tar) packages, checks their md5, unpacks them
 * and reports the core's folders; a package that does not match its md5 fails the request.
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
        File dir = Files.createTempDirectory("core-update").toFile();
        writePackages(new File(dir, "811186"));
        writePackages(new File(dir, "811187"));
        server = new CoreUpdateServer(dir, 0);
        // the core package changes after the server took its md5
        Files.write(new File(dir, "811187/core.tar").toPath(), new byte[]{1}, StandardOpenOption.APPEND);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // as devices name it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir + "/native"; // set on devices

        Intent intent = new Intent("qcode.service.enable_jsview");
        IBinder binder = Robolectric.buildService(LoaderService.class, intent).create().get().onBind(intent);
        LoaderClient client = new LoaderClient(RuntimeEnvironment.getApplication());
        client.onBinderConnected(binder);
        String updateUrl = "http://127.0.0.1:" + server.getPort() + "/";

        assertEquals(-1, requestCore(client, "811187", updateUrl).status);

        LoaderClient.AckInfo ack = requestCore(client, "811186", updateUrl);
        assertEquals(0, ack.status);
        Bundle core = ack.data;
        assertEquals("811186", core.getString("0"));
        assertEquals("dex", read(core.getString("2"), "jsviewcore.dex"));
        assertEquals("js", read(core.getString("4"), "engine.js"));
        assertEquals("forge", read(core.getString("6"), "libforge.so"));
        assertEquals(1234, core.getInt("8"));
        assertEquals("v8", read(core.getString("9"), "libv8.1234.so"));
    }

    private static LoaderClient.AckInfo requestCore(LoaderClient client, String version, String updateUrl) throws Exception {
        LoaderClient.AckInfo[] ack = new LoaderClient.AckInfo[1];
        client.asyncCall("RequestRemoteJsvCoreV4",
                ParamsBuilder.build(version, "com.cydara.tv", updateUrl, "{}"), info -> ack[0] = info);
        for (int i = 0; i < 1000 && ack[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ack[0];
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
