package com.cydara.tv;

import static com.cydara.tv.ServerTestSupport.await;
import static com.cydara.tv.ServerTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seldanix.process_utils.MathProxy;

import com.cydara.model.ad.StartAdManager;
import com.cydara.server.LauncherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartAdScheduleTest {
    static final String IMG = "http://launcher.example/ad.png";
    private Context ctx;
    private LauncherServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ServerTestSupport.resetSingleton(StartAdManager.class);
        server = ServerTestSupport.server();
        ServerTestSupport.proxyTo(server);
    }

    @After
    public void tearDown() {
        ServerTestSupport.clearProxy();
    }

    static String schedule(long start, long end) {
        return "{\"code\":0,\"data\":[{\"s\":" + start + ",\"e\":" + end + ",\"img\":\"" + IMG + "\",\"dur\":3}]}";
    }

    /** One start as MainActivity makes it: the schedule is asked for, an image for now is looked up. */
    private StartAdManager load() throws Exception {
        StartAdManager ad = StartAdManager.getInstance(ctx);
        ad.loadSchedule(null);
        await(ad::isLoaded);
        return ad;
    }

    @Test
    public void scheduleAndImageAreCachedForTheNextStart() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        write("startup.json", schedule(now - 60, now + 3600));
        write("ad.png", "image");
        load();

        File image = new File(ctx.getCacheDir(), "adImg/" + MathProxy.getMd5(IMG));
        assertArrayEquals("image".getBytes(), Files.readAllBytes(image.toPath()));
        ServerTestSupport.resetSingleton(StartAdManager.class);
        StartAdManager next = StartAdManager.getInstance(ctx);
        assertEquals(image.getPath(), next.getCurrentImagePath());
        assertEquals(3, next.getDuration());
    }

    @Test
    public void expiredOrWithdrawnScheduleShowsNoAd() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = ctx.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        prefs.edit().putString("startAdSchedule", "[{\"s\":" + (now - 7200) + ",\"e\":" + (now - 3600)
                + ",\"img\":\"" + IMG + "\"}]").commit();
        File image = new File(ctx.getCacheDir(), "adImg/" + MathProxy.getMd5(IMG));
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "old".getBytes());
        assertNull(StartAdManager.getInstance(ctx).getCurrentImagePath());

        write("startup.json", "{\"code\":1,\"data\":[]}");
        load();
        assertFalse(prefs.contains("startAdSchedule"));
        assertFalse(image.exists());
    }
}
