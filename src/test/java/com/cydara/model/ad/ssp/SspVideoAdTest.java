package com.cydara.model.ad.ssp;

import static com.cydara.tv.ServerTestSupport.adWindow;
import static com.cydara.tv.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.seldanix.process_utils.MathProxy;

import com.cydara.model.ad.StartAdManager;
import com.cydara.server.LauncherServer;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.tv.ServerTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The SSP's video ad; nothing in the code fetches SSP data, so the test hands it in. */
@RunWith(RobolectricTestRunner.class)
public class SspVideoAdTest {
    private static final String VIDEO = "http://launcher.example/ad.mp4";

    @After
    public void tearDown() throws Exception {
        ServerTestSupport.clearProxy();
        ServerTestSupport.resetSingleton(SeldaNixSSP.class);
    }

    @Test
    public void videoPlaysTracksAndClicksThrough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherServer server = ServerTestSupport.server();
        ServerTestSupport.proxyTo(server);
        ServerTestSupport.resetSingleton(StartAdManager.class);
        long now = System.currentTimeMillis() / 1000;
        String img = "http://launcher.example/ad.png";
        app.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).edit().putString("startAdSchedule",
                "[{\"s\":" + (now - 60) + ",\"e\":" + (now + 60) + ",\"img\":\"" + img + "\"}]").commit();
        File image = new File(app.getCacheDir(), "adImg/" + MathProxy.getMd5(img));
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), "img".getBytes());
        SeldaNixSSP.getInstance(app).onDataLoaded("{\"data\":{\"category\":\"video\",\"materialId\":7,\"customer\":\"c1\","
                + "\"params\":{\"URL\":\"jsvappid://shop\",\"packageName\":\"com.cydara.tv\",\"action\":\"com.shop.OPEN\",\"title\":\"t\"},"
                + "\"adx\":{\"media\":{\"content\":\"" + VIDEO + "\",\"duration\":20},\"tracks\":["
                + "{\"event\":\"start\",\"content\":\"http://behavior-log.example/logstores/ssp?e=start\"},"
                + "{\"event\":\"complete\",\"content\":\"http://behavior-log.example/logstores/ssp?e=complete\"}]}}}");
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(20_000, 0);
        video.scheduleInfoAtOffset(10, 3, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), video);

        MainActivity activity = ServerTestSupport.startMain();
        View ad = adWindow(activity);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The video starts rendering: the countdown runs from its length, at most 15 s.
        await(() -> "15".contentEquals(((TextView) ad.findViewById(R.id.tv_countdown)).getText()));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.clickP).getVisibility());
        await(() -> server.requests.contains("behavior-log.example/logstores/ssp?e=start"));

        ad.performClick();
        Intent target = shadowOf(app).getNextStartedActivity();
        assertEquals("com.shop.OPEN", target.getAction());
        assertEquals("jsvappid://shop?referrer=metv&session=998", target.getStringExtra("URL"));
        assertNull(adWindow(activity));
        await(() -> server.requests.contains("behavior-log.example/logstores/ssp?e=complete")
                && server.requests.stream().anyMatch(r -> r.contains("event=ad_click")));
    }
}
