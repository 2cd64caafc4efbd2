/*
 * Resolves a requested core revision to a set of on-disk directories and reports them through
 * SyncListener callbacks, serving one queued request at a time. dispatchNextTask takes the head of
 * the queue. It then tries a debug archive under /data/local/tmp, a local core that is already
 * prepared or a matching embedded SDK, and binds the loader service found by intent action. When
 * nothing local fits, onBound asks that service for the revision and applyRemoteBundle lays out
 * the returned libraries. After a revision is in use, a chain of delayed checks keyed by a
 * sequence number reports core use times to the service, removes long-idle local cores and unbinds
 * once the service is idle. init must run before the instance methods, because they use the
 * context, handler and embedded proxy it sets.
 */
package com.solvetra.jsview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;
import com.solvetra.jsview.common_tools.SystemInfo;
import com.solvetra.jsview.common_tools.TimeOfWorld;
import com.solvetra.jsview.common_tools.ZipUtils;
import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsView Core.so 存储
 */
public class CoreStorage {
    private static final String LOG_TAG = "SdkSync";

    /**
     * Idle limit for a local core before cleanExpiredCores deletes it: 7 × 24 × 3600 × 1000 =
     * 604,800,000 ms, which is seven days.
     */
    private static long cacheExpireMs = 7 * 24 * 3600L * 1000L;

    private Context context;
    private Handler handler;
    private JSONObject debugFlags = null;

    private EmbeddedSdkProxy embedded = null;

    /**
     * Revisions handed to startSyncThread during this object's life. They get their use time
     * refreshed and are never deleted by cleanExpiredCores.
     */
    private HashSet<String> activeVersions = new HashSet<String>();

    /**
     * Incremented by each startSyncThread. Delayed checks capture the value and stop if it has
     * moved on, so only the latest sync updates use times and runs cleanup.
     */
    private int syncSeq = 0;

    /**
     * Per-host DNS entries that are sent with every remote core request. Guarded by synchronizing
     * on the map itself, because putHostDns and requestRemoteCore may run on different threads.
     */
    private HashMap<String, HostDnsEntry> hostDnsMap = new HashMap<String, HostDnsEntry>();

    /**
     * A DNS entry for one host: a type value and its IP list, serialized as {"type":..,"ips":[..]}
     * under the host name.
     */
    public static class HostDnsEntry {
        public String[] ips;
        public int type;
        public HostDnsEntry(String _host, int _type, String[] _ips) {
            ips = _ips;
            type = _type;
        }
    }

    /**
     * Invoked from onServiceConnected on every connection, including reconnects after a rebind.
     */
    interface ConnectCallback {
        void onConnected(LoaderConnection conn);
    }

    /**
     * One queued request for a revision. It fans the callbacks of the single active dispatch out
     * to every listener attached to the request.
     */
    private class SyncTask implements SyncListener  {
        public String wantedRevision;
        public String retryReqUrl;
        public ArrayList<SyncListener> listeners = new ArrayList<>();
        private Object listenerLock = new Object();

        SyncTask(String wantedRevision, String retryReqUrl) {
            this.wantedRevision = wantedRevision;
            this.retryReqUrl = retryReqUrl;
        }

        @Override
        public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
            // Listeners are copied under the lock so that callbacks run without holding it. A lone
            // listener skips the copy. enqueueSync always adds one listener before queuing, so the
            // list is not empty here.
            SyncListener single = null;
            ArrayList<SyncListener> multi = null;
            synchronized (listenerLock) {
                int count = listeners.size();
                if (count > 1) {
                    multi = new ArrayList<SyncListener>();
                    for (SyncListener lnr:listeners) {
                        multi.add(lnr);
                    }
                } else {
                    single = listeners.get(0);
                }
            }
            if (single != null) {
                single.onProgress(stepMax, stepNow, downTotal, downNow, info);
            } else {
                for (SyncListener lnr: multi) {
                    lnr.onProgress(stepMax, stepNow, downTotal, downNow, info);
                }
            }
        }

        @Override
        public void onReady(CoreInfo info) {
            for (SyncListener lnr : listeners) {
                lnr.onReady(info);
            }
        }

        @Override
        public void onFailed(String errCode) {
            for (SyncListener lnr : listeners) {
                lnr.onFailed(errCode);
            }
        }

        public void addListener(SyncListener lnr) {
            synchronized (listenerLock) {
                listeners.add(lnr);
            }
        }
    }

    /**
     * Pending requests in arrival order. The running task stays at the head until its dispatch
     * listener polls it off. Guarded by lock, together with currentTask.
     */
    private LinkedList<SyncTask> taskQueue = new LinkedList<SyncTask>();
    /**
     * Non-null while a dispatch is in progress. dispatchNextTask returns early in that case, which
     * serializes requests.
     */
    private SyncTask currentTask = null;
    private Object lock = new Object();

    /**
     * Directories that make up one usable core, handed to SyncListener.onReady. They are filled
     * from LocalCoreDirs or, for a debug core, from fixed paths under the extracted archive.
     */
    public static class CoreInfo {
        String version;
        String forgeDir;
        String v8Dir;
        String dexDir;
        String odexDir;
        String jsDir;
    }

    /**
     * Receives the outcome of a sync. Each dispatch is expected to end in exactly one onReady or
     * onFailed.
     */
    public interface SyncListener {
        void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info);
        void onReady(CoreInfo info);
        void onFailed(String errCode);
    }

    /**
     * Connect callback for a sync bind. localStatus comes from dispatchNextTask: 0 means nothing
     * local was found, so the remote core is requested. 2 means an embedded extraction is running,
     * so the service is just held until idle and then unbound. Any other value (1: local or debug
     * core) also starts the use-time and cleanup chain for wantedRevision.
     */
    private void onBound(TimeoutState state, int localStatus, String wantedRevision,
                         String surl, SyncListener notify, LoaderConnection conn) {
        // Set before the timeout test, so a timeout runnable that fires later sees the bind as on
        // time.
        state.connected = true;
        if (state.timedOut) {
            Log.e(LOG_TAG, "give up onConnected task when timeout");
            return;
        }
        if (localStatus == 0) {
            requestRemoteCore(conn, wantedRevision, surl, notify);
        } else if (localStatus == 2){
            conn.markSynced();
            continueSync(conn, null);
        } else {
            conn.markSynced();
            continueSync(conn, wantedRevision);
        }
    }

    /**
     * Runs 15000 ms after a successful bindService. If no connection came in by then, it fails the
     * request and flags the state so that a late onBound is ignored rather than reporting twice.
     */
    private void onBindTimeout(TimeoutState state, SyncListener notify) {
        if (!state.connected) {
            state.timedOut = true;
            reportError(notify, "BindServiceTimeout");
        } else {
            Log.d(LOG_TAG, "service in load ontime");
        }
    }

    /**
     * A binding to the loader service, wrapping a LoaderClient. Until markSynced is called, an
     * unexpected disconnect schedules a rebind with the same intent 3000 ms later.
     */
    private class LoaderConnection implements ServiceConnection {
        private LoaderClient client;
        /**
         * Once true, disconnects no longer trigger a rebind. It is set when the sync no longer
         * needs the service.
         */
        private boolean synced = false;

        private Runnable retryTask;
        private Handler handler;
        private SyncListener listener;

        /**
         * Rebinds with this same connection object, so onServiceConnected reuses the existing
         * client and fires the callback again. A null intent or a bind exception is only logged.
         */
        private void rebind(Intent intent) {
            if (intent != null) {
                try {
                    context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Rebind task failed:", e);
                }
            }
        }

        /**
         * Forwards only "CoreDownload" events whose bundle has FormatRev 1 to the sync listener as
         * progress. Other event names and formats are dropped.
         */
        private void registerEventListener() {
            client.setEventListener(new LoaderClient.EventListener() {
                @Override
                public void onEvent(String name, Bundle params) {
                    if ("CoreDownload".equals(name)) {
                        Log.d(LOG_TAG, "progress bundle=" + params);
                        int progressBundleVersion = params.getInt("FormatRev", 0);
                        if (progressBundleVersion == 1) {
                            if (listener != null) {
                                listener.onProgress(
                                        params.getInt("StepMax", 0),
                                        params.getInt("StepNow", 0),
                                        params.getInt("DownTotal", 0),
                                        params.getInt("DownNow", 0),
                                        params.getString("Info", null)
                                );
                            } else {
                                Log.e(LOG_TAG, "Error: SyncProgressListener not SET, current info=" + params.getString("Info", null));
                            }
                        }
                    }
                }
            });
        }

        public LoaderClient getClient() {
            return client;
        }

        public void markSynced() {
            synced = true;
        }

        /**
         * Set once in the constructor. It runs after the binder is attached to the client.
         */
        ConnectCallback callback;

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            Log.v(LOG_TAG, "JsView.JsViewAcServiceConnection.onServiceConnected() timestamp="+System.currentTimeMillis());

            // The client is created lazily on the first connection and kept across reconnects, so
            // the event listener is registered only once.
            if (null == client) {
                client = new LoaderClient(context);
                registerEventListener();
            }
            client.onBinderConnected(binder);

            callback.onConnected(this);
        }

        /**
         * 断开连接回调方法
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {

            Log.v(LOG_TAG, "JsView.JsViewAcServiceConnection.onServiceDisconnected() mJsViewCoreSynced=" + synced);

            // After markSynced, a disconnect is treated as expected and the service is left
            // unbound.
            if (!synced) {
                try {
                    this.client.onBinderConnected(null);

                    // Try to reconnect the service
                    handler.removeCallbacks(retryTask);
                    // The earlier pending retry is removed first, so repeated disconnects leave a
                    // single rebind queued.
                    handler.postDelayed(retryTask, 3000);
                }
                catch (Exception e) {

                    Log.e(LOG_TAG, "Failed to disconnect to service.", e);

                }
            }
        }

        private LoaderConnection(final Intent intent, SyncListener _listener, ConnectCallback callback_) {
            callback = callback_;
            listener = _listener;
            // Retries run on the main looper whatever thread created the connection.
            handler = new Handler(Looper.getMainLooper());
            retryTask = new Runnable() {
                @Override
                public void run() {
                    rebind(intent);
                }
            };
        }
    }

    /**
     * @return 本地是否已有该版本的核心
     */
    public static boolean isCoreAvailable(Context context, String versionCode) {
        LocalCoreDirs.ensureRootDirs(context);
        return LocalCoreDirs.isReady(context, versionCode);
    }

    interface NameFilter {
        boolean accept(String name);
    }

    /**
     * Copies each listed file from a content provider into dir. Each item's "name" is appended to
     * authority for the content URI and to dir for the target, so dir must end with "/". A
     * FileNotFoundException aborts the remaining files and propagates.
     */
    private void copyProviderFiles(String dir, String authority, ArrayList<Bundle> files, NameFilter filter) throws FileNotFoundException {
        InputStream is = null;
        for (Bundle item : files) {
            String filename = item.getString("name");
            if ( (filter != null) && (!filter.accept(filename)) ) {
                continue;
            }
            String path = authority + "/" + filename;
            File f = new File(dir + filename);
            try {
                is = context.getContentResolver().openInputStream(Uri.parse(path));
                FileUtils.copyStream(is, f, true);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Error:", e);
                    }
                }
            }
        }
    }

    /**
     * Accepts names starting with "lib" and ending in ".<revision>.so". For revision 7,
     * "libjsc.7.so" matches, while "libjsc.17.so" does not, since its tail is "17.so" rather than
     * ".7.so".
     */
    private static boolean matchesLibName(int jscEngineRevision, String fileName) {
        return fileName.startsWith("lib") &&
                fileName.endsWith("." + jscEngineRevision + ".so");
    }

    /**
     * 根据远端返回的 bundle 准备核心库目录
     */
    private boolean applyRemoteBundle(Context context, String versionCode, Bundle bundle) {
        // The bundle fields are positional keys set by the loader service: "1" is the
        // memory-sharing flag, "2", "4" and "6" are library identifiers, "8" is the JSC engine
        // revision and "9" is its source. The whole layout is applied only when the flag is false.
        // Otherwise the method returns false and the caller reports SyncCoreFailed.
        final boolean useMemorySharing = bundle.getBoolean("1");
        LocalCoreDirs coreDirs = new LocalCoreDirs(context, versionCode);
        if (!useMemorySharing) {

            String libForgeAndId = bundle.getString("2");
            String baseLibPrefix = bundle.getString("4");
            String libJvaId = bundle.getString("6");

            coreDirs.setupLibs(libForgeAndId, baseLibPrefix, libJvaId);
            int jscRevision = bundle.getInt("8");
            // The engine revision is used as a directory name, so it is turned into a string. For
            // example, 12 becomes "12".
            String jscEngineRevision = "" + jscRevision;

            LocalJscEngineDirs jscEngineDirs = new LocalJscEngineDirs(context, jscEngineRevision);

            // The engine directories are shared across core revisions and set up only when that
            // engine revision is not already ready, so several cores can reuse one engine.
            if (!LocalJscEngineDirs.isReady(context, jscEngineRevision)) {
                if (!useMemorySharing) {
                    jscEngineDirs.setupFrom(bundle.getString("9"));

                } else {
                    jscEngineDirs.clear(false);
                    try {
                        copyProviderFiles(
                                jscEngineDirs.getDir() + "/",
                                bundle.getString("9"),
                                bundle.getParcelableArrayList("10"),
                                new NameFilter() {
                                    @Override
                                    public boolean accept(String name) {
                                        return matchesLibName(jscRevision, name);
                                    }
                                }
                        );
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "Error:", e);
                        return false;
                    }
                }
                jscEngineDirs.commit(useMemorySharing);
            }
            // The engine is linked into the core directories before the core commit, so the
            // committed core points at a ready engine.
            coreDirs.setJscEngine(jscEngineDirs);

            coreDirs.commit(useMemorySharing);
            return true;
        }
        return false;
    }

    /**
     * The callback runs through LoaderConnection.onServiceConnected. A false return means
     * bindService refused the intent, and no callback will follow.
     */
    private boolean bindLoader(final Intent loaderIntent, SyncListener notify, ConnectCallback onConnected) {
        final LoaderConnection conn = new LoaderConnection(loaderIntent, notify, onConnected);
        return context.bindService(loaderIntent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * If a non-empty debug archive exists at this fixed path, it takes priority over every other
     * source. Extraction runs on a new thread, and true tells dispatchNextTask that the listener
     * will be answered from there.
     */
    private boolean tryDebugCore(final SyncListener notify) {
        final File debugCoreFile = new File("/data/local/tmp/jsview.core-embedded.full.aar");
        if (debugCoreFile.exists() && debugCoreFile.length()!=0) {
            Toast.makeText(context, "Warning: Using debug Core sdk from /data/local/tmp", Toast.LENGTH_LONG).show();
            final CoreStorage skip = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    skip.loadDebugCore(debugCoreFile, notify);
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Chooses which package's service to bind among those handling "qcode.service.enable_jsview".
     * A single match is used directly. With several, the first is the default, the loader package
     * overrides it, and the app's own package wins and ends the scan. For example, [other, loader]
     * yields loader, and [loader, self] yields self. No match returns null.
     */
    private static String findLoaderPackage(Context context) {
        List<ResolveInfo> serviceInfoList = context.getPackageManager().queryIntentServices(
                new Intent("qcode.service.enable_jsview"), 0);
        ServiceInfo serviceInfo = null;
        ServiceInfo tempServiceInfo = null;

        if (serviceInfoList.size() == 1) {
            serviceInfo = serviceInfoList.get(0).serviceInfo;
        } else {
            if (serviceInfoList.size() > 0) {
                serviceInfo = serviceInfoList.get(0).serviceInfo;
            }
            for (ResolveInfo item : serviceInfoList) {
                if (item.serviceInfo.packageName.equals(context.getPackageName())) {
                    serviceInfo = item.serviceInfo;
                    break;
                } else if (item.serviceInfo.packageName.equals("com.solvetra.jsview.loader")) {
                    tempServiceInfo = item.serviceInfo;
                    serviceInfo = tempServiceInfo;
                }
            }
        }
        if (serviceInfo == null) {
            Log.e(LOG_TAG, "", new RuntimeException("No found jsview engine"));
            return null;
        }
        Log.d(LOG_TAG, "Loader serivce package name:" + serviceInfo.packageName);
        return serviceInfo.packageName;
    }

    /**
     * Runs on the thread started by startSyncThread. After TimeOfWorld.waitForTime returns, the
     * use-time check is posted to handler 5000 ms later with the sequence number captured at
     * start.
     */
    private void scheduleCheck(final int syncSeq_, final LoaderConnection conn) {
        TimeOfWorld.waitForTime(30000L);
        final CoreStorage skip = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skip.checkCoreUse(syncSeq_, conn);
            }
        }, 5000);
    }

    /**
     * Both calls go out asynchronously on the same client. The unbind happens only in the
     * WaitServiceIdle callback, so the service is not dropped while it still has work.
     */
    private void holdAndWaitIdle(final LoaderConnection conn) {
        LoaderClient client = conn.getClient();
        client.asyncCall("HoldService", ParamsBuilder.build(2000), null);

        client.asyncCall("WaitServiceIdle", null, new LoaderClient.AsyncCallback() {
            @Override
            public void onResult(LoaderClient.AckInfo ack) {
                Log.d(LOG_TAG, "unbind the jsview core service");
                context.unbindService(conn);
            }
        });
    }

    /**
     * A null or empty revision means there is nothing to track, so the service is only held and
     * then released. Otherwise the revision is recorded and the delayed use-time and cleanup chain
     * starts via ProcessStorage's runOnMain.
     */
    private void continueSync(final LoaderConnection conn, final String wantedRevision) {
        if ( (wantedRevision == null) || wantedRevision.isEmpty() ) {
            holdAndWaitIdle(conn);
        } else {
            final CoreStorage skip = this;
            ProcessStorage.INSTANCE.runOnMain(new Runnable() {
                @Override
                public void run() {
                    skip.startSyncThread(wantedRevision, conn);
                }
            });
        }
    }

    /**
     * Sends the revision request to the loader service, and onRemoteSynced handles the reply.
     * Debug flags are pushed synchronously first, so they are in place before the request. The
     * headers JSON carries global trace headers and a cookie, but only when surl is non-null, plus
     * any hostDns map.
     */
    private void requestRemoteCore(LoaderConnection conn, final String wantedRevision, final String surl, final SyncListener notify) {
        Log.d(LOG_TAG, "RequestSdk with core version:" + wantedRevision);
        LoaderClient client = conn.getClient();

        if (debugFlags!=null) {
            client.syncCall("EnableDebugFlags", ParamsBuilder.build(debugFlags.toString()));
        }

        JSONObject traceHeaders = new JSONObject();
        if (surl != null) {
            // add cookie to netHeaders
            Bundle traceBundle = ProcessStorage.INSTANCE.getGlobalConfig().getNetTraceHeaders();
            if (traceBundle != null) {
                // The shared trace-header bundle is locked while it is copied. A key whose value
                // JSON rejects is logged and skipped, and the rest are still copied.
                synchronized (traceBundle) {
                    for (String key : traceBundle.keySet()) {
                        try {
                            traceHeaders.put(key, traceBundle.get(key));
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "json error trace header, key=" + key);
                        }
                    }
                }
            }
            // The WebView cookie for surl is not sent when running as the system UID (1000) or
            // when the global config disables cookies.
            if (Process.myUid() != 1000
                    && !ProcessStorage.INSTANCE.getGlobalConfig().isCookieDisabled()) {
                String ckey = "cookie";
                String cval = CookieManager.getInstance().getCookie(surl);
                try {
                    traceHeaders.put(ckey, cval);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "json error cookie");
                }
            }
        }
        // Builds {"hostDns":{host:{"type":t,"ips":[...]}}}. A JSONException on any host drops the
        // whole hostDns block, while the other headers are kept.
        synchronized (hostDnsMap) {
            if (!hostDnsMap.isEmpty()) {
                JSONObject holder = new JSONObject();
                JSONArray ips;
                JSONObject obj;
                try {
                    for (String host : hostDnsMap.keySet()) {
                        HostDnsEntry entry = hostDnsMap.get(host);
                        obj = new JSONObject();
                        obj.put("type", entry.type);
                        ips = new JSONArray();
                        for (String ip : entry.ips) {
                            ips.put(ip);
                        }
                        obj.put("ips", ips);
                        holder.put(host, obj);
                    }
                    traceHeaders.put("hostDns", holder);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "json error hostDns");
                }
            }
        }

        final CoreStorage skip = this;
        client.asyncCall("RequestRemoteJsvCoreV4",
                ParamsBuilder.build(wantedRevision, context.getPackageName(), surl, traceHeaders.toString()),
                new LoaderClient.AsyncCallback() {
                    @Override
                    public void onResult(LoaderClient.AckInfo ack) {
                        skip.onRemoteSynced(notify, wantedRevision, conn, ack);
                    }
                }
        );
    }

    /**
     * A zero world time means the clock is unknown: the service is released without touching use
     * times or cleanup, and this happens before the sequence check. A stale sequence stops the
     * chain. Otherwise use times are reported and cleanup is posted 20000 ms later.
     */
    private void checkCoreUse(final int seq, final LoaderConnection conn) {
        if (TimeOfWorld.getWorldTime() == 0) { // time is not ready
            holdAndWaitIdle(conn);
        } else if (seq != syncSeq){
            return;
        } else {
            updateCoreUseTime(conn, activeVersions);
            final CoreStorage skip = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skip.cleanupStaleCores(seq);
                }
            }, 20000);
        }
    }

    /**
     * The sequence is checked again, because a newer sync may have started during the 20000 ms
     * delay.
     */
    private void cleanupStaleCores(int seq__) {
        if (seq__ != syncSeq) return;
        cleanExpiredCores(activeVersions);
    }

    /**
     * Stamps every active revision as just used, then reports all local revisions with their use
     * times as two JSON arrays aligned by index. For example, revisions [a, b] produce ["a","b"]
     * and [tA, tB]. The service is unbound once it reports idle.
     */
    private void updateCoreUseTime(LoaderConnection conn, HashSet<String> activeCoreVersions) {
        for (String revi: activeCoreVersions) {
            LocalCoreDirs coreDirs = new LocalCoreDirs(context, revi);
            coreDirs.updateUseTime();
        }
        LoaderClient client = conn.getClient();
        JSONArray coreVs = new JSONArray();
        JSONArray coreU = new JSONArray();
        ArrayList<String> localRevs = LocalCoreDirs.listRevisions(context);
        if (localRevs != null) {
            for (String revi : localRevs) {
                coreVs.put(revi);
                coreU.put(LocalCoreDirs.getUseTime(context, revi));
            }
        }
        client.asyncCall("UpdateCoreUseTimeStamp", ParamsBuilder.build(coreVs.toString(), coreU.toString()), new LoaderClient.AsyncCallback() {
            @Override
            public void onResult(LoaderClient.AckInfo ack) {
                logAccessTimeDone(ack);
            }
        });

        client.asyncCall("WaitServiceIdle", null, new LoaderClient.AsyncCallback() {
            @Override
            public void onResult(LoaderClient.AckInfo ack) {
                Log.d(LOG_TAG, "unbind the jsview core service");
                context.unbindService(conn);
            }
        });
    }

    private static void logAccessTimeDone(LoaderClient.AckInfo ack) {
        Log.d(LOG_TAG, "sync core access time done");
    }

    /**
     * Deletes local revisions idle longer than cacheExpireMs. Active revisions are refreshed
     * instead. A revision is also kept while its last use falls within one day (86,400,000 ms) of
     * the APK's last update or of the core root's base time, which gives a grace window after an
     * app update or a fresh root.
     */
    private void cleanExpiredCores(HashSet<String> excludeCores) {
        ArrayList<String> localRevs = LocalCoreDirs.listRevisions(context);
        if (localRevs == null) return;
        long nowUtcMs = TimeOfWorld.getWorldTime();
        long apkExpireEnd = SystemInfo.getApkVersionInfo(context).lastUpdateTime+24*3600L*1000L;
        long dirExpireEnd = LocalCoreDirs.getBaseTime(context)+24*3600L*1000L;
        for (String revi: localRevs) {
            boolean isExcludeRev = false;
            for (String rev2:excludeCores) {
                if (rev2.equals(revi)) {
                    isExcludeRev = true;
                    break;
                }
            }
            if (isExcludeRev) {
                // not check the active core revision
                new LocalCoreDirs(context, revi).updateUseTime();
                continue;
            }
            long lastUseMs = LocalCoreDirs.getUseTime(context, revi);
            // Example: the APK was updated at T and the last use was at T plus 2 hours. That is at
            // or before T plus 24 hours, so the revision is kept however old it is.
            if (lastUseMs <= apkExpireEnd || lastUseMs <= dirExpireEnd) {
                continue;
            }
            Log.d(LOG_TAG, "Check date of version=" + revi + " with gap=" + (nowUtcMs - lastUseMs));
            // Example: with a last use at N − 8 days, the gap is 691,200,000 ms, which is more
            // than 604,800,000, so the revision is deleted.
            if( (nowUtcMs - lastUseMs) > cacheExpireMs ) {
                Log.d(LOG_TAG, "Clear expired revision:" + revi);
                LocalCoreDirs.deleteRevision(context, revi);
            }
        }
    }

    /**
     * Builds CoreInfo from the revision's local directories and calls onReady on the main looper.
     * When called off that looper, it reposts itself through handler, which init is expected to
     * have bound to the main looper. A failure while building is logged, and no listener callback
     * is made.
     */
    private void notifyCoreInfo(String wantedRevision, SyncListener notify) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final CoreStorage skip = this;
            final SyncListener notify_ = notify;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    skip.notifyCoreInfoOnMain(wantedRevision, notify_);
                }
            });
            return;
        }
        try {
            LocalCoreDirs coreDirs = new LocalCoreDirs(context, wantedRevision);
            CoreInfo coreInfo = new CoreInfo();
            coreInfo.version = wantedRevision;
            coreInfo.dexDir = coreDirs.getDexDir();
            coreInfo.odexDir = coreDirs.getOdexDir();
            coreInfo.forgeDir = coreDirs.getForgeDir();
            coreInfo.v8Dir = coreDirs.getV8Dir();
            coreInfo.jsDir = coreDirs.getJsDir();

            Log.d(LOG_TAG, "dex="+coreInfo.dexDir+"\nforge="+coreInfo.forgeDir+"\nv8="+coreInfo.v8Dir+"\njs="+coreInfo.jsDir);

            notify.onReady(coreInfo);
        }catch (Exception e) {
            Log.e(LOG_TAG, "JsViewCoreInfo prepare error:", e);
        }
    }

    private void notifyCoreInfoOnMain(String wantedRevision, SyncListener notify) {
        notifyCoreInfo(wantedRevision, notify);
    }

    /**
     * Returns null when the embedded SDK is not available. Otherwise it returns the proxy's
     * getVersion(true) result.
     */
    private static String embeddedVersionOf(EmbeddedSdkProxy embedded) {
        String embeddedVersion = null;
        if (embedded.isAvailable()) {
            embeddedVersion = embedded.getVersion(true);
        }
        return embeddedVersion;
    }

    /**
     * Runs on a worker thread started by tryLocalCore. The extract is checked by asking
     * LocalCoreDirs whether the revision is ready afterwards. Failure is reported on handler, so
     * onFailed runs on that thread.
     */
    private void loadEmbeddedCore(String embeddedVersion, final SyncListener notify) {
        embedded.extractSdk(LocalCoreDirs.getRootDir(), LocalJscEngineDirs.getRootDir());
        if (LocalCoreDirs.isReady(context, embeddedVersion)) {
            notifyCoreInfo(embeddedVersion, notify);
        } else {
            Log.e(LOG_TAG, "Error: load from embedded SDK failed!!");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(notify, "EmbeddedSdkFailed");
                }
            });
        }
    }

    /**
     * Re-extracts only when the archive is newer than the DONE marker. A missing marker has
     * lastModified 0, so the first run always extracts. The marker is written after unzip, so an
     * interrupted extract is redone next time.
     */
    private void loadDebugCore(File coreAar, final SyncListener notify) {
        String coreDir = context.getFilesDir() + "/jsview-debug-core";
        File doneMark = new File(coreDir, "DONE");
        if (doneMark.lastModified() > coreAar.lastModified()) {
            Log.d(LOG_TAG, "DebugJsViewCore: core is up to date, no need extract");
        } else {
            Log.d(LOG_TAG, "DebugJsViewCore: unzipping...");
            FileUtils.makeDirs(coreDir);
            ZipUtils.unzip(coreAar.getAbsolutePath(), coreDir, null);
            FileUtils.writeText(doneMark.getAbsolutePath(), ""+System.currentTimeMillis());
            FileUtils.makeDirs(coreDir+"/odex");
        }
        // The result is delivered on handler, so listeners are called there rather than on the
        // extraction thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                provideDebugCoreInfo(coreDir, notify);
            }
        });
    }

    /**
     * Returns 1 when the revision is already prepared locally and onReady is under way. It returns
     * 2 when the embedded SDK has exactly this version and extraction has started on a new thread.
     * It returns 0 when neither applies and the loader service must supply it.
     */
    private int tryLocalCore(String revision, final SyncListener notify) {
        LocalCoreDirs.ensureRootDirs(context);
        if (LocalCoreDirs.isReady(context, revision)){
            notifyCoreInfo(revision, notify);
            return 1;
        }
        if ( embedded.isAvailable() ) {
            final String embeddedVersion = embedded.getVersion(true);
            if ( (embeddedVersion != null) && embeddedVersion.equals(revision) ) {
                final CoreStorage skip = this;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        skip.loadEmbeddedCore(embeddedVersion, notify);
                    }
                }).start();
                return 2;
            }
        }
        return 0;
    }

    /**
     * notify may be null, for example from startLoaderService binds, in which case only the log is
     * written.
     */
    private void reportError(SyncListener notify, final String errMsg) {
        Log.e(LOG_TAG, "JsViewError:No valid SDK!(errMsg " + errMsg + ")");
        if (notify != null){
            notify.onFailed(errMsg);
        }
    }

    /**
     * Describes an extracted debug archive with fixed paths. Native libraries are taken from the
     * armeabi-v7a folder for both forge and v8, and the version string is fixed.
     */
    private static void provideDebugCoreInfo(String coreDir, SyncListener notify) {
        try {
            final String debugAbi = "armeabi-v7a";
            String coreBinDir = coreDir+"/jni/"+debugAbi+"/";
            CoreInfo coreInfo = new CoreInfo();
            coreInfo.version = "999999";
            coreInfo.dexDir = coreDir + "/assets/jsview_core/dex/";
            coreInfo.odexDir = coreDir + "/odex/";
            coreInfo.forgeDir = coreBinDir;
            coreInfo.v8Dir = coreBinDir;
            coreInfo.jsDir = coreDir + "/assets/jsview_core/js/jsviewcore/";

            Log.d(LOG_TAG, "debugCore dex="+coreInfo.dexDir+"\nforge="+coreInfo.forgeDir+"\nv8="+coreInfo.v8Dir+"\njs="+coreInfo.jsDir);

            notify.onReady(coreInfo);
        }catch (Exception e) {
            Log.e(LOG_TAG, "DebugJsViewCore prepare error:", e);
        }
    }

    /**
     * Handles the RequestRemoteJsvCoreV4 reply. Status -3 returns before markSynced, so the
     * connection keeps rebinding on disconnect and the listener is not yet answered. Other errors,
     * a revision that differs from the one asked for, or a failed layout each end the request with
     * an error. Success reports the new directories.
     */
    private void onRemoteSynced(SyncListener notify, String wantedRevision, LoaderConnection conn, LoaderClient.AckInfo ack) {
        if (ack.status != 0) {
            if (ack.status == -3) {
                Log.d(LOG_TAG, "Warning: lost connection");
                return;
            } else {
                Log.d(LOG_TAG, "RequestRemoteJsvCore failed");
                reportError(notify, "SyncRemoteFail");
            }
        } else {
            Bundle b = ack.data;
            String rev = b.getString("0");
            if (!rev.equals(wantedRevision)) {
                reportError(notify, "NoInRemote");
            } else if (!applyRemoteBundle(context, rev, b)) {
                reportError(notify, "SyncCoreFailed");
            } else {
                notifyCoreInfo(rev, notify);
            }
        }
        // Runs after success and after errors alike, apart from -3. Rebinding stops, and the
        // use-time and cleanup chain starts for the wanted revision.
        conn.markSynced();
        continueSync(conn, wantedRevision);
    }

    /**
     * Returns null for a null package. The intent carries the same action that findLoaderPackage
     * queried, restricted to the chosen package.
     */
    private Intent buildServiceIntent(Context ctx, String pack) {
        if (pack == null) {
            return null;
        } else {
            Intent res = new Intent("qcode.service.enable_jsview");
            res.setPackage(pack);
            return res;
        }
    }

    /**
     * Must run on the thread that owns syncSeq updates, which runOnMain provides. The revision is
     * added before the increment, so the check scheduled for this sequence already counts it as
     * active.
     */
    private void startSyncThread(final String wantedRevision, final LoaderConnection conn) {
        activeVersions.add(wantedRevision);
        final int seq__ = ++syncSeq;
        final CoreStorage skip = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                skip.scheduleCheck(seq__, conn);
            }
        }).start();
    }

    /**
     * Queues the request and tries to start it. If another request is in flight, this one waits
     * until that request's onReady or onFailed dispatches the next.
     */
    public void enqueueSync(String wantedRevision, String retryReqUrl, SyncListener notify) {

        synchronized (lock) {
            SyncTask task = new SyncTask(wantedRevision, retryReqUrl);
            task.addListener(notify);
            taskQueue.addLast(task);
        }
        dispatchNextTask();
    }

    /**
     * Starts the head request unless one is running. The head is peeked, not removed, and it is
     * polled only when the dispatch listener completes. This means a dispatch must end in exactly
     * one onReady or onFailed, because each call removes the current head.
     */
    private void dispatchNextTask() {
        SyncTask tsk;
        synchronized (lock) {
            if (currentTask != null) { // in busy
                return;
            }
            if (taskQueue.size() <= 0) { // nothing to do
                return;
            }
            tsk = taskQueue.peek();
            currentTask = tsk;
        }

        final String wantedRevision = tsk.wantedRevision;
        final String surl = tsk.retryReqUrl;

        // The dispatch listener. Progress is forwarded to the current task under lock. Completion
        // clears currentTask, hands the result to every listener of the finished task outside the
        // lock, and then starts the next queued request.
        SyncListener notify = new SyncListener() {
            @Override
            public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                synchronized (lock) {
                    if (currentTask != null) {
                        currentTask.onProgress(stepMax, stepNow, downTotal, downNow, info);
                    }
                }
            }

            @Override
            public void onReady(CoreInfo core) {
                SyncTask tsk;
                synchronized (lock) {
                    tsk = taskQueue.poll();
                    if (tsk != currentTask) {
                        Log.e(LOG_TAG, "onInfoReady: task mismatch");
                    }
                    currentTask = null;
                    if (tsk == null) {
                        Log.d(LOG_TAG, "onInfoReady: task queue empty");
                        return;
                    }
                }
                tsk.onReady(core);
                dispatchNextTask();
            }

            @Override
            public void onFailed(String errCode) {
                SyncTask tsk;
                synchronized (lock) {
                    tsk = taskQueue.poll();
                    if (tsk != currentTask) {
                        Log.e(LOG_TAG, "onFailed: task mismatch");
                    }
                    currentTask = null;
                    if (tsk == null) {
                        Log.d(LOG_TAG, "onFailed: no task");
                        return;
                    }
                }
                tsk.onFailed(errCode);
                dispatchNextTask();
            }
        };

        // 0 means no local source has been engaged yet, 1 means a debug core (or later a ready
        // local core) will answer, and 2 means an embedded extraction will answer. Only 0 needs
        // the remote request.
        int state = 0;
        final Context ctx = context;

        if (tryDebugCore(notify)) {
            state = 1;
        }

        String revision = wantedRevision;
        // An empty or null revision falls back to the embedded SDK version. If none exists, the
        // request fails right away without binding.
        if (state == 0) {
            if ( (revision==null) || revision.isEmpty() ) {
                revision = embeddedVersionOf(embedded);
                if (revision == null) {
                    reportError(notify, "no version");
                    return;
                }
            }
        }

        if (state == 0) {
            state = tryLocalCore(revision, notify);
        }

        // Even when a local source already answers, the loader service is bound, so that use-time
        // tracking and cleanup still run for the revision.
        String loaderPackage = findLoaderPackage(ctx);

        // Without a loader service, the request fails only if no local source took it. Otherwise
        // it is finished by that source.
        if (loaderPackage == null) {
            if (state == 0) {
                reportError(notify, "NoSource");
            }
            return;
        }

        final Intent loaderIntent = buildServiceIntent(ctx, loaderPackage);
        // Shared between the connect callback and the 15000 ms timeout runnable, so that exactly
        // one of them drives the outcome of a slow bind.
        final TimeoutState bindTimeoutState = new TimeoutState();
        Log.d(LOG_TAG, "start to bindService");
        final int localState = state;
        final String localRevision = revision;
        boolean connectRes = bindLoader(loaderIntent, notify, new ConnectCallback() {
            @Override
            public void onConnected(LoaderConnection conn) {
                onBound(bindTimeoutState, localState, localRevision, surl, notify, conn);
            }
        });
        // A refused bind fails the request at once, and no timeout is scheduled.
        if (!connectRes) {
            Log.e(LOG_TAG, "Failed to start JsViewLoaderService.");
            reportError(notify, "BindServiceFailed");
            return;
        } else {
            final CoreStorage skip = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skip.onBindTimeout(bindTimeoutState, notify);
                }
            }, 15000);
        }
    }

    /**
     * Flags for one bind attempt. Both are read and written on handler's and the connection's
     * callback threads without locking.
     */
    private class TimeoutState {
        boolean connected = false;
        boolean timedOut = false;
    }

    /**
     * Lists local revisions and appends the embedded version even if it is already present. It
     * returns null only when there are no local revisions and no embedded version.
     */
    public static List<String> listCoreVersions(Context context) {
        LocalCoreDirs.ensureRootDirs(context);
        ArrayList<String> localRevs = LocalCoreDirs.listRevisions(context);
        String embeddedVersion = embeddedVersionOf(EmbeddedSdkProxy.getInstance(context));
        if (embeddedVersion != null) {
            if (localRevs == null) {
                localRevs = new ArrayList<>();
            }
            localRevs.add(embeddedVersion);
        }
        return localRevs;
    }

    public String getEmbeddedVersion() {
        if (embedded.isAvailable()) {
            return embedded.getVersion(true);
        }
        return null;
    }

    /**
     * Stops rebinding and releases the service once it reports idle. No revision is tracked.
     */
    private void holdAfterSync(LoaderConnection conn) {
        conn.markSynced();
        continueSync(conn, null);
    }
    /**
     * Binds the loader service with no listener, only to hold it until it is idle and then unbind.
     * No timeout is set, and a missing package or a refused bind is only logged.
     */
    public void startLoaderService() {

        Context ctx = context;
        String loaderPackage = findLoaderPackage(ctx);

        if (loaderPackage == null) {
            Log.e(LOG_TAG, "No valid service");
            return;
        }

        final Intent loaderIntent = buildServiceIntent(ctx, loaderPackage);
        boolean connectRes = bindLoader(loaderIntent, null, new ConnectCallback() {
            @Override
            public void onConnected(LoaderConnection conn) {
                holdAfterSync(conn);
            }
        });
        if (!connectRes) {
            Log.e(LOG_TAG, "",  new RuntimeException("Failed to start JsViewLoaderService."));
            return;
        }
    }

    /**
     * Later remote requests skip the EnableDebugFlags call.
     */
    public void clearDebugFlags() {
        debugFlags = null;
    }

    /**
     * A later entry for the same host replaces the earlier one. Entries apply to every following
     * remote request.
     */
    public void putHostDns(String host, int type, String[] ips) {
        synchronized (hostDnsMap) {
            HostDnsEntry e = new HostDnsEntry(host, type, ips);
            hostDnsMap.put(host, e);
        }
    }

    /**
     * Flags build up into one JSON object that is pushed to the service before each remote
     * request, until clearDebugFlags.
     */
    public void putDebugFlag(String key, String v) {
        if (debugFlags == null) {
            debugFlags = new JSONObject();
        }
        try {
            debugFlags.put(key, v);
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "JSON error:", ex);
        }
    }

    /**
     * Must be called before any instance method. handler receives delayed checks, timeouts and
     * results and is expected to run on the main looper, and embedded is the proxy shared for the
     * given context.
     */
    public void init(Context context_, Handler handler_) {
        context = context_;
        handler = handler_;
        embedded = EmbeddedSdkProxy.getInstance(context);
    }
}
