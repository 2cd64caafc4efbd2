package cn.sj.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sj.pluginmanager.utils.CommonUtils;
import cn.sj.pluginmanager.utils.DefaultHttpRequester;
import cn.sj.pluginmanager.utils.IHttpResponse;

import com.solvetra.data_collector_http.LogServer;
import com.solvetra.pluginbase.PluginBaseInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's script calls jPluginManagerBridge; the plugin server is the stand-in PluginServer. */
@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

    /** A plugin class as the page names it in "className", with its "initMethod". */
    public static class TestPlugin {
        public static Map<String, Object> params;

        public void init(Map<String, Object> params) {
            TestPlugin.params = params;
        }
    }

    private static final String PLUGIN = "\"className\":\"cn.sj.pluginmanager.PluginBridgeTest$TestPlugin\",\"initMethod\":\"init\"";

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private PluginServer server;
    private Activity activity;
    private PluginBaseInterface page;
    private FrameLayout downloadLayout;
    private PluginBridge bridge;

    @Before
    public void setUp() throws Exception {
        CommonUtils.deleteFile(new File(Constants.PLUGIN_ROOT_DIR));
        server = new PluginServer();
        System.setProperty("pluginmanager.server", server.getInfoUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloadLayout = new FrameLayout(activity);
        page = (PluginBaseInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PluginBaseInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("emitEvent") || method.getName().equals("evaluateJsFunction")) {
                        calls.add(args[0] + " " + args[1]);
                    }
                    return method.getReturnType() == String.class ? "1" : null;
                });
        bridge = new PluginManager(activity.getApplicationContext(), activity, downloadLayout).createPluginBridge(page);
    }

    @After
    public void tearDown() {
        server.stop();
        PluginManager.setHttpRequester(new DefaultHttpRequester());
    }

    public static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    private void await(String call) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.contains(call)) {
                return;
            }
            Thread.sleep(20);
        }
        fail(call + " not in " + calls);
    }

    @Test
    public void loadsPluginFromItsServerAndRunsInit() throws Exception {
        server.addPlugin("p.server", zip("classes.dex", "dex".getBytes()));
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.server\",\"versionCodeMax\":1," + PLUGIN + "}");
        await("evt {\"status\":5,\"code\":0}");
        assertEquals(Arrays.asList("evt {\"status\":1,\"code\":1}", "evt {\"status\":2,\"progress\":100}",
                "evt {\"status\":3}", "evt {\"status\":4}", "evt {\"status\":5,\"code\":0}"), calls);
    }

    @Test
    public void loadsPluginFromTheAppsAssets() throws Exception {
        byte[] plugin = zip("classes.dex", "dex".getBytes());
        File apk = File.createTempFile("assets", ".apk");
        Files.write(apk.toPath(), zip("assets/jsviewPlugin/p.asset/1/1/p.asset.zip", plugin));
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Context app = new ContextWrapper(activity.getApplicationContext()) {
            public AssetManager getAssets() {
                return assets;
            }
        };
        bridge = new PluginManager(app, activity, downloadLayout).createPluginBridge(page);
        String md5 = CommonUtils.getStreamMd5(new ByteArrayInputStream(plugin));
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.asset\",\"versionCodeMax\":1,\"md5\":\"" + md5 + "\"," + PLUGIN + "}");
        await("evt {\"status\":5,\"code\":0}");
    }

    @Test
    public void debugPluginRunsFromTheAppsClassLoader() {
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.debug\",\"debug\":true,\"bridgeName\":\"jWeather\"," + PLUGIN + "}");
        assertEquals(Arrays.asList("evt {\"status\":5,\"code\":0}"), calls);
        assertEquals("jWeather", TestPlugin.params.get("bridgeName"));
    }

    @Test
    public void preloadsThenLoadsTheCopyOnDiskWithinTheVersionRange() throws Exception {
        server.addPlugin("p.pre", zip("classes.dex", "dex".getBytes()));
        String preload = "{\"packageName\":\"p.pre\",\"versionCode\":2,\"downloadUrl\":\"" + server.getZipUrl("p.pre") + "\"}";
        assertEquals(0, bridge.PreLoadPlugin("pre", preload));
        await("pre {\"status\":5,\"code\":0}");
        assertEquals(2, bridge.PreLoadPlugin("pre", preload));
        bridge.LoadPlugin2("old", "{\"packageName\":\"p.pre\",\"versionCodeMin\":1,\"versionCodeMax\":2," + PLUGIN + "}");
        await("old {\"status\":5,\"code\":0}");
        assertTrue(calls.contains("old {\"status\":1,\"code\":2}"));
        bridge.LoadPlugin2("new", "{\"packageName\":\"p.pre\",\"versionCodeMin\":3," + PLUGIN + "}");
        await("new {\"status\":5,\"code\":-12}");
    }

    @Test
    public void badZipsAndMissingLocalCopyReportTheirCodes() throws Exception {
        server.addPlugin("p.md5", zip("classes.dex", "dex".getBytes()));
        server.addPlugin("p.empty", zip("classes.dex", new byte[0]));
        server.addPlugin("p.nodex", zip("readme.txt", "x".getBytes()));
        bridge.LoadPlugin2("md5", "{\"packageName\":\"p.md5\",\"versionCodeMax\":1,\"md5\":\"00000000000000000000000000000000\",\"downloadUrl\":\"" + server.getZipUrl("p.md5") + "\"}");
        bridge.LoadPlugin2("empty", "{\"packageName\":\"p.empty\",\"versionCodeMax\":1}");
        bridge.LoadPlugin2("nodex", "{\"packageName\":\"p.nodex\",\"versionCodeMax\":1}");
        bridge.LoadPlugin2("local", "{\"packageName\":\"p.none\",\"version\":\"-1\"}");
        await("md5 {\"status\":5,\"code\":-5}");
        await("empty {\"status\":5,\"code\":-7}");
        await("nodex {\"status\":5,\"code\":-8}");
        await("local {\"status\":5,\"code\":-8}");
    }

    @Test
    public void infoServerErrorReportsTheDownloadError() throws Exception {
        PluginManager.setHttpRequester(request -> new IHttpResponse() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            public int getStatusCode() {
                return 500;
            }

            public String getHeader(String key) {
                return null;
            }
        });
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.down\",\"versionCodeMax\":1}");
        await("evt {\"status\":5,\"code\":-3}");
    }

    @Test
    public void aSecondPageJoiningADownloadHearsItsEnd() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        PluginManager.setHttpRequester(request -> {
            if (request.getUrl().endsWith(".zip")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return new DefaultHttpRequester().execute(request);
        });
        server.addPlugin("p.two", zip("classes.dex", "dex".getBytes()));
        String params = "{\"packageName\":\"p.two\",\"versionCodeMax\":1," + PLUGIN + "}";
        bridge.LoadPlugin2("one", params);
        new PluginManager(activity.getApplicationContext(), activity, new FrameLayout(activity)).createPluginBridge(page).LoadPlugin2("two", params);
        release.countDown();
        await("one {\"status\":5,\"code\":0}");
        await("two {\"status\":5,\"code\":0}");
    }

    @Test
    public void cleanupOfOldVersionsKeepsTheOneJustLoaded() throws Exception {
        File root = new File(Constants.PLUGIN_ROOT_DIR + activity.getPackageName() + "/plugins_dir/p.keep");
        for (String version : new String[]{"1", "2", "3"}) {
            assertTrue(new File(root, version).mkdirs());
        }
        server.addPlugin("p.keep", zip("classes.dex", "dex".getBytes()));
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.keep\",\"versionCodeMax\":5," + PLUGIN + "}");
        await("evt {\"status\":5,\"code\":0}");
        for (int i = 0; i < 250 && new File(root, "1").exists(); i++) {
            Thread.sleep(20); // the cleanup runs on its own thread
        }
        assertFalse(new File(root, "1").exists());
        assertTrue(new File(root, "5/classes.dex").exists());
    }

    @Test
    public void overlayShowsProgressLoadingAndTheFailureSummary() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        PluginManager.setHttpRequester(request -> {
            IHttpResponse response = new DefaultHttpRequester().execute(request);
            return new IHttpResponse() {
                public InputStream getInputStream() throws IOException {
                    return new FilterInputStream(response.getInputStream()) {
                        int reads;

                        public int read(byte[] b, int off, int len) throws IOException {
                            try {
                                if (reads++ == 1 && request.getUrl().endsWith(".zip")) {
                                    release.await();
                                }
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                            return super.read(b, off, Math.min(len, 1000));
                        }
                    };
                }

                public int getStatusCode() throws IOException {
                    return response.getStatusCode();
                }

                public String getHeader(String key) {
                    return response.getHeader(key);
                }
            };
        });
        byte[] noise = new byte[4000];
        new Random(1).nextBytes(noise);
        server.addPlugin("p.overlay", zip("readme.txt", noise));
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.overlay\",\"name\":\"Weather\",\"versionCodeMax\":1}");
        ProgressBar bar = null;
        for (int i = 0; i < 500 && (bar == null || bar.getProgress() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            bar = downloadLayout.findViewById(R.id.downloading_progress_bar);
        }
        assertEquals(View.VISIBLE, downloadLayout.findViewById(R.id.rl_download_progress).getVisibility());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
        release.countDown();
        for (int i = 0; i < 500 && !calls.contains("evt {\"status\":5,\"code\":-8}"); i++) {
            Thread.sleep(20);
        }
        boolean sawLoading = false;
        View summary = downloadLayout.findViewById(R.id.rl_summary_list);
        for (int i = 0; i < 100 && summary.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            sawLoading |= downloadLayout.findViewById(R.id.rl_dex_load).getVisibility() == View.VISIBLE;
        }
        assertTrue(sawLoading);
        ListView list = downloadLayout.findViewById(R.id.summary_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_summary)).getText().toString());
        }
        assertTrue(rows.toString(), rows.contains("Weath...\u52a0\u8f7d\u5931\u8d25(-8)"));
    }

    @Test
    public void biEventsReachTheLogServer() throws Exception {
        LogServer logServer = new LogServer();
        System.setProperty("datacollector.server", logServer.getUrl());
        try {
            bridge.LoadPlugin2("evt", "{\"packageName\":\"p.unknown\",\"versionCodeMax\":1}");
            await("evt {\"status\":5,\"code\":-3}");
            for (int i = 0; i < 250 && logServer.getEntries().size() < 2; i++) {
                Thread.sleep(20);
            }
            String entries = logServer.getEntries().toString();
            assertTrue(entries, entries.contains("\"event\":\"h5plugin_startup\""));
            assertTrue(entries, entries.contains("\"error_name\":\"\u4e0b\u8f7d\u9519\u8bef\""));
        } finally {
            System.clearProperty("datacollector.server");
            logServer.stop();
        }
    }
}
