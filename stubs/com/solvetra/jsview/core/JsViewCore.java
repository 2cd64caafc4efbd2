package com.solvetra.jsview.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JSView core, the downloaded dex + V8 renderer that runs a mini app's script
 * (a renderer host, not rebuilt here). The SDK loads it from the app's own class loader
 * (JsView.specificJsViewCoreInfo(version, null, ...)). It answers the calls the SDK makes:
 * loadUrl reads the app's script, takes the app's name, title, version, icon and signers from the
 * script's header lines "// @Key value", shows the app's title, fires the load-progress events the
 * page's listeners wait for, runs the load callback and tells the page's runtime bridge
 * ("jJsvRuntimeBridge") notifyPageLoaded(), as the app's script would. A script that can't be read
 * loads nothing. Bridges handed to addJavascriptInterface are kept by name
 * (getJavascriptInterface), so tests can call them as the script would; script the SDK hands to
 * evaluateJavascript, and each event it sends into the page through emitEvent, is kept in order
 * (getEvaluatedScripts, getEmittedEvents).
 */
public class JsViewCore extends FrameLayout {
    private static final String TAG = "JsViewCore";
    private static final int CATEGORY_JSC = 1, TYPE_JS_CONTEXT_LIFECYCLE = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Object> interfaces = new HashMap<>();
    private final Map<String, Object[]> ackListeners = new HashMap<>();
    private final Bundle appConfig = new Bundle();
    private final TextView page;
    private final ArrayList<Runnable> configWaiters = new ArrayList<>();
    private final ArrayList<String> evaluated = new ArrayList<>();
    private final ArrayList<Object[]> emitted = new ArrayList<>();
    private String appUrl;
    private String loadedUrl;
    private boolean loaded;

    public JsViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new TextView(context);
        page.setTextColor(0xffffffff);
        page.setTextSize(28);
        addView(page, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void preload(Context context, Method runOnViewReady, String cacheDir, String jsDir,
                               String forgeDir, String extra, int flags) {
        Log.d(TAG, "preload (stand-in core, nothing to load)");
    }

    /**
     * The stand-in has no revision of its own: it runs as whichever version the SDK asked for.
     */
    public static String getCoreVersion() {
        return null;
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public void addDynamicJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public Object getJavascriptInterface(String name) {
        return interfaces.get(name);
    }

    public void evaluateJavascript(String script) {
        evaluated.add(script);
    }

    public ArrayList<String> getEvaluatedScripts() {
        return evaluated;
    }

    /** Keeps the event (name, pack, EventPack version) as the page would receive it. */
    public void emitEvent(String name, JSONObject pack, String version) {
        emitted.add(new Object[]{name, pack, version});
    }

    public ArrayList<Object[]> getEmittedEvents() {
        return emitted;
    }

    public void addAckEventListener(int category, int type, String name, Object target, Method method) {
        ackListeners.put(category + "/" + type + "/" + name + "/" + System.identityHashCode(target), new Object[]{target, method});
    }

    public void removeAckEventListener(int category, int type, String name, Object target) {
        ackListeners.remove(category + "/" + type + "/" + name + "/" + System.identityHashCode(target));
    }

    public void setAppUrl(String url) {
        appUrl = url;
    }

    /**
     * A warmed-up view reads nothing yet: the app set by setAppUrl loads at warmLoad.
     */
    public void warmUp(String engineUrl) {
        Log.d(TAG, "warmUp " + engineUrl + " for " + appUrl);
    }

    public void warmLoad(String urlHash) {
        loadUrl(appUrl, null);
    }

    public void reload() {
        if (loadedUrl != null) {
            loadUrl(loadedUrl, null);
        }
    }

    /**
     * Reads the app's script (the app URL when an engine script is loaded for it) on a thread,
     * then finishes the load on the main thread.
     */
    public void loadUrl(String url, Runnable callback) {
        loadedUrl = url;
        loaded = false;
        final String script = appUrl != null ? appUrl : url;
        new Thread(() -> {
            String text = read(script);
            main.post(() -> {
                if (text == null) {
                    Log.e(TAG, "can't read " + script);
                    return;
                }
                onLoaded(text, callback);
            });
        }).start();
    }

    public void prepareAppConfig(Runnable callback) {
        if (loaded) {
            main.post(callback);
        } else {
            configWaiters.add(callback);
        }
    }

    public void getAppConfig(Bundle out) {
        out.putAll(appConfig);
    }

    private void onLoaded(String text, Runnable callback) {
        ArrayList<String> signers = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.startsWith("//")) {
                break;
            }
            line = line.substring(2).trim();
            int sp = line.indexOf(' ');
            if (!line.startsWith("@") || sp < 0) {
                continue;
            }
            String key = line.substring(1, sp), value = line.substring(sp + 1).trim();
            if (key.equals("Signature")) {
                signers.add(value);
            } else {
                appConfig.putString(key, value);
            }
        }
        appConfig.putStringArrayList("Signature", signers);
        page.setText(appConfig.getString("AppTitle", ""));
        for (String act : new String[]{"systemJsLoaded", "mainJsRead", "mainJsLoaded", "appJsStart"}) {
            Bundle event = new Bundle();
            event.putString("act", act);
            fireAck(CATEGORY_JSC, TYPE_JS_CONTEXT_LIFECYCLE, event);
        }
        loaded = true;
        if (callback != null) {
            callback.run();
        }
        for (Runnable r : configWaiters) {
            r.run();
        }
        configWaiters.clear();
        Object bridge = interfaces.get("jJsvRuntimeBridge");
        if (bridge != null) {
            try {
                bridge.getClass().getMethod("notifyPageLoaded").invoke(bridge);
            } catch (Exception e) {
                Log.e(TAG, "notifyPageLoaded failed", e);
            }
        }
    }

    private void fireAck(int category, int type, Bundle event) {
        String prefix = category + "/" + type + "/";
        for (Map.Entry<String, Object[]> e : new HashMap<>(ackListeners).entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                try {
                    ((Method) e.getValue()[1]).invoke(e.getValue()[0], event);
                } catch (Exception ex) {
                    Log.e(TAG, "ack listener failed", ex);
                }
            }
        }
    }

    private static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "read " + url + " failed: " + e);
            return null;
        }
    }
}
