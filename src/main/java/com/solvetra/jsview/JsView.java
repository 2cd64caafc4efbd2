/*
 * A FrameLayout that hosts a script-driven view rendered by a loaded core. The static requestSdk
 * family prepares process storage, runs queued tasks and asks a CoreSlot to load a core version;
 * each JsView then gets its JsViewCoreProxy from the slot for its version and forwards most calls
 * to it, so requestSdk must come before construction. Static configuration methods write to the
 * process-wide global config or the downloader. Each instance keeps the app and engine URLs it
 * last set, pushes network status to the core at construction and on connectivity changes while
 * attached, and is registered with authority storage between attach and detach.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvetra.jsview.common_tools.NetConnectionHelper;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.List;

public class JsView extends FrameLayout {
    private static final String TAG = "JsView";
    /**
     * Revision stored by configEngineVersion and passed on by the deprecated constructor and
     * requestSdk overloads; while it is null those paths fall back to a default core.
     */
    private static String sRequestedCoreRevisionWithBranch;
    public static final String JSVIEW_CODEREVISION = "1890";

    public static final int HOST_DNS_TYPE_REPAIR_DOMAIN = 1;
    public static final int HOST_DNS_TYPE_PROXY_DOMAIN = 2;


    /**
     * App entry URL last given to loadUrl, loadUrl2, warmUp or warmLoad; warmLoad checks whether
     * it is empty to decide whether a new URL replaces it or contributes only its hash part.
     */
    private String mAppUrl = "";
    /**
     * Engine script URL, changed only by loadUrl2 with a non-empty entry script and by warmUp with
     * a non-empty jsSdk.
     */
    private String mEngineUrl = "";
    private JsViewCoreProxy mJsViewCoreProxy = null;
    /**
     * Connectivity listener held only while attached, so detach can remove the same instance it
     * added.
     */
    private Runnable mNetChangeCallback = null;
    private CoreSlot mCoreSlot = null;

    @Deprecated
    public JsView(Context context, JsViewOnRuntimeException exception) {
        this(context, sRequestedCoreRevisionWithBranch, exception);  // 老API，无协议版本号
    }

    public JsView(Context context, String coreRevision, JsViewOnRuntimeException exception) {
        this(context, coreRevision, null, exception);
    }

    public JsView(Context context, String coreRevision, AttributeSet attrs, JsViewOnRuntimeException exception) {
       this(context, coreRevision, attrs, null, exception);
    }

    /**
     * Uses the explicit activity first, otherwise the context when it is an Activity, then asks
     * the slot for this core version to create the proxy; with no slot for that version it throws,
     * so requestSdk must have created the slot.
     */
    private JsView(Context context, String coreVersion, AttributeSet attrs, Activity activity, JsViewOnRuntimeException exception) {
        super(context, attrs);
        // Descendants take focus first, yet the layout itself stays focusable so focusView can
        // fall back to requestFocus before the core is ready.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setClickable(true);

        Activity act;
        if (activity != null) {
            act = activity;
        } else {
            act = context instanceof Activity ? (Activity) context : null;
        }

        if (coreVersion == null) {
            // With no version given, the default slot's ready version is used.
            coreVersion = ProcessStorage.INSTANCE.getCoreBridge().getDefaultSlot().getReadyVersion();
            Log.d("JsView", "found coreVersion not set, use first managed core=" + coreVersion);
        }
        mCoreSlot = ProcessStorage.INSTANCE.getCoreBridge().getSlot(coreVersion);

        if (mCoreSlot != null) {
            mJsViewCoreProxy = mCoreSlot.createView(context, this, attrs, act, exception);
        } else {
            throw new RuntimeException("Need request SDK before new JsView() of core=" + coreVersion);
        }
        // Every view exposes a DeviceInfoBridge to scripts under the name jDeviceInfo before any
        // URL is loaded.
        mJsViewCoreProxy.addJavascriptInterface(new DeviceInfoBridge(context), "jDeviceInfo");

        // Sends the current network state at once, so scripts have it before the first
        // connectivity change arrives.
        updateNetStatus();
    }


    /**
     * Callback base with empty default methods, so callers override only the notifications they
     * need.
     */
    public static class JsViewReadyCallback {
        public static final int CORE_NO_READY = 0;
        public static final int CORE_SYNCED = 1;
        public static final int CORE_DEX_LOADED = 2;
        public static final int CORE_SO_LOADED = 3;

        public static final int SUGGEST_NOTHING = 0;
        public static final int SUGGEST_NEW_PROCESS = 1;

        public void onVersionReady(String ver, int stage, int suggest) {}
        public void onVersionFailed(String ver, String error) {}
        public void onDownloadProgress(String ver, int stepMax, int stepNow, int downTotal, int downNow, String info) {}
    }

    public static class AppConfig {
        public static final String APP_TITLE = "AppTitle";
        public static final String APP_NAME = "AppName";
        public static final String APP_VERSION = "AppVersion";
        public static final String SIGNATURE = "Signature";
        public static final String SIGNATURE_MD5 = "SignatureMd5";
    }

    public static final int INVALID_CORE_REVISION = -1;

    @Deprecated
    public static boolean configEngineVersion(String coreRevision, String id) {
        try {
            String revisionNumber = coreRevision;
            if (coreRevision.contains("_")) {
                revisionNumber = coreRevision.substring(0, coreRevision.indexOf("_"));
            }
            if (Integer.parseInt(revisionNumber) > 0) {
                sRequestedCoreRevisionWithBranch = coreRevision;
                Log.d("JsView", "Request core revision change to " + sRequestedCoreRevisionWithBranch);
            }
        } catch (Exception e) {
            Log.e("JsView", "invalid core revision:" + coreRevision);
        }
        return true;
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, String legacyParam, int hostDns) {
        requestSdk(context, hostDns);
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, int hostDns) {
        requestSdk(context, hostDns, null);
    }

    @Deprecated
    public static synchronized void requestSdk(Context context, int hostDns, JsViewReadyCallback readyCallback) {
        requestSdk(context, sRequestedCoreRevisionWithBranch, hostDns, readyCallback);
    }

    /**
     * Initializes process storage, drains queued tasks, then resolves which version to load and
     * hands it to a slot together with the core-update URL and built global config.
     */
    public static synchronized void requestSdk(Context context, String coreVersion, int hostDns, JsViewReadyCallback readyCallback) {
        ProcessStorage.INSTANCE.init(context);
        ProcessStorage.INSTANCE.initAuthorityStorage();

        // Tasks queued by specificJsViewCoreInfo run here in insertion order, so the slots they
        // create exist before the slot lookup below.
        LinkedList<Runnable> runners = ProcessStorage.INSTANCE.getPendingTasks();
        while (runners.isEmpty() != true) {
            Runnable cur = runners.poll();
            cur.run();  // 执行前面积压的任务
        }

        SlotManager registry = ProcessStorage.INSTANCE.getCoreBridge();

        CoreSlot defaultSlot = null;
        // With no version given, a default slot wins and supplies its version; otherwise the
        // downloader's embedded version is used, and if there is none onVersionFailed is called
        // with a null version and nothing is loaded.
        if (coreVersion == null) {
            defaultSlot = registry.getDefaultSlot();
            if (defaultSlot == null) {
                coreVersion = ProcessStorage.INSTANCE.getSdkLoader().getDownloader().getEmbeddedVersion();
                if (coreVersion == null) {
                    Log.e("JsView", "no default core");
                    if (readyCallback != null) {
                        readyCallback.onVersionFailed(coreVersion,  "No SetVersion & No DefaultCore");
                    }
                    return;
                } else {
                    Log.d("JsView", "use default embedded core");
                }
            } else {
                coreVersion = defaultSlot.getVersion();
                Log.d("JsView", "use default debug core");
            }
        }

        // defaultSlot is still null here only when the version was given or came from the embedded
        // core; an existing slot for it is reused, otherwise one is created, and a failed creation
        // is reported through onVersionFailed.
        if (defaultSlot == null) {
            if (registry.hasSlot(coreVersion) == false) {
                defaultSlot = registry.createSlot(coreVersion);
                if (defaultSlot == null) {
                    if (readyCallback != null) {
                        readyCallback.onVersionFailed(coreVersion,  "core slot created failed");
                    }
                    return;
                }
            } else {
                defaultSlot = registry.getSlot(coreVersion);
            }
        }

        Log.d("JsView", "Start to load core " + coreVersion);
        defaultSlot.requestVersion(coreVersion, ProcessStorage.INSTANCE.getCoreUpdateUrl(),
            hostDns, ProcessStorage.INSTANCE.getGlobalConfig().build(), readyCallback);
    }

    @Deprecated
    public static synchronized void setChannel(String id) { }  // old deprecated

    public static synchronized void setExternalClassLoader(ClassLoader aLoader) {
        ProcessStorage.INSTANCE.getSdkLoader().setClassLoader(aLoader);
    }

    @Deprecated
    public static void disableBiLog() {}

    public static void changeAuthorityServer(String serverUrl) {
        ProcessStorage.INSTANCE.getGlobalConfig().setAuthToken(serverUrl);
    }

    public static void changeLogServer(String serverUrl) {
        ProcessStorage.INSTANCE.getGlobalConfig().setLogConfig(serverUrl);
    }

    /**
     * Sets the core-update server URL that later version requests use, so it must be called before
     * requestSdk.
     */
    public static void changeCoreUpdateUrl(String coreUpdateUrl) {
        // A non-null context means process storage was already initialized, which requestSdk does
        // first, so the warning marks a call that may come too late; the URL is stored either way.
        if (ProcessStorage.INSTANCE.getContext() != null) {
            Log.w("JsView", "Warning:(CoreUpdate) make sure call before requestSdk()");
        }
       ProcessStorage.INSTANCE.setCoreUpdateUrl(coreUpdateUrl);
    }

    public static void setV8InitialHeapSize(int MB) {
        ProcessStorage.INSTANCE.getGlobalConfig().setV8InitialHeapSize(MB);
    }

    public static void setV8MaxHeapSize(int MB) {
        ProcessStorage.INSTANCE.getGlobalConfig().setV8MaxHeapSize(MB);
    }

    public static void addCoreDownloadHostDns(Context context, String host, String hostIp) {
        Log.e("JsView", "ERROR: Deprecated API addCoreDownloadHostDns");
    }

    /**
     * Initializes process storage first so the DNS entry can be stored even before requestSdk has
     * run.
     */
    public static void setCoreDownloadHostDns(Context context, String host, int dnsType, String[] urlAry) {
        ProcessStorage.INSTANCE.init(context);
        ProcessStorage.INSTANCE.getSdkLoader().getDownloader()
                .putHostDns(host, dnsType, urlAry);
    }

    public static void clearDebugFlags() {
        ProcessStorage.INSTANCE.getSdkLoader().getDownloader()
                .clearDebugFlags();
    }

    public static void addDebugFlag(String flagName, String value) {
        ProcessStorage.INSTANCE.getSdkLoader().getDownloader()
                .putDebugFlag(flagName, value);
    }

    /**
     * Returns null with an error log until process storage has a context; afterwards it reports
     * the downloader's embedded core version, not the default slot's version.
     */
    public static String getDefaultRevision() {
        synchronized (JsView.class) {
            if (ProcessStorage.INSTANCE.getContext() == null) {
                Log.e("JsView", "Error: must call after requestSdk");
                return null;
            }
            return ProcessStorage.INSTANCE.getSdkLoader().getDownloader().getEmbeddedVersion();
        }
    }

    public static Class<?> getInternalClass(String whichClass) {
        // Only the key "IC" is recognized; any other name returns null.
        if (whichClass.equals("IC")) {
            return InternalClasses.class;
        }
        return null;
    }

    @Deprecated
    public static synchronized List<String> listValidRevisions(Context context) {
        if (context != null) {
            return CoreStorage.listCoreVersions(context);
        }
        return null;
    }

    public static synchronized boolean isRevisionReady(String coreRevision) {
        Context ctx = ProcessStorage.INSTANCE.getContext();
        if (ctx != null) {
            return CoreStorage.isCoreAvailable(ctx, coreRevision);
        } else {
            Log.e("JsView", "Error: must call after requestSdk");
            return false;
        }
    }

    /**
     * Compares the version exactly against the stored core versions; a null version or a null
     * listing gives false.
     */
    public static synchronized boolean isVersionDownloaded(Context context, String version) {
        boolean ret = false;
        if (version != null) {
            ProcessStorage.INSTANCE.init(context);
            List<String> existVersions = CoreStorage.listCoreVersions(context);
            if (existVersions != null) {
                for(String ver : existVersions) {
                    if (version.equals(ver)) {
                        ret = true;
                        break;
                    }
                }
            }
        } else {
            Log.e("JsView", "IsVersionDownloaded() got null");
        }
        return ret;
    }

    /**
     * True only when a slot for the version exists and reports ready, so a version that is stored
     * but has no slot gives false.
     */
    public static synchronized boolean isVersionLoaded(Context context, String version) {
        boolean ret = false;
        if (version != null) {
            ProcessStorage.INSTANCE.init(context);
            CoreSlot slot = ProcessStorage.INSTANCE.getCoreBridge().getSlot(version);
            if (slot != null) {
                ret = slot.isReady();
            }
        } else {
            Log.e("JsView", "IsVersionLoaded() got null");
        }
        return ret;
    }

    /**
     * Starts a download through the SDK loader with the current core-update URL; no slot is
     * created here.
     */
    public static synchronized void preDownloadSdk(Context context, String coreVersions, final JsViewReadyCallback callback) {
        ProcessStorage.INSTANCE.init(context);
        ProcessStorage.INSTANCE.getSdkLoader().downloadVersion(coreVersions,
                ProcessStorage.INSTANCE.getCoreUpdateUrl(), callback);
    }

    public static void disableCookies() {
        ProcessStorage.INSTANCE.getGlobalConfig().disableCookie();
    }

    public static void setLocalAuthorityData(String localAuthorityData) {
       ProcessStorage.INSTANCE.setLocalAuthorityData(localAuthorityData);
    }

    /**
     * Null while no authority storage exists.
     */
    public static String getPackageAuthExtraInfo() {
        AuthorityManager authorityManager = ProcessStorage.INSTANCE.getAuthorityStorage();
        if (authorityManager != null) {
            return authorityManager.getLocalInfo();
        }
        return null;
    }

    public static void configDiskCacheMaxSize(long maxCacheBytes) {
        ProcessStorage.INSTANCE.getGlobalConfig().setLruCacheSize(maxCacheBytes);
    }

    public static void appendNetTraceHeader(String headKey, String headVal) {
        ProcessStorage.INSTANCE.getGlobalConfig().appendNetTraceHeader(headKey, headVal);
    }


    /**
     * Only queues the registration; it takes effect when the next requestSdk drains the queue, so
     * it has to be called before requestSdk.
     */
    public static void specificJsViewCoreInfo(final String ver, final String dexFile, final String soFile,
                                               final String resFile, final String ctltFile, final String uiltFile) {
        ProcessStorage.INSTANCE.getPendingTasks().addLast(() -> applyCoreVersion(ver, dexFile, soFile, resFile, ctltFile, uiltFile));
    }

    /**
     * A version that already has a slot is left as it is, so the first file set given for a
     * version is the one kept.
     */
    private static void applyCoreVersion(final String ver, final String dexFile, final String soFile,
                                         final String resFile, final String ctltFile, final String uiltFile) {
        SlotManager registry = ProcessStorage.INSTANCE.getCoreBridge();
        if (registry.hasSlot(ver) == false) {
            CoreSlot slot = registry.createSlot(ver);
            slot.specifyCoreInfo(ver, dexFile, soFile, resFile, ctltFile, uiltFile);
        } else {
           Log.d("JsView", "already set this version=" + ver);
        }
    }

    @Deprecated
    public static void manualSetJsViewCoreInfo(Context context, long sdkVersion, int sdkVerCode,String sdkDex, String sdkSo, String sdkAsset) {
        throw new RuntimeException("Error: manualSetJsViewCoreInfo is deprecated, use specificJsViewCoreInfo() instead");
    }

    public void loadUrl2(String entryJsCodeOrUrl, String appEntryUrl) {
        loadUrl2(entryJsCodeOrUrl, appEntryUrl, null);
    }

    /**
     * With a non-empty engine script, that script is loaded and the app URL is handed to the core
     * separately; otherwise the app URL is loaded directly and mEngineUrl keeps its previous
     * value. mAppUrl is recorded in both cases, even when null.
     */
    public void loadUrl2(String entryJsCodeOrUrl, String appEntryUrl, Runnable doneCallback) {
        mAppUrl = appEntryUrl;
        if ((entryJsCodeOrUrl != null) && (entryJsCodeOrUrl.isEmpty() == false)) {
            mEngineUrl = entryJsCodeOrUrl;

            mJsViewCoreProxy.setAppUrl(appEntryUrl);

            mJsViewCoreProxy.loadUrl(entryJsCodeOrUrl, doneCallback);
        } else {
            mJsViewCoreProxy.loadUrl(appEntryUrl, doneCallback);
        }
    }

    public void confirmRegisterApi() {
        mJsViewCoreProxy.confirmRegisterApi();
    }

    public void loadBasicJs() {
        mJsViewCoreProxy.loadBasicJs();
    }

    public void addJavascriptInterface(Object object, String name) {
        mJsViewCoreProxy.addJavascriptInterface(object, name);
    }

    public void addDynamicJavascriptInterface(Object object, String name) {
        mJsViewCoreProxy.addDynamicJavascriptInterface(object, name);
    }

    public void evaluateJavascript(final String expr) {
        mJsViewCoreProxy.evaluateJavascript(expr);
    }

    public void loadUrl(String urlOrJavascript) {
        loadUrl(urlOrJavascript, null);
    }

    public void loadUrl(String entryJavascript, Runnable doneCallback) {
        // Here the loaded script itself is recorded as the app URL, unlike loadUrl2.
        mAppUrl = entryJavascript;
        mJsViewCoreProxy.loadUrl(entryJavascript, doneCallback);
    }

    public void reload() {
        mJsViewCoreProxy.reload();
    }

    public void prepareAppConfig(Runnable cb) {
        mJsViewCoreProxy.prepareAppConfig(cb);
    }

    public void getAppConfig(Bundle bundle) {
        mJsViewCoreProxy.getAppConfig(bundle);
    }

    /**
     * Null or empty arguments keep the previous URLs, so the warm-up can reuse an engine URL set
     * earlier; only a non-empty page URL is passed to the core as the app URL.
     */
    public void warmUp(String jsSdk, String indexHtml) {
        if ((jsSdk != null) && (jsSdk.isEmpty() == false)) mEngineUrl = jsSdk;
        if ((indexHtml != null) && (indexHtml.isEmpty() == false)) {
            mAppUrl = indexHtml;
            mJsViewCoreProxy.setAppUrl(indexHtml);
        } else {
            Log.d("JsView", "Warm up engine js only");
        }
        mJsViewCoreProxy.warmUp(mEngineUrl);
    }

    /**
     * If an app URL is already set, only the fragment from the first '#' is passed on, e.g.
     * "a/index.html#/home" gives "#/home", while no '#' or a '#' at position 0 passes null; with
     * no app URL the whole URL becomes the app URL and the core warm-loads with null.
     */
    public void warmLoad(final String url) {
        String urlHash = null;
        if ((url != null) && (url.isEmpty() == false)) {
            if ((mAppUrl != null) && (mAppUrl.isEmpty() == false)) {
                Log.d("JsView", "AppUrl already set in warmUp, only use hash part");
                int hashPos = url.indexOf("#");
                if (hashPos > 0) {
                    urlHash = url.substring(hashPos);
                }
            } else {
                mAppUrl = url;
                mJsViewCoreProxy.setAppUrl(url);
            }
        }

        mJsViewCoreProxy.warmLoad(urlHash);
    }

    public void warmLoad() {
        // mAppUrl starts as an empty string, so this check stops only an explicit null, e.g. after
        // loadUrl2 was given a null app URL.
        if (mAppUrl == null) {
            Log.e("JsView", "Error: need App url"); // 无AppUrl下不能粗暴地loadUrl
            return;
        }
        mJsViewCoreProxy.warmLoad(null);
    }

    /**
     * The listener registers itself while it is constructed; callers keep it and call recycle to
     * unregister.
     */
    public AckEventListener listenerToAckEvent(int evtNsCode, int evtCode, String eventHandler, AckEventListener.AckEventCallback callback) {
        return new AckEventListener(mJsViewCoreProxy, evtNsCode, evtCode, eventHandler, callback);
    }

    public void enableAntiAliasing(boolean enabled) {
        mJsViewCoreProxy.enableAntiAliasing(enabled);
    }
    public void enableFpsDisplay(boolean enabled) {
        mJsViewCoreProxy.enableFpsDisplay(enabled);
    }

    public void setCanvasViewMode(final String viewId) {
        mJsViewCoreProxy.setCanvasViewMode(viewId);
    }

    private void updateNetStatus() {
        Bundle netInfo = new Bundle();
        netInfo.putString("NetType", NetConnectionHelper.getNetworkType());
        netInfo.putBoolean("Connected", NetConnectionHelper.isNetworkConnected());
        mJsViewCoreProxy.updateNetStatus(netInfo);
    }

    /**
     * Before the core is ready, focus goes to this layout instead of the core's view.
     */
    public void focusView() {
        if (mJsViewCoreProxy.isCoreReady() == true) {
            mJsViewCoreProxy.focusView();
        } else {
            requestFocus();
        }
    }

    public interface JsViewOnRuntimeException {
        void onCoreFatalException(Bundle bundle);
        void onJsException(Bundle bundle);
    }

    public interface ScreenShotCallback {
        void onScreenShotDone(int width, int height, IntBuffer pixels);
    }

    @Deprecated
    public interface JsViewOnJsException {
        void onException(Bundle bundle);
    }

    public interface RemoteAppConfigCallback {
        void onResult(Bundle bundle);
    }

    public void loadAppConfigFromUrl(String url, RemoteAppConfigCallback callback) {
        mJsViewCoreProxy.loadAppConfigFromUrl(url, callback);
    }

    public int getCoreVersionInt() {
        return mCoreSlot.getVersionCode();
    }

    public void testProxyException() {
        mJsViewCoreProxy.testProxyException();
    }

    public void closeView() {
        mJsViewCoreProxy.closeView();
    }

    public void toggleViewVisible(int who) {
        mJsViewCoreProxy.toggleViewVisible(who);
    }

    /**
     * Deferred until the core slot is ready, so fonts can be added right after construction.
     */
    public void addFont(String path, Typeface typeface) {
        Runnable runCb = () -> JsView.this.addFontToCore(path, typeface);
        this.runOnCoreSynced(runCb);
    }

    private void addFontToCore(String path, Typeface typeface) {
        mCoreSlot.applyTypeface(path, typeface);
    }

    public void emitEvent(String name, EventPack pack) {
        mJsViewCoreProxy.emitEvent(name, pack);
    }

    public void setUiFixedSize(int width, int height) {
        mJsViewCoreProxy.setUiFixedSize(width, height);
    }

    /**
     * The parameter must be a query string starting with '?', such as "?mode=1"; anything else is
     * logged and dropped.
     */
    public void setUrlParameter(String param) {
        if (!param.startsWith("?")) {
            Log.e("JsView", "setUrlParameter() parameter should start with '?'");
            return;
        }
        mJsViewCoreProxy.setUrlParameter(param);
    }

    long getV8ContextHandle() {
        return mJsViewCoreProxy.getV8ContextHandle();
    }

    public void changeKeyEventSyncAction(boolean enableSync) {
        mJsViewCoreProxy.changeKeyEventSyncAction(enableSync);
    }

    /**
     * Keys go to the core only once the proxy exists and the core is ready; until then the normal
     * FrameLayout dispatch handles them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((mJsViewCoreProxy != null) && mJsViewCoreProxy.isCoreReady()) {
            return mJsViewCoreProxy.dispatchKey(event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Deprecated
    public void setJsExceptionListener(final JsViewOnJsException callback) {
        mJsViewCoreProxy.setJsExceptionListener(callback, JsViewOnJsException.class);
    }

    private void onNetChanged() {
        updateNetStatus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new callback is made on each attach and removed on detach, so repeated attach and
        // detach cycles do not pile up listeners.
        mNetChangeCallback = () -> {
            JsView.this.onNetChanged();
        };
        NetConnectionHelper.addStatusCallback(mNetChangeCallback);

        // Paired with cancelForView in onDetachedFromWindow, so the view is known to authority
        // storage only while attached.
        ProcessStorage.INSTANCE.getAuthorityStorage().registerView(this, mJsViewCoreProxy);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NetConnectionHelper.removeStatusCallback(mNetChangeCallback);
        mNetChangeCallback = null;

        ProcessStorage.INSTANCE.getAuthorityStorage().cancelForView(this);
    }

    public void screenShot(ScreenShotCallback callback) {
        mJsViewCoreProxy.screenShot(callback);
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getEngineUrl() {
        return mEngineUrl;
    }

    public void fulfillUrl(String rawUrl, Runnable callback) {
        mJsViewCoreProxy.fulfillUrl(rawUrl, callback);
    }

    /**
     * Hands the task to the slot, which runs it once the slot reports ready; addFont relies on
     * this to wait for the core.
     */
    public void runOnCoreSynced(Runnable outcomeTask) {
        mCoreSlot.runWhenReady(outcomeTask);
    }


}
