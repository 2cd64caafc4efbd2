package com.cydara.tv;

import static com.cydara.tv.ServerTestSupport.await;
import static com.cydara.tv.ServerTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.seldanix.live_utils.DomainDeclare;

import com.cydara.server.LauncherServer;
import com.cydara.view.UpdateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    private Context ctx;
    private LauncherServer server;
    private final byte[] apkBytes = "PK new version".getBytes();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ServerTestSupport.resetSingleton(SeldanixVersionUpdate.class);
        server = ServerTestSupport.server();
        Files.write(new File(server.getDir(), "live.apk").toPath(), apkBytes);
    }

    @After
    public void tearDown() {
        ServerTestSupport.clearProxy();
    }

    /** The launcher domain as the next start reads it from the preferences. */
    private void startWithDomain(String domain) {
        prefs().edit().putString("Domain", domain).commit();
        DomainDeclare.initDomain(ctx);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }

    @Test
    public void newVersionIsDownloadedPromptedAndInstalled() throws Exception {
        write("upgrade.json", "{\"data\":{\"domain\":\"cdn.metv.test:" + server.getPort()
                + "\",\"isNeedUp\":1,\"marketCode\":\"1\",\"versionCode\":\"2\",\"versionName\":\"2.0\",\"changeLog\":\"faster\\\\nfixes\"}}");
        startWithDomain("metv.test:" + server.getPort());
        MainActivity activity = ServerTestSupport.startMain();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("VersionUpdate") != null);

        File apk = new File(ctx.getCacheDir(), "version/SeldanixLive.apk");
        assertArrayEquals(apkBytes, Files.readAllBytes(apk.toPath()));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(
                "launcher.cluster.metv.test:" + server.getPort() + "/live/upgrade?pCode=leiniao&vCode=1&mCode=o")));
        // The answer's domain is the launcher domain from the next start on.
        DomainDeclare.initDomain(ctx);
        assertEquals("http://launcher.cluster.cdn.metv.test:" + server.getPort() + "/", DomainDeclare.launcherUrl);

        UpdateView view = (UpdateView) activity.getSupportFragmentManager().findFragmentByTag("VersionUpdate");
        TextView button = view.getDialog().findViewById(R.id.tv_version_update_btn);
        assertEquals("2.0", ((TextView) view.getDialog().findViewById(R.id.tv_version_update_code)).getText().toString());
        assertEquals("faster\nfixes", ((TextView) view.getDialog().findViewById(R.id.tv_version_update_content)).getText().toString());
        assertEquals(ctx.getString(R.string.update_now), button.getText().toString());

        button.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.cydara.tv.fileprovider/cache/version/SeldanixLive.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // It cannot be cancelled: BACK leaves the app instead.
        view.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(view.getDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongMd5IsAnError() throws Exception {
        write("upgrade.json", "{\"data\":{\"isNeedUp\":1,\"marketCode\":\"1\",\"versionCode\":\"2\","
                + "\"versionName\":\"2.0\",\"md5\":\"00000000000000000000000000000000\"}}");
        startWithDomain("metv.test:" + server.getPort());
        Exception[] error = new Exception[1];
        SeldanixVersionUpdate.getInstance(ctx).checkUpdate(new SeldanixVersionUpdate.CheckListener() {
            @Override
            public void onResult(boolean isUpdated, String path, String versionName, String changeLog) {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        await(() -> error[0] != null);
        assertTrue(error[0].getMessage().startsWith("md5 not equals!"));
    }

    @Test
    public void failedCheckRetriesOnFallbackHostAndLatestShowsNothing() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        write("upgrade.json", "{\"data\":{\"isNeedUp\":0}}");
        startWithDomain("metv.test:" + closedPort);
        ServerTestSupport.proxyTo(server);
        System.setProperty("http.nonProxyHosts", "*.metv.test");
        MainActivity activity = ServerTestSupport.startMain();
        // An answer without a domain drops the saved one.
        await(() -> !prefs().contains("Domain"));

        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("launcher.vendor.example/live/upgrade?")));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VersionUpdate"));
    }
}
