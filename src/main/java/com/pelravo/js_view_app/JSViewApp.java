/*
 * Holds the SDK's key-value settings and the host callbacks in one lazily created, process-wide
 * instance, which JSViewAppNotifier and MainPageProxy read. The settings map is created on the
 * first putValue, so reads before that see no keys. The typed getters fall back to false or 0 for
 * a missing or wrongly typed value. init hands a context to the shared params parser, so it should
 * run before any parsing; MainPageProxy.create calls it first.
 */
package com.pelravo.js_view_app;

import android.content.Context;

import com.pelravo.js_view_app.parser.JSViewMiniAppParamsParser;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.util.JSViewSDKInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * JSView 专用的配置项
 */
public class JSViewApp {
    private static JSViewApp instance;

    private Map<String, Object> values; //SDK 使用的配置项

    private JSViewAppObserver observer;
    private MiniAppHistoryHandler historyHandler;
    private MiniAppLifecycleCallback lifecycleCallback;
    private MiniAppObserver miniAppObserver;
    /**
     * Defaults to the same parser instance that init gives a context to.
     */
    private MiniAppParamsParser paramsParser = JSViewMiniAppParamsParser.INSTANCE;
    private Map<String, Object> sharedValues;
    private StartUpHook startUpHook;


    private JSViewApp() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized JSViewApp getInstance() {
        if (JSViewApp.instance == null) {
            JSViewApp.instance = new JSViewApp();
        }
        return JSViewApp.instance;
    }

    /**
     * A missing key gives false; a stored null or a non-Boolean value, such as the string "true",
     * throws inside the try and also gives false.
     */
    public boolean getBoolean(String key) {
        try {
            return hasValue(key) && ((Boolean) this.getValue(key)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Object getValue(String key) {
        return this.values == null ? null : this.values.get(key);
    }

    public Object getSharedValue(String key) {
        return this.sharedValues == null ? null : this.sharedValues.get(key);
    }

    /**
     * There is no hasValue check: a missing key yields null, its unboxing throws and is caught,
     * and the result is 0; a stored "5" string gives 0 the same way.
     */
    public int getInt(String key) {
        try {
            return ((Integer) this.getValue(key)).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public JSViewAppObserver getObserver() {
        return this.observer;
    }

    public MiniAppHistoryHandler getHistoryHandler() {
        return historyHandler;
    }

    public MiniAppLifecycleCallback getLifecycleCallback() {
        return this.lifecycleCallback;
    }

    public MiniAppObserver getMiniAppObserver() {
        return this.miniAppObserver;
    }

    public MiniAppParamsParser getParamsParser() {
        return this.paramsParser;
    }

    public StartUpHook getStartUpHook() {
        return startUpHook;
    }

    public boolean hasValue(String key) {
        return this.values != null && this.values.containsKey(key);
    }

    /**
     * The market code is loaded with the application context, while the parser gets the context
     * exactly as passed.
     */
    public void init(Context context) {
        JSViewSDKInfo.getInstance().loadMarketCode(context.getApplicationContext());
        JSViewMiniAppParamsParser.INSTANCE.setContext(context);
    }

    public void putValue(String key, Object value) {
        if (this.values == null) {
            this.values = new HashMap<>();
        }
        this.values.put(key, value);
    }
}
