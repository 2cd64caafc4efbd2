package com.pelravo.js_view_app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.solvetra.jsview.JsView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 核心管理
 * Starts the JSView core a mini app asks for through JsView.requestSdk and tells the listeners how
 * the load goes. A core whose classes ship inside the app is taken from the app's class loader;
 * any other version is fetched by the SDK's loader.
 */
public class JSViewCoreManager {
    private static final String TAG = "JSViewCoreManager";
    private static final String CORE_CLASS = "com.solvetra.jsview.core.JsViewCore";
    /**
     * The core an app without COREVERSION runs on: the newest revision this host code checks for.
     */
    public static final String DEFAULT_CORE_VERSION = "811186";

    public interface CoreLoadingStateListener {
        void onCoreStartLoad(String version);

        /**
         * @param coreState JsView.JsViewReadyCallback.CORE_* (3: loaded)
         * @param subState  JsView.JsViewReadyCallback.SUGGEST_* (1: needs a new process)
         */
        void onCoreReady(String version, int coreState, int subState);

        void onCoreFail(String version, String reason);

        void onProgress(String version, int state, int receivedBytes, int totalBytes, int progress, String msg);
    }

    private static JSViewCoreManager instance;

    private final List<CoreLoadingStateListener> globalListeners = new ArrayList<>();
    private final List<DefaultCoreLoadProgress> loadingListeners = new ArrayList<>();
    private final Set<String> loading = new HashSet<>();
    private String currentVersion;
    private boolean versionSwitched;

    private JSViewCoreManager() {
    }

    public static synchronized JSViewCoreManager getInstance() {
        if (instance == null) {
            instance = new JSViewCoreManager();
        }
        return instance;
    }

    /**
     * @return the number a version (or a range such as "811086-811200") starts with, 0 when none
     */
    public static int parseVersionCode(String version) {
        if (version == null) {
            return 0;
        }
        int i = 0;
        while (i < version.length() && Character.isDigit(version.charAt(i))) {
            i++;
        }
        try {
            return i == 0 ? 0 : Integer.parseInt(version.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public boolean hasVersionSwitched() {
        return versionSwitched;
    }

    public void setDebugPort(int port) {
        JsView.addDebugFlag("DEVPORT", String.valueOf(port));
    }

    public void addLoadingListener(DefaultCoreLoadProgress listener) {
        loadingListeners.add(listener);
    }

    public void removeLoadingListener(DefaultCoreLoadProgress listener) {
        loadingListeners.remove(listener);
    }

    public void addGlobalListener(CoreLoadingStateListener listener) {
        globalListeners.add(listener);
    }

    public void removeGlobalListener(CoreLoadingStateListener listener) {
        globalListeners.remove(listener);
    }

    public boolean isVersionLoaded(Context context, String version) {
        return JsView.isVersionLoaded(context, version);
    }

    public boolean isVersionLoading(String version) {
        return loading.contains(version);
    }

    /**
     * Loads the core and makes it the current one; the load's progress shows.
     */
    public void loadCore(Application app, String version) {
        load(app, version, true);
    }

    /**
     * Loads the core without showing its progress (a warm-up).
     */
    public void loadCoreSilently(Application app, String version) {
        load(app, version, false);
    }

    private List<CoreLoadingStateListener> listeners(boolean withProgress) {
        List<CoreLoadingStateListener> all = new ArrayList<>(globalListeners);
        if (withProgress) {
            all.addAll(loadingListeners);
        }
        return all;
    }

    private void load(Application app, String version, boolean current) {
        loading.add(version);
        if (current) {
            if (currentVersion != null && !currentVersion.equals(version)) {
                versionSwitched = true;
            }
            currentVersion = version;
        }
        for (CoreLoadingStateListener l : listeners(current)) {
            l.onCoreStartLoad(version);
        }
        if (hasBuiltInCore(app)) {
            JsView.specificJsViewCoreInfo(version, null, null, null, null, null);
        }
        JsView.requestSdk(app, version, 0, new JsView.JsViewReadyCallback() {
            @Override
            public void onVersionReady(String ver, int stage, int suggest) {
                Log.d(TAG, "core ready:" + ver + " stage=" + stage + " suggest=" + suggest);
                loading.remove(version);
                for (CoreLoadingStateListener l : listeners(current)) {
                    l.onCoreReady(version, stage, suggest);
                }
            }

            @Override
            public void onVersionFailed(String ver, String error) {
                Log.e(TAG, "core failed:" + ver + " " + error);
                loading.remove(version);
                for (CoreLoadingStateListener l : listeners(current)) {
                    l.onCoreFail(version, error);
                }
            }

            @Override
            public void onDownloadProgress(String ver, int stepMax, int stepNow, int downTotal, int downNow, String info) {
                for (CoreLoadingStateListener l : listeners(current)) {
                    l.onProgress(version, stepNow, downNow, downTotal, downTotal > 0 ? (int) (100L * downNow / downTotal) : 0, info);
                }
            }
        });
    }

    private static boolean hasBuiltInCore(Context context) {
        try {
            context.getClassLoader().loadClass(CORE_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
