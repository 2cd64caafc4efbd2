package com.cydara.tv;

import static com.cydara.tv.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.cydara.server.LauncherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReceiversAndLogServiceTest {
    private Context ctx;
    private LauncherServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = ServerTestSupport.server();
        ServerTestSupport.proxyTo(server);
    }

    @After
    public void tearDown() {
        ServerTestSupport.clearProxy();
    }

    /** The broadcast goes to the manifest's receiver. */
    private void packageAdded(String pkg) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        assertEquals(PackageBroadcastReceiver.class.getName(),
                ctx.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new PackageBroadcastReceiver().onReceive(ctx, intent);
    }

    private List<String> installLogs() {
        return server.requests.stream().filter(r -> r.startsWith("collector-log.example/logstores/metv_service_push/track?"))
                .collect(Collectors.toList());
    }

    @Test
    public void installOfARecentDistributionDownloadIsCounted() throws Exception {
        ctx.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE).edit().putString("package", "com.game")
                .putLong("timeStamp", System.currentTimeMillis() - 60_000).putString("position", "exit").commit();
        packageAdded("com.other");
        packageAdded("com.game");
        await(() -> !installLogs().isEmpty());

        assertEquals(1, installLogs().size());
        String log = installLogs().get(0);
        assertTrue(log, log.contains("package=com.game") && log.contains("opt_status=install_s") && log.contains("position=exit")
                && !log.contains("uuid=null"));
        assertEquals("[\"com.game\"]", ctx.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE)
                .getString("installedPackageList", null));
    }

    @Test
    public void installLongAfterTheDownloadIsIgnored() throws Exception {
        ctx.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE).edit().putString("package", "com.game")
                .putLong("timeStamp", System.currentTimeMillis() - 6 * 60_000).commit();
        packageAdded("com.game");
        Thread.sleep(300);

        assertTrue(installLogs().isEmpty());
        assertTrue(!ctx.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE).contains("installedPackageList"));
    }

    @Test
    public void logServiceSendsUrlThenEnds() throws Exception {
        Intent send = new Intent("action.LOG_SEND").putExtra("url", "http://behavior-log.example/logstores/ott_event/track?event=x");
        Robolectric.buildService(LogService.class, send).create().startCommand(0, 1);
        await(() -> server.requests.contains("behavior-log.example/logstores/ott_event/track?event=x"));

        Robolectric.buildService(LogService.class, new Intent("action.LOG_RELEASE")).create().startCommand(0, 2);
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
    }
}
