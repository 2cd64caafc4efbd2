package com.cydara.tv;

import static com.cydara.tv.ServerTestSupport.adWindow;
import static com.cydara.tv.ServerTestSupport.await;
import static com.cydara.tv.ServerTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import cn.seldanix.process_utils.MathProxy;

import com.cydara.model.ad.StartAdManager;
import com.cydara.server.LauncherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // images are decoded for real
public class StartAdTest {
    static final String IMG = "http://launcher.example/ad.png";
    private Context ctx;
    private LauncherServer server;
    private File image;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ServerTestSupport.resetSingleton(StartAdManager.class);
        server = ServerTestSupport.server();
        ServerTestSupport.proxyTo(server);
        image = new File(ctx.getCacheDir(), "adImg/" + MathProxy.getMd5(IMG));
    }

    @After
    public void tearDown() {
        ServerTestSupport.clearProxy();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }

    /** A schedule and image already cached from an earlier start. */
    private void cached(long start, long end, byte[] img) throws Exception {
        prefs().edit().putString("startAdSchedule", "[{\"s\":" + start + ",\"e\":" + end + ",\"img\":\"" + IMG + "\"}]").commit();
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), img);
    }

    @Test
    public void adOfTheScheduleShowsAtTheNextStartAndCountsDown() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        write("startup.json", "{\"code\":0,\"data\":[{\"s\":" + (now - 60) + ",\"e\":" + (now + 3600) + ",\"img\":\"" + IMG + "\",\"dur\":3}]}");
        Files.copy(Paths.get("src/main/res/mipmap-nodpi/live_loading.png"), new File(server.getDir(), "ad.png").toPath());
        MainActivity first = ServerTestSupport.startMain();
        await(() -> StartAdManager.getInstance(ctx).isLoaded());
        assertNull(adWindow(first));
        assertEquals(image.length(), new File(server.getDir(), "ad.png").length());

        ServerTestSupport.resetSingleton(StartAdManager.class);
        MainActivity next = ServerTestSupport.startMain();
        TextView countdown = adWindow(next).findViewById(R.id.tv_countdown);
        assertEquals("3", countdown.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2", countdown.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(adWindow(next));
        await(() -> server.requests.stream().anyMatch(r -> r.contains("dangb_ad_dist") && r.contains("adType=seldanix")));
    }

    @Test
    public void brokenImageShowsTheDefaultSplash() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cached(now - 60, now + 60, "not an image".getBytes());
        View ad = adWindow(ServerTestSupport.startMain());
        assertEquals("5", ((TextView) ad.findViewById(R.id.tv_countdown)).getText().toString());
    }

    @Test
    public void expiredOrWithdrawnScheduleShowsNoAd() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        cached(now - 7200, now - 3600, "old".getBytes());
        write("startup.json", "{\"code\":1,\"data\":[]}");
        assertNull(adWindow(ServerTestSupport.startMain()));

        await(() -> StartAdManager.getInstance(ctx).isLoaded());
        assertFalse(prefs().contains("startAdSchedule"));
        assertFalse(image.exists());

        // a caller that passes a callback hears that the load ended
        AtomicBoolean heard = new AtomicBoolean();
        StartAdManager.getInstance(ctx).loadSchedule(heard::set);
        await(heard::get);
    }
}
