/*
 * Loads and serves one core version: it holds the core's file locations, loads its dex through a
 * class loader, calls its preload entry points by reflection, and builds its view objects. Calls
 * to requestVersion run one at a time on the main thread, guarded by busy and requestQueue. Each
 * request starts SdkLoader.loadCore and then waits, through runWhenReady, to report the version,
 * and the wrapper's first ready or failed notice dispatches the next queued request. Work given to
 * runWhenReady before the core info arrives waits in pendingTasks until specifyCoreInfo or
 * fulfillCoreInfo runs it.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoreSlot {

    private static String TAG = "CoreSlot";

    /**
     * Version string this slot was created for, and its key in SlotManager.
     */
    private String version = null;
    /**
     * Stays null until specifyCoreInfo or fulfillCoreInfo runs; runWhenReady treats a non-null
     * value as ready.
     */
    private SdkLoader.CoreVersionInfo coreInfo = null;


    /**
     * The values rise in load order, so loadDex2 can test progress with >= (for example, state >=
     * LoadedDex means the dex step already happened).
     */
    @interface CoreState {
        int Unset = 0;
        int Ready = 1;
        int LoadedDex = 2;
        int Loaded = 3;
    }

    /**
     * Set when specifyCoreInfo gets a null md5; loadDex2 then uses the context's own class loader
     * instead of a DexClassLoader.
     */
    private boolean systemLoader = false;
    /**
     * Touched only from runWhenReady on the main looper and from runPendingTasks.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();
    private Handler handler = null;

    private Constructor<?> viewConstructor;
    /**
     * True when the core has the four-argument constructor that also takes the runtime exception
     * callback and its class.
     */
    private boolean hasExtraArgs = false;
    private int state = CoreState.Unset;

    private boolean loaded = false;
    /**
     * Passed to onVersionReady; loadDex2 sets it to 1 when the core cannot be loaded beside the
     * ant version already in use.
     */
    private int failCode = 0;

    /**
     * True from the moment requestCore starts a load until onTaskFinished runs; requests that
     * arrive meanwhile go into requestQueue in arrival order.
     */
    private boolean busy = false;
    private LinkedList<PendingRequest> requestQueue = new LinkedList<>();
    private SlotManager manager = null;

    private JsViewStaticSettingProxy staticSettings = null;


    private class PendingRequest {
        public PendingRequest(String coreVersion, String coreUpdateUrl, int flags, Bundle config, JsView.JsViewReadyCallback callback) {
            this.coreVersion = coreVersion;
            this.coreUpdateUrl = coreUpdateUrl;
            this.flags = flags;
            this.config = config;
            this.callback = callback;
        }

        String coreVersion;
        String coreUpdateUrl;
        int flags;
        Bundle config;
        JsView.JsViewReadyCallback callback;

        /**
         * Replays the saved request through requestVersion, so it again goes through the loaded
         * and busy checks.
         */
        public void dispatch() {
            Log.d(TAG, "doSchedule with core=" + this.coreVersion);
            requestVersion(coreVersion, coreUpdateUrl, flags, config, callback);
        }
    }

    public CoreSlot(String version, SlotManager manager, Handler handler) {
        Log.d(TAG, "new CoreSlot version=" + version);
        this.version = version;
        this.handler = handler;
        this.manager = manager;
    }


    /**
     * Posts rather than calls directly, so the next request starts after the current callback has
     * returned.
     */
    private void scheduleNext() {
        ProcessStorage.INSTANCE.runOnMain(() -> CoreSlot.this.onTaskFinished());
    }

    /**
     * Clears busy and starts at most one queued request; that request sets busy again if it begins
     * a load.
     */
    private void onTaskFinished() {
        if (!busy) {
            Log.e(TAG, "ASSERT: no task running?");
        }
        busy = false;
        if (!requestQueue.isEmpty()) {
            requestQueue.poll().dispatch();
        }
    }

    /**
     * Returns the number before the first underscore, or 0 for null, empty or non-numeric input;
     * for example "123_beta" gives 123, and "abc" logs an error and gives 0.
     */
    public static int parseVersion(String ver) {
        if (ver == null || ver.isEmpty()) {
            return 0;
        }

        try {
            if (ver.contains("_")) {
                ver = ver.substring(0, ver.indexOf("_"));
            }
            return Integer.parseInt(ver);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parseInt error of " + ver, e);
        }
        return 0;
    }

    /**
     * Guarantees that a request ends once: of notifyReady and notifyFailed, only the first to
     * arrive reaches the callback and schedules the next request.
     */
    public class ReadyCallbackWrapper {
        boolean done = false;
        Object lock = new Object();
        JsView.JsViewReadyCallback callback;
        CoreSlot owner;

        ReadyCallbackWrapper(CoreSlot owner, JsView.JsViewReadyCallback callback) {
            this.callback = callback;
            this.owner = owner;
        }

        public void notifyReady(String version) {
            synchronized (lock) {
                if (!done) {
                    done = true;
                    if (callback != null) {
                        // Reports the slot's state and failCode as they stand when this runs,
                        // which can be Ready or LoadedDex rather than Loaded.
                        callback.onVersionReady(version, owner.state, owner.failCode);
                    }
                    CoreSlot.this.scheduleNext();
                }
            }
        }

        public void notifyProgress(String version, int stepMax, int stepNow, int downTotal, int downNow, String info) {
            synchronized (lock) {
                // Progress that arrives after the request has ended is dropped.
                if (callback != null && !done) {
                    callback.onDownloadProgress(version, stepMax, stepNow, downTotal, downNow, info);
                }
            }
        }

        public void notifyFailed(String version, String reason) {
            synchronized (lock) {
                if (!done) {
                    done = true;
                    if (callback != null) {
                        callback.onVersionFailed(version, reason);
                    }
                    CoreSlot.this.scheduleNext();
                }
            }
        }
    }

    private ReadyCallbackWrapper createCallback(JsView.JsViewReadyCallback cb) {
        return new ReadyCallbackWrapper(this, cb);
    }

    private void notifyVersion(ReadyCallbackWrapper wrapper) {
        wrapper.notifyReady(this.version);
    }


    /**
     * Chooses the constructor form found in loadDex2, adds the new view to target filling its
     * size, and logs any failure, in which case target gets no view.
     */
    private void createCoreView(Context context, AttributeSet attrs,
                                JsView.JsViewOnRuntimeException runtimeException,
                                JsViewCoreProxy viewProxy,
                                Activity activity, JsView target) {
        try {

            FrameLayout v = null;
            if (hasExtraArgs) {
                v = (FrameLayout) viewConstructor.newInstance(context, attrs, runtimeException, JsView.JsViewOnRuntimeException.class);
            } else {
                v = (FrameLayout) viewConstructor.newInstance(context, attrs);
            }
            viewProxy.attachView(v, activity);
            target.addView(v, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            Log.e(TAG, "Failed to new instance com.solvetra.jsview.core.JsViewCore", e);
        }
    }

    /**
     * Returns the proxy at once; the real view is built and attached later, once runWhenReady
     * finds the core info set.
     */
    public JsViewCoreProxy createView(Context context, JsView target, AttributeSet attrs, Activity activity, JsView.JsViewOnRuntimeException runtimeException) {
        JsViewCoreProxy viewProxy = new JsViewCoreProxy(this, this.handler);
        runWhenReady(() -> {
            CoreSlot.this.createCoreView(context, attrs, runtimeException, viewProxy, activity, target);
        });
        return viewProxy;
    }


    public SdkLoader.CoreVersionInfo getCoreInfo() {
        return this.coreInfo;
    }

    public String getVersion() {
        return this.version;
    }

    public void setFailCode(int code) {
        this.failCode = code;
    }

    private void runWhenReadyOnMain(Runnable r) {
        runWhenReady(r);
    }


    public boolean isReady() {
        return this.state == CoreState.Loaded;
    }

    /**
     * Runs r on the main thread: from another thread it posts through handler and checks again
     * when the post runs. "Ready" here means coreInfo is set, which is earlier than isReady, which
     * needs state Loaded.
     */
    public void runWhenReady(Runnable r) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(() -> CoreSlot.this.runWhenReadyOnMain(r));
            return;
        }
        if (coreInfo != null) {
            r.run();
        } else {
            pendingTasks.add(r);
        }
    }


    public void applyTypeface(String name, Typeface typeface) {
        if (staticSettings != null) {
            staticSettings.addFont(name, typeface);
        }
    }

    /**
     * Gives null until loadDex2 has reached Loaded.
     */
    public String getReadyVersion() {
        if (!isReady()) {
            return null;
        }
        return this.version;
    }


    public int getVersionCode() {
        if (this.version == null || !isReady()) {
            return 0;
        }
        return parseVersion(this.version);
    }

    /**
     * Does nothing once the dex is loaded. A failure while building the loader or loading classes
     * goes to wrapper.notifyFailed, but the ant-version refusals only set failCode to 1 and
     * return, leaving the request to end through notifyVersion.
     */
    public void loadDex2(Context context, ClassLoader referenceLoader, String coreVersion, SlotManager manager, int flags, Bundle config, ReadyCallbackWrapper wrapper) {
        if (this.state >= CoreState.LoadedDex) {
            Log.d(TAG, "loadDex(): dex already loaded core=" + this.version);
            return;
        }

        this.state = CoreState.Ready;
        final String antVersion = this.manager.getAntVersion();
        ClassLoader cl = null;
        try {
            if (!systemLoader) {
                // A core loaded from files must ship a libant .so matching the ant version already
                // recorded by the manager; otherwise it cannot share this process.
                if (antVersion != null && !hasAntLib(coreInfo.coreUrl, antVersion)) {
                    Log.d(TAG, "need new process(ant mismatch) for core=" + this.version);
                    this.failCode = 1;
                    return;
                }
                // md5 holds the dex directory (fulfillCoreInfo fills it from dexDir), savePath is
                // the optimized-output directory, and coreUrl is the native library search path.
                cl = new DexClassLoader(coreInfo.md5 + "/jsviewcore.dex", coreInfo.savePath, coreInfo.coreUrl, referenceLoader);
            } else {
                cl = context.getClassLoader();
            }

        } catch (Exception e) {
            if (wrapper != null) {
                wrapper.notifyFailed(coreInfo.coreVersion, ErrorJson.buildErrorJson("loadDex-buildLoader", e));
            }
            return;
        }
        this.state = CoreState.LoadedDex;

        try {

            Class<?> promiseManager = cl.loadClass("com.solvetra.enhance.JavaInterfaces.JsPromiseManager");
            Method setPromiseClass = promiseManager.getDeclaredMethod("setPromiseClass", Class.class);
            // Hands the core this module's JsPromise class before any other core call.
            setPromiseClass.invoke(null, com.solvetra.jsview.JsPromise.class);

            Class<?> viewClass = cl.loadClass("com.solvetra.jsview.core.JsViewCore");
            try {
                // Probes for the newer constructor first; NoSuchMethodException falls back to the
                // two-argument form with hasExtraArgs left false.
                viewConstructor = viewClass.getConstructor(new Class<?>[]{Context.class, AttributeSet.class, Object.class, Class.class});
                hasExtraArgs = true;
            } catch (NoSuchMethodException e) {
                viewConstructor = viewClass.getConstructor(new Class<?>[]{Context.class, AttributeSet.class});
            }

            // config is read here without a null check, so callers pass a Bundle, possibly empty;
            // an empty one skips setGlobalConfig.
            if (!config.isEmpty()) {
                try {
                    Method setGlobalConfig = viewClass.getMethod("setGlobalConfig", Bundle.class);
                    setGlobalConfig.invoke(null, config);
                } catch (Exception e) {
                    Log.d(TAG, "Warning: No support setGlobalConfig");
                }
            }

            boolean hasSuchMethod_preloadWithAnt = false;
            try {
                Method m = manager.getRunOnViewReadyMethod();
                Method preloadCoreMethod = viewClass.getMethod("preloadWithAnt", Context.class, Method.class, Object.class, String.class, String.class, String.class, String.class, int.class, String.class);

                // Passes SlotManager.staticRunOnViewReady plus this slot as owner, so the core can
                // queue runnables on this slot through runWhenReady.
                Boolean preloadRet = (Boolean) preloadCoreMethod.invoke(null, context, m, this, coreVersion, coreInfo.localPath, coreInfo.coreUrl, coreInfo.extraInfo, flags, antVersion);
                if (!preloadRet.booleanValue()) {
                    failCode = 1;
                    return;
                }

                // The first core loaded in the process fixes the ant version for all later slots.
                if (antVersion == null) {
                    String antCprAtFinal = (String) viewClass.getMethod("getAntVersion").invoke(null);
                    this.manager.setAntVersion(antCprAtFinal);
                    Log.d(TAG, "Ant loaded success with version=" + antCprAtFinal);
                }

                try {
                    Method m2 = viewClass.getMethod("setSharedObjectMap", Map.class);
                    m2.invoke(null, ProcessStorage.INSTANCE.getStorageMap());
                    Log.d(TAG, "setSharedObjectMap success");
                } catch (NoSuchMethodException e) {
                    Log.d(TAG, "Warning: No support setSharedObjectMap");
                }
                hasSuchMethod_preloadWithAnt = true;
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "found old version core");
            }

            // Older cores have only preload: they may load only when no ant version is recorded,
            // and they schedule through staticNoTargetOnViewReady, which targets the default slot.
            if (!hasSuchMethod_preloadWithAnt) {
                if (antVersion != null) {
                    failCode = 1;
                    return;
                }
                Method m = manager.getNoTargetMethod();
                Method old_preloadCoreMethod = viewClass.getMethod("preload", Context.class, Method.class, String.class, String.class, String.class, String.class, int.class);

                old_preloadCoreMethod.invoke(null, context, m, coreVersion, coreInfo.localPath, coreInfo.coreUrl, coreInfo.extraInfo, flags);
                if (antVersion == null) {
                    // Records "x.x", which hasAntLib never matches, so later slots that load from
                    // files are refused with failCode 1.
                    this.manager.setAntVersion("x.x");
                }
            }

            Method oVersion = viewClass.getMethod("getCoreVersion");
            String currentVersion = (String) oVersion.invoke(null);

            // A different version reported by the core is only logged; loading still goes on to
            // Loaded.
            if (currentVersion != null && !currentVersion.equals(this.version)) {
                Log.e(TAG, "load core mismatch request=" + this.version + " loaded=" + currentVersion + " ++");
            }

            state = CoreState.Loaded;
            DataReporter.report(context, currentVersion, this.coreInfo.coreVersion);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewCore", e);
            if (wrapper != null) {
                wrapper.notifyFailed(coreInfo.coreVersion, ErrorJson.buildErrorJson("loadDex-loadClass", e));
            }
            return;
        }

        // Static settings are optional; without them staticSettings stays null and applyTypeface
        // does nothing.
        try {
            Class<?> staticSettingClass = cl.loadClass("com.solvetra.jsview.core.JsViewStaticSetting");
            staticSettings = new JsViewStaticSettingProxy();
            staticSettings.setStaticSettingClass(staticSettingClass);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load class com.solvetra.jsview.core.JsViewStaticSetting", e);
        }

        JsViewPlugin.initial(cl);
        JsViewDevToolsProxy.initialize(cl);
    }

    /**
     * Looks for a file named libant.<version>.so directly in path; for example "libant.2.1.so"
     * gives substring(7, length - 3) = "2.1", which is compared with antVersion.
     */
    private boolean hasAntLib(String path, String antVersion) {
        if (antVersion.equals("x.x")) {
            return false;
        }
        File dir = new File(path);
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                String name = f.getName();
                if (f.isFile() && name.startsWith("libant.") && name.endsWith(".so")) {
                    String sver = name.substring(7, name.length() - 3);
                    if (sver.equals(antVersion)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void requestVersion(String coreVersion, String coreUpdateUrl, int flags, Bundle config, JsView.JsViewReadyCallback callback) {
        ProcessStorage.INSTANCE.runOnMain(() -> requestCore(coreVersion, callback, coreUpdateUrl, flags, config));
    }

    /**
     * Answers at once if the slot is loaded, queues the request if another is in progress, and
     * otherwise starts a load and waits for the core info before reporting the version.
     */
    private void requestCore(String coreVersion, JsView.JsViewReadyCallback callback, String coreUpdateUrl, int flags, Bundle config) {

        if (loaded) {
            Log.d(TAG, "core version " + coreVersion + " is already loaded");
            if (callback != null) {
                callback.onVersionReady(this.version, state, failCode);
            }
            return;
        } else if (busy) {
            requestQueue.addLast(new PendingRequest(coreVersion, coreUpdateUrl, flags, config, callback));
            Log.d(TAG, "pending new request of " + coreVersion);
            return;
        }

        busy = true;
        ReadyCallbackWrapper wrapper = createCallback(callback);
        ProcessStorage.INSTANCE.getSdkLoader().loadCore(this, coreVersion, coreUpdateUrl, manager, flags, config, wrapper);
        // Registered after loadCore so it runs once core info is set; if loadCore already set it
        // on the main thread, this reports at once.
        this.runWhenReady(() -> CoreSlot.this.notifyVersion(wrapper));
    }

    public void specifyCoreInfo(String version, String md5, String savePath, String v8Path, String sysJsPath, String libantPath) {
        // Locks on the shared class object, so the first call wins across threads and later calls
        // only log an error.
        synchronized (SdkLoader.CoreVersionInfo.class) {
            if (this.coreInfo == null) {
                this.coreInfo = new SdkLoader.CoreVersionInfo();
                this.coreInfo.coreVersion = version;
                this.coreInfo.md5 = md5;
                this.coreInfo.savePath = savePath;
                this.coreInfo.coreUrl = v8Path;
                // v8Path becomes coreUrl (the dex native library path and ant lookup directory),
                // sysJsPath becomes localPath, and libantPath becomes extraInfo.
                this.coreInfo.localPath = sysJsPath;
                this.coreInfo.extraInfo = libantPath;
                if (md5 == null) {
                    this.systemLoader = true;
                }
                this.state = CoreState.Ready;
                Log.d(TAG, "specify v=" + version + " forge_lib=" + v8Path + " v8_lib=" + sysJsPath + " sysjs=" + libantPath);
                // Pending tasks run later on handler, not inside the lock.
                this.handler.post(this::runPendingTasks);
            } else {
                Log.e(TAG, "ERROR: specify failed, core info is already set.");
            }
        }
    }

    /**
     * Unlike specifyCoreInfo, this never sets systemLoader and runs pending tasks directly on the
     * calling thread; a second call is ignored.
     */
    public void fulfillCoreInfo(CoreStorage.CoreInfo inf) {
        if (this.coreInfo == null) {
            Log.d(TAG, "CoreSlot fulfillCoreInfo version=" + version);
            this.coreInfo = new SdkLoader.CoreVersionInfo();
            this.coreInfo.coreVersion = inf.version;
            this.coreInfo.localPath = inf.v8Dir;
            this.coreInfo.coreUrl = inf.forgeDir;
            this.coreInfo.md5 = inf.dexDir;
            this.coreInfo.savePath = inf.odexDir;
            this.coreInfo.extraInfo = inf.jsDir;

            this.state = CoreState.Ready;
            runPendingTasks();
        } else {
            Log.d(TAG, "fulfillCoreInfo already processed");
        }
    }

    /** Runs the tasks that runWhenReady queued, in the order they were added. */
    private void runPendingTasks() {
        for (int i = 0; i < pendingTasks.size(); i++) {
            pendingTasks.get(i).run();
        }
        // Clearing after the loop means each queued task runs exactly once.
        pendingTasks.clear();
    }
}
