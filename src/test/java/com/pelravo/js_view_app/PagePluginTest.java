package com.pelravo.js_view_app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.sj.pluginmanager.PluginBridge;
import cn.sj.pluginmanager.PluginBridgeTest;
import cn.sj.pluginmanager.PluginServer;

import com.solvetra.pluginbase.PluginBaseInterface;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The main page's script reaches jPluginManagerBridge, which MainPageProxy and JSViewItem set up. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PagePluginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        MainPageTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        MainPageTest.stopServer();
    }

    @Test
    public void pageScriptStartsAPluginThroughItsBridge() throws Exception {
        Activity a = MainPageTest.start(new Intent());
        MainPageTest.await(() -> MainPageTest.loaded(a));
        PluginBridge bridge = (PluginBridge) PageBridgesTest.find(a.getWindow().getDecorView()).getJavascriptInterface("jPluginManagerBridge");
        bridge.LoadPlugin2("evt", "{\"packageName\":\"p.page\",\"debug\":true,\"className\":\"cn.sj.pluginmanager.PluginBridgeTest$TestPlugin\",\"initMethod\":\"init\"}");
        assertSame(a, PluginBridgeTest.TestPlugin.params.get("activity"));
        assertTrue(PluginBridgeTest.TestPlugin.params.get("jsView").getClass().getName().startsWith("com.pelravo.js_view_app.view.JSViewItem$"));
        // a value with a quote or a line break reaches the page's function as one string
        ((PluginBaseInterface) PluginBridgeTest.TestPlugin.params.get("jsView")).evaluateJsFunction("onValue", "it's\n");
        assertTrue(PageBridgesTest.find(a.getWindow().getDecorView()).getEvaluatedScripts().contains("onValue(\"it's\\n\")"));

        PluginServer server = new PluginServer();
        System.setProperty("pluginmanager.server", server.getInfoUrl());
        try {
            server.addPlugin("p.page", PluginBridgeTest.zip("classes.dex", "dex".getBytes()));
            bridge.LoadPlugin2("onCeo", "{\"packageName\":\"p.page\",\"versionCodeMax\":1,\"className\":\"cn.sj.pluginmanager.PluginBridgeTest$TestPlugin\",\"initMethod\":\"init\"}");
            SharedPreferences loaded = a.getSharedPreferences("sp_name_plugin_load", Context.MODE_PRIVATE);
            MainPageTest.await(() -> loaded.getString("sp_name_plugin_load", "").contains("p.page"));
            ShadowLooper.idleMainLooper();
            assertNotNull(a.findViewById(R.id.coreDownLoad).findViewById(cn.sj.pluginmanager.R.id.rl_download_progress));
            // the downloaded plugin's final status reaches the page
            MainPageTest.await(() -> MainPageTest.emitted(a).contains("onCeo {\"param\":\"{\\\"status\\\":5,\\\"code\\\":0}\"}"));
        } finally {
            server.stop();
        }
    }
}
