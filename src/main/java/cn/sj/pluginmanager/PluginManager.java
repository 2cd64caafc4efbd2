/*
 * Fetches, checks, unpacks and loads plugin code packages as DexClassLoader instances. Each
 * request is tracked as a PluginEntity in one of two static maps, preload or normal, keyed by
 * plugin id and shared by every instance. loadPlugin reuses a cached entity, then a usable version
 * directory on disk, and otherwise downloads directly or asks a server for the URL after trying a
 * bundled asset. PluginDownloadProcess checks the MD5, unzips and loads. Status messages drive the
 * MyDialog overlay through a Handler. SharedPreferences JSON records of loaded and preloaded
 * versions guide reuse and cleanup; the constructor must run before any instance method.
 */
package cn.sj.pluginmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import cn.sj.pluginmanager.download.DownloadProgressListener;
import cn.sj.pluginmanager.download.DownloadTask;
import cn.sj.pluginmanager.entity.PluginEntity;
import cn.sj.pluginmanager.utils.CommonUtils;
import cn.sj.pluginmanager.utils.DefaultHttpRequester;
import cn.sj.pluginmanager.utils.HttpRequest;
import cn.sj.pluginmanager.utils.IHttpRequester;
import cn.sj.pluginmanager.utils.IHttpResponse;
import cn.sj.pluginmanager.view.MyDialog;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class PluginManager {

    /**
     * Entities for normal (non-preload) requests, keyed by plugin id. Because it is static, every
     * PluginManager instance sees the same entries. cachePluginEntity inserts only when the id is
     * absent, and removeFailedEntities drops entries whose status is in the failure list after the
     * summary is shown.
     */
    private static final ConcurrentHashMap<String, PluginEntity> pluginMap = new ConcurrentHashMap<>();
    /**
     * Runs each DownloadTask; the returned Future is stored on the entity so cancelDownload can
     * interrupt it later.
     */
    private final static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Static and replaceable through setHttpRequester, so a replacement affects every instance;
     * requestPlugin reads it through getHttpRequester for its server call.
     */
    private static IHttpRequester httpRequester = new DefaultHttpRequester();

    /**
     * The constructor overwrites both defaults. scale is widthPixels / 1280, so a 1920-pixel-wide
     * screen gives 1.5 and a 720-pixel one gives 0.5625; the value is handed to MyDialog.
     */
    private int screenWidth = 1280;
    private float scale = 1.0f;

    private Activity activity;

    private MyDialog dialog;

    private Context context;
    private View rootView;
    /**
     * Set only by createPluginBridge; loadPlugin uses it to emit the start event or run the start
     * callback, and any exception there is caught and logged, so no start notice is delivered
     * before a bridge exists.
     */
    private PluginBaseInterface pluginInterface;

    /**
     * 记录所有加载过的插件
     * {
     * "pluginId1":{"versionCode1":"timestamp1"},
     * "pluginId2":{"versionCode2":"timestamp2"}
     * }
     */
    private SharedPreferences preferences;

    /**
     * Same role as pluginMap but for preload requests; every method taking an isPreLoad flag uses
     * it to pick between the two maps.
     */
    private static final ConcurrentHashMap<String, PluginEntity> preLoadPluginMap = new ConcurrentHashMap<>();

    public static IHttpRequester getHttpRequester() {
        return httpRequester;
    }

    /**
     * Builds the overlay at most once and adds its view to rootView, which is cast to FrameLayout,
     * so rootView must be a FrameLayout or this throws ClassCastException. The handler calls this
     * before every switch, so dialog is non-null in all branches.
     */
    private void createDialog() {
        if (dialog == null) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            dialog = new MyDialog(context, scale);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            View dialogView = dialog.getRootView();
            dialogView.setLayoutParams(layoutParams);
            ((FrameLayout) rootView).addView(dialogView);
        }
    }

    /**
     * True when every entity in the chosen map has either a failure status or code 5 or 6; code 5
     * is what loadDexClass and the preload path set on success. Any entity still at 1, 2 or 3
     * (start, progress, finished download) returns false. An empty map returns true. Example:
     * entries with codes {5, 2} give false; {5, -6} gives true if -6 is in the failure list.
     */
    private boolean isAllDexLoaded(boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        if (pluginMap.size() > 0) {
            Set<String> keys = pluginMap.keySet();
            for (String key : keys) {
                PluginEntity pluginEntity = pluginMap.get(key);
                int errorCode = pluginEntity.getErrorCode();
                if (isFailureStatus(errorCode)) {
                    continue;
                }
                if (errorCode == 5 || errorCode == 6) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * False as soon as any entity is at 1 or 2, the codes onStart and onProgress set; finished,
     * loaded and failed entities all count as done, and an empty map returns true.
     */
    private boolean isAllDownloaded(boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        if (pluginMap.size() > 0) {
            Set<String> keys = pluginMap.keySet();
            for (String key : keys) {
                PluginEntity pluginEntity = pluginMap.get(key);
                int errorCode = pluginEntity.getErrorCode();
                if (errorCode == 2 || errorCode == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear scan of Constants.FAILURE_STATUSES; the failure summary, its removal and
     * isAllDexLoaded all depend on this list.
     */
    private boolean isFailureStatus(int errorCode) {
        int[] failureStatuses = Constants.FAILURE_STATUSES;
        for (int state : failureStatuses) {
            if (errorCode == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first three entries are compared. Because getLocalPluginEntities sorts newest load
     * first, this asks whether versionCode is among the three most recently loaded. Example:
     * records v10 at 300, v9 at 200, v8 at 100, v7 at 50 give true for 10, 9 and 8 and false for
     * 7. A null array gives false.
     */
    private boolean hasVersion(PluginEntity[] pluginEntities, int versionCode) {
        if (pluginEntities != null) {
            for (int i = 0; i < pluginEntities.length && i < 3; i++) {
                if (pluginEntities[i].getVersionCode() == versionCode) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recursively deletes pluginDir when one is given, so a failed version directory does not
     * remain on disk, then tells every listener of the entity in the chosen map. The entity itself
     * stays in the map with whatever error code the caller set.
     */
    private void dispatchLoadError(String pluginId, boolean isPreLoad, int errorCode, String pluginDir) {
        // 删除无效文件
        if (pluginDir != null && !pluginDir.isEmpty()) {
            File file = new File(pluginDir);
            CommonUtils.deleteFile(file);
        }
        PluginEntity cachedEntity = getEntity(pluginId, isPreLoad);
        if (cachedEntity != null) {
            List<DexLoadListener> listeners = cachedEntity.getListeners();
            if (listeners != null && listeners.size() > 0) {
                for (DexLoadListener listener : listeners) {
                    listener.onDexLoadError(pluginId, isPreLoad, errorCode);
                }
            }
        }
    }

    /**
     * Forwards a numbered step to every listener of the entity. Callers pass 2 after the download
     * finishes, 3 after unzipping and 4 after the class loader is built, each with a null object.
     */
    private void dispatchLoadProgress(String pluginId, boolean isPreLoad, int currentStep, JSONObject object) {
        PluginEntity cachedEntity = getEntity(pluginId, isPreLoad);
        if (cachedEntity != null) {
            List<DexLoadListener> listeners = cachedEntity.getListeners();
            if (listeners != null && listeners.size() > 0) {
                for (DexLoadListener listener : listeners) {
                    listener.onDexLoadProgress(pluginId, isPreLoad, currentStep, object);
                }
            }
        }
    }

    /**
     * Stores loadTime under plugin id, then version code as a string, in one JSON string. Example:
     * stored {"a":{"3":100}} and a call with ("a", 4, 200) gives {"a":{"3":100,"4":200}}. Any
     * exception, such as an unparsable stored string, resets the whole record to "", which drops
     * the history of every plugin. commit writes synchronously on the calling thread.
     */
    private void recordDexLoadInfo(String pluginId, int versionCode, long loadTime) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String existStr = preferences.getString("sp_name_plugin_load", "");
            if (!"".equals(existStr)) {
                JSONObject existJson = new JSONObject(existStr);
                if (existJson.has(pluginId)) {
                    // save plugin version
                    JSONObject versionJson = existJson.getJSONObject(pluginId);
                    versionJson.put(versionCode + "", loadTime);
                } else {
                    // save plugin version
                    JSONObject versionJson = new JSONObject();
                    versionJson.put(versionCode + "", loadTime);
                    existJson.put(pluginId, versionJson);
                }
                editor.putString("sp_name_plugin_load", existJson.toString());
                editor.commit();
            } else {
                JSONObject versionJson = new JSONObject();
                versionJson.put(versionCode + "", loadTime);
                JSONObject json = new JSONObject();
                json.put(pluginId, versionJson);
                editor.putString("sp_name_plugin_load", json.toString());
                editor.commit();
            }
        } catch (Exception exception) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sp_name_plugin_load", "");
            editor.commit();
            SentryLogcatAdapter.d("PluginManager", ":: recordDexLoadInfo error. " + exception);
        }
    }

    /**
     * After the failure summary, entries with a failure status are taken out of the map, so a
     * later loadPlugin for the same id finds no cached entity and starts over. Removing while
     * iterating a ConcurrentHashMap key set does not throw ConcurrentModificationException.
     */
    private void removeFailedEntities(boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        Set<String> keys = pluginMap.keySet();
        if (keys != null && keys.size() > 0) {
            List<PluginEntity> entities = new ArrayList<>();
            for (String key : keys) {
                PluginEntity pluginEntity = pluginMap.get(key);
                int status = pluginEntity.getErrorCode();
                if (isFailureStatus(status)) {
                    pluginMap.remove(pluginEntity.getPluginId());
                }
            }
        }
    }

    /**
     * Message 3 means one plugin finished downloading. The handler does not read these bundle
     * sizes; it sums all entities with calcDownloadProgress, so each message refreshes the
     * combined progress.
     */
    private void sendDownloadFinished(String pluginId, long currentSize, long totalSize) {
        Message message = new Message();
        message.what = 3;
        message.getData().putString("packageName", pluginId);
        message.getData().putLong("downloadSize", currentSize);
        message.getData().putLong("totalSize", totalSize);
        handler.sendMessage(message);
    }

    /**
     * Message 1 is posted from onStart for non-preload entities only.
     */
    private void sendDownloadStart(String pluginId) {
        Message message = new Message();
        message.what = 1;
        message.getData().putString("packageName", pluginId);
        handler.sendMessage(message);
    }

    /**
     * Message 2 is posted from onProgress for non-preload entities only; preload downloads never
     * reach the dialog.
     */
    private void sendDownloadProgress(String pluginId, long currentSize, long totalSize) {
        Message message = new Message();
        message.what = 2;
        message.getData().putString("packageName", pluginId);
        message.getData().putLong("downloadSize", currentSize);
        message.getData().putLong("totalSize", totalSize);
        handler.sendMessage(message);
    }

    /**
     * Carries a bare status code as what. Success uses 5; failures use the negative codes that
     * onError, onCancel, onFinish and loadPlugin set.
     */
    private void sendStateMessage(int what, String pluginId) {
        Message message = new Message();
        message.what = what;
        message.getData().putString("packageName", pluginId);
        handler.sendMessage(message);
    }

    /**
     * Replaces the static requester for every instance; it must be set before requestPlugin runs
     * to take effect for that request.
     */
    public static void setHttpRequester(IHttpRequester requester) {
        httpRequester = requester;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs PluginManager, and that thread must have one. Messages posted from pool and
     * worker threads are handled there, which keeps every dialog call on that thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            int what = msg.what;
            // Runs for every message, including codes with no case such as -11 and -12, so any
            // message puts the overlay into rootView.
            createDialog();
            switch (what) {
                // Start and progress only touch the bar while the dialog is neither in the
                // dex-loading state nor showing the summary, so a late message cannot pull it back
                // from those states.
                case 1: {
                    JSONObject object = calcDownloadProgress(false);
                    if (object != null) {
                        long downloadSize = object.optLong("downloadSize");
                        long totalSize = object.optLong("totalSize");
                        if (!dialog.isDexLoading() && !dialog.isSummaryShowing()) {
                            dialog.showDownloadProgress(downloadSize, totalSize);
                        }
                    }
                    break;
                }
                case 2: {
                    JSONObject object = calcDownloadProgress(false);
                    if (object != null) {
                        long downloadSize = object.optLong("downloadSize");
                        long totalSize = object.optLong("totalSize");
                        if (!dialog.isDexLoading() && !dialog.isSummaryShowing()) {
                            dialog.updateDownloadProgress(downloadSize, totalSize);
                        }
                    }
                    break;
                }
                // The finished update is applied unconditionally. Once no entity is at 1 or 2, the
                // bar is replaced by the dex-loading indicator, which then waits for message 5 or
                // a load error.
                case 3: {
                    JSONObject object = calcDownloadProgress(false);
                    if (object != null) {
                        long downloadSize = object.optLong("downloadSize");
                        long totalSize = object.optLong("totalSize");
                        dialog.updateDownloadProgress(downloadSize, totalSize);
                    }

                    Log.d("PluginManager", "::handleMessage download what = " + what + ","
                            + "isAllDownloaded: " + isAllDownloaded(false)
                            + ",isAllDexLoaded: " + isAllDexLoaded(false));
                    if (isAllDownloaded(false)) {
                        dialog.hideDownloadProgress();
                        dialog.showDexLoading();
                    }
                    break;
                }
                // Sent by loadDexClass and by loadPlugin for an already loaded plugin. The summary
                // appears only when every entity has settled, and failures are removed right after
                // being listed so they are not listed again.
                case 5: {
                    if (isAllDexLoaded(false)) {
                        dialog.hideDexLoading();
                        List<PluginEntity> failedEntities = getFailedEntities(false);
                        dialog.showSummary(failedEntities);
                        removeFailedEntities(false);
                    }
                    break;
                }
                // 下载异常
                case -5:
                case -4:
                case -3:
                case -2:
                case -1: {
                    // Download failures come from onError (requestPlugin passes -2 and -3) and
                    // from the MD5 mismatch (-5). A failure can be the last outstanding item, so
                    // both the download bar and the final summary are re-evaluated here.
                    Log.d("PluginManager", "::handleMessage downloadError what = " + what + ","
                            + "isAllDownloaded: " + isAllDownloaded(false)
                            + ",isAllDexLoaded: " + isAllDexLoaded(false));
                    if (isAllDownloaded(false)) {
                        dialog.hideDownloadProgress();
                    }
                    if (isAllDexLoaded(false)) {
                        dialog.hideDexLoading();
                        List<PluginEntity> failedEntities = getFailedEntities(false);
                        dialog.showSummary(failedEntities);
                        removeFailedEntities(false);
                    }
                    break;
                }
                // 加载dex异常
                case -9:
                case -8:
                case -7:
                case -6: {
                    // Unzip, empty-file and missing-dex failures from onFinish. Downloads are
                    // already over for that entity, so only the all-settled check and summary
                    // apply.
                    Log.d("PluginManager", "::handleMessage loadError what = " + what + ","
                            + "isAllDownloaded: " + isAllDownloaded(false)
                            + ",isAllDexLoaded: " + isAllDexLoaded(false));
                    if (isAllDexLoaded(false)) {
                        dialog.hideDexLoading();
                        List<PluginEntity> failedEntities = getFailedEntities(false);
                        dialog.showSummary(failedEntities);
                        removeFailedEntities(false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Adds up downloaded and total sizes over every entity in the map, including loaded and failed
     * ones. Example: A at 50 of 100 and B finished at 100 of 100 give downloadSize 150 and
     * totalSize 200. The object is never null; a put failure only leaves fields missing, which
     * optLong then reads as 0.
     */
    private JSONObject calcDownloadProgress(boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        long progressSize = 0;
        long totalSize = 0;
        if (pluginMap.size() > 0) {
            Set<String> keys = pluginMap.keySet();
            for (String key : keys) {
                PluginEntity pluginEntity = pluginMap.get(key);
                progressSize = progressSize + pluginEntity.getDownloadedSize();
                totalSize = totalSize + pluginEntity.getTotalSize();
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("downloadSize", progressSize);
            object.put("totalSize", totalSize);
        } catch (Exception exception) {
            SentryLogcatAdapter.d("PluginManager", ":: calcDownloadProgress error. " + exception);
        }
        return object;
    }

    /**
     * apk内置zip资源访问，检查是否存在并请求复制文件
     *
     * @return 返回true需要调用更新文件 ，否则不调用
     */
    private boolean checkAndRequestAsset(final PluginEntity pluginEntity) {
        // Without an expected MD5 there is nothing to compare the bundled zip against, so the
        // bundled asset is never used.
        if (TextUtils.isEmpty(pluginEntity.getMd5())) {
            Log.d("PluginManager", "checkAndRequestAsset: empty md5");
            return false;
        }
        // Asset folder layout is plugin id, version name, version code, for example
        // jsviewPlugin/demo/1.0/3.
        final String assetPath = "jsviewPlugin/" + pluginEntity.getPluginId() + "/" + pluginEntity.getVersion() + "/" + pluginEntity.getVersionCode();
        AssetManager assetManager = context.getAssets();
        InputStream input = null;
        DownloadProgressListener listener = new PluginDownloadProcess();
        try {
            // Only the first listed entry ending in "zip" is considered: a matching hash copies
            // it, and a different hash returns false without looking at later entries.
            final String[] files = assetManager.list(assetPath);
            int length = files.length;
            for (int i = 0; i < length; i++) {
                final String name = files[i];
                if (name.endsWith("zip")) {
                    input = assetManager.open(assetPath + "/" + name);
                    final String md5 = CommonUtils.getStreamMd5(input);
                    //copy
                    if (pluginEntity.getMd5().equals(md5)) {
                        // Rewinds the stream the hash consumed so the copy starts at the first
                        // byte; if reset fails, the IOException reaches the outer catch and the
                        // method returns false.
                        input.reset();
                        // Same directory and zip name that downloadPlugin uses, so onFinish sees
                        // an identical layout whichever way the zip arrived.
                        String pluginDir = Constants.PLUGIN_ROOT_DIR + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pluginEntity.getPluginId() + File.separator + pluginEntity.getVersionCode();
                        String pluginName = pluginEntity.getPluginId() + ".zip";
                        File file = new File(pluginDir, pluginName);
                        file.getParentFile().mkdirs();

                        // The entity's download URL is passed so getEntityByUrl in the listener
                        // can find it; start 0 and end 100 become the entity's downloaded and
                        // total sizes.
                        listener.onStart(pluginEntity.getDownloadUrl(), 0, 100, pluginDir, pluginName, pluginEntity.isPreload());
                        // The output is closed by try-with-resources even when a write fails; a
                        // failed write returns false, and the caller then falls back to the server
                        // request.
                        try (final FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                                output.write(buffer, 0, count);
                            }
                            output.flush();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            return false;
                        }
                        Log.d("PluginManager", "checkAndRequestAsset: asset copy success");
                        // Runs the same verify, unzip and load path as a network download, on the
                        // calling worker thread, before true tells requestPlugin to skip the
                        // server.
                        listener.onFinish(pluginEntity.getDownloadUrl(), 100, pluginDir, pluginName, pluginEntity.isPreload());
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Accepts three shapes of range: both bounds positive with min ≤ max, only min positive, or
     * only max positive. Examples: (4, 3, 5) true; (7, 3, 0) true; (6, 0, 5) false; (2, 6, 5)
     * false because min > max; any call with both bounds ≤ 0 is false.
     */
    private boolean checkVersionCode(int currentVersion, int minVersionCode, int maxVersionCode) {
        if (CommonUtils.isDebug()) {
            Log.d("PluginManager", "::checkVersionCode versionCode = " + currentVersion
                    + ",minVersionCode = " + minVersionCode
                    + ",maxVersionCode = " + maxVersionCode);
        }
        if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode
                && currentVersion >= minVersionCode && currentVersion <= maxVersionCode) {
            return true;
        } else if (minVersionCode > 0 && maxVersionCode <= 0 && currentVersion >= minVersionCode) {
            return true;
        } else if (minVersionCode <= 0 && maxVersionCode > 0 && currentVersion <= maxVersionCode) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on its own thread started by loadDexClass. It keeps the preloaded version and, once
     * more than three other numeric version folders exist, deletes those not among the three most
     * recently loaded.
     */
    private void cleanOldVersions(final String pluginId) {
        String pluginRootDir = Constants.PLUGIN_ROOT_DIR + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pluginId;
        File pluginRoot = new File(pluginRootDir);
        final int preLoadVersion = getPreLoadVersion(pluginId);
        if (!pluginRoot.exists()) {
            return;
        }
        // Names that are not integers are skipped after logging, and the preloaded version is
        // excluded so it is never deleted here. Example: folders 4, 5, 6, 7, 8 with preload 8
        // leave 4 to 7 as candidates.
        File[] versionFiles = pluginRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String fileName = file.getName();
                try {
                    int dirVersion = Integer.parseInt(fileName);
                    return dirVersion != preLoadVersion;
                } catch (Exception e) {
                    SentryLogcatAdapter.d("PluginManager", "diffVersionCode error. " + e);
                }
                return false;
            }
        });
        // 保留3个版本插件文件
        if (versionFiles != null && versionFiles.length > 3) {
            // Every name here passed parseInt in the filter, so parsing again cannot throw.
            // Example: candidates 4 to 7 and load records 7, 6, 5 newest first delete folder 4 and
            // its record. If no record exists, localEntities is null and every candidate is
            // deleted.
            PluginEntity[] localEntities = getLocalPluginEntities(pluginId);
            for (File file : versionFiles) {
                int versionCode = Integer.parseInt(file.getName());
                if (!hasVersion(localEntities, versionCode)) {
                    deleteVersionRecord(pluginId, versionCode, file);
                }
            }
        }
    }

    /**
     * Deletes the folder first, then removes the version key from that plugin's record and commits
     * only if the key was present. Any exception is swallowed, so a partial result (folder gone,
     * record kept) is possible.
     */
    private void deleteVersionRecord(String pluginId, int versionCode, File file) {
        try {
            if (file != null) {
                CommonUtils.deleteFile(file);
            }
            SharedPreferences.Editor editor = preferences.edit();
            String existStr = preferences.getString("sp_name_plugin_load", "");
            if (!"".equals(existStr)) {
                JSONObject existJson = new JSONObject(existStr);
                if (existJson.has(pluginId)) {
                    JSONObject versionJson = existJson.getJSONObject(pluginId);
                    if (versionJson.has(String.valueOf(versionCode))) {
                        versionJson.remove(String.valueOf(versionCode));
                        editor.putString("sp_name_plugin_load", existJson.toString());
                        editor.commit();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Rebuilds entities from the load record, one per stored version code, with min and max both
     * set to that code, sorted newest load time first. Returns null when the plugin has no record,
     * when the stored string is empty (new JSONObject("") throws) or when a key is not an integer.
     */
    public PluginEntity[] getLocalPluginEntities(String pluginId) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String existStr = preferences.getString("sp_name_plugin_load", "");
            JSONObject existJson = new JSONObject(existStr);
            if (existJson.has(pluginId)) {
                JSONObject versionJson = existJson.getJSONObject(pluginId);
                Iterator<String> versionIterator = versionJson.keys();
                List<PluginEntity> pluginEntities = new ArrayList<>();
                while (versionIterator.hasNext()) {
                    String versionCode = versionIterator.next();
                    long downloadTimeStamp = versionJson.optLong(versionCode);
                    PluginEntity pluginEntity = new PluginEntity();
                    pluginEntity.setPluginId(pluginId);
                    pluginEntity.setVersionCode(Integer.parseInt(versionCode));
                    pluginEntity.setMinVersionCode(pluginEntity.getVersionCode());
                    pluginEntity.setMaxVersionCode(pluginEntity.getVersionCode());
                    pluginEntity.setLoadTime(downloadTimeStamp);
                    pluginEntities.add(pluginEntity);
                }
                PluginEntity[] pluginEntityArray = new PluginEntity[pluginEntities.size()];
                pluginEntities.toArray(pluginEntityArray);
                // Sorts in descending load time so index 0 is the most recent; hasVersion and
                // cleanOldVersions rely on this order.
                Arrays.sort(pluginEntityArray, new Comparator<PluginEntity>() {
                    @Override
                    public int compare(PluginEntity lhs, PluginEntity rhs) {
                        if (lhs.getLoadTime() > rhs.getLoadTime()) {
                            return -1;
                        } else if (lhs.getLoadTime() < rhs.getLoadTime()) {
                            return 1;
                        }
                        return 0;
                    }
                });
                return pluginEntityArray;
            }
        } catch (Exception exception) {
            SentryLogcatAdapter.d("PluginManager", " error. " + exception);
        }
        return null;
    }

    /**
     * Linear scan returning the first entity whose URL equals the argument; ConcurrentHashMap has
     * no fixed iteration order, so if two entities share a URL either may be returned. Download
     * callbacks use this to map a URL back to its entity.
     */
    public PluginEntity getEntityByUrl(String downloadUrl, boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        Set<String> pluginIds = pluginMap.keySet();
        if (pluginIds != null && pluginIds.size() > 0) {
            for (String pluginId : pluginIds) {
                PluginEntity entity = pluginMap.get(pluginId);
                if (entity.getDownloadUrl().equals(downloadUrl)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Direct lookup in whichever map isPreLoad selects; null when the id was never cached or has
     * been removed.
     */
    public PluginEntity getEntity(String pluginId, boolean isPreLoad) {
        if (isPreLoad) {
            return preLoadPluginMap.get(pluginId);
        } else {
            return pluginMap.get(pluginId);
        }
    }

    /**
     * Returns null for an empty map and otherwise a list, possibly empty, of entities whose code
     * is in the failure list; the handler passes either result to showSummary.
     */
    public List<PluginEntity> getFailedEntities(boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        Set<String> keys = pluginMap.keySet();
        if (keys != null && keys.size() > 0) {
            List<PluginEntity> entities = new ArrayList<>();
            for (String key : keys) {
                PluginEntity pluginEntity = pluginMap.get(key);
                int status = pluginEntity.getErrorCode();
                if (isFailureStatus(status)) {
                    entities.add(pluginEntity);
                }
            }
            return entities;
        }
        return null;
    }

    /**
     * Reads a separate key in the same preferences file, holding one version code per plugin id.
     * Returns -1 when there is no record or the stored string does not parse, which includes the
     * empty default.
     */
    public int getPreLoadVersion(String pluginId) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String existStr = preferences.getString("sp_name_pre_plugin_load", "");
            JSONObject existJson = new JSONObject(existStr);
            if (existJson.has(pluginId)) {
                return existJson.getInt(pluginId);
            }
        } catch (Exception exception) {
            SentryLogcatAdapter.d("PluginManager", " error. " + exception);
        }
        return -1;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Fixed string, independent of any plugin or preference data.
     */
    public String getSdkVersion() {
        return "1.2.29";
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Builds the loader, then, for an entity in the non-preload map only, stores it, marks the
     * entity loaded, records the load time, posts message 5, reports step 4 and calls every
     * listener. The loader is returned even when no entity is found, in which case no callbacks
     * run.
     */
    public DexClassLoader loadDexClass(final String pluginId, String dexPath, String odexRootDir, String libPath) {
        if (CommonUtils.isDebug()) {
            Log.d("PluginManager", "::loadDexClass dexPath = " + dexPath
                    + ",odexDir = " + odexRootDir
                    + ",libsDir = " + libPath);
        }
        // The parent is the system class loader, not the loader of the app's own classes.
        ClassLoader parent = ClassLoader.getSystemClassLoader();
        final DexClassLoader dexClassLoader;
        // An empty lib path is passed as null so no native library directory is registered.
        if (libPath != null && !"".equals(libPath)) {
            dexClassLoader = new DexClassLoader(dexPath, odexRootDir, libPath, parent);
        } else {
            dexClassLoader = new DexClassLoader(dexPath, odexRootDir, null, parent);
        }
        // dispatch callback
        PluginEntity entity = pluginMap.get(pluginId);
        if (CommonUtils.isDebug()) {
            Log.d("PluginManager", "entity = " + entity);
        }
        // Only the non-preload map is consulted; the preload path in onFinish sets its own status
        // and never calls this method.
        if (entity != null) {
            List<DexLoadListener> listeners = entity.getListeners();
            entity.setClassLoader(dexClassLoader);
            entity.setLoadTime(System.currentTimeMillis());
            // Code 5 is what isAllDexLoaded counts as settled. It is set before message 5 is
            // posted so the handler's check sees this entity as finished.
            entity.setErrorCode(5);
            recordDexLoadInfo(entity.getPluginId(), entity.getVersionCode(), entity.getLoadTime());
            sendStateMessage(5, entity.getPluginId());

            dispatchLoadProgress(pluginId, entity.isPreload(), 4, null);
            if (listeners != null) {
                for (DexLoadListener listener : listeners) {
                    listener.onDexLoaded(pluginId, entity.isPreload(), entity.getVersion(), dexClassLoader);
                }
            }
            // remove old version directories of this plugin
            new Thread(new Runnable() {
                // Old-version cleanup runs on a separate thread after listeners have been told, so
                // deleting folders does not delay the callbacks.
                @Override
                public void run() {
                    cleanOldVersions(pluginId);
                }
            }).start();
        }
        // Also used directly by loadPlugin for versions already on disk, where the entity is in
        // the map because loadPlugin cached it just before.
        return dexClassLoader;
    }

    /**
     * Returns -1 for a missing id or an unusable version range, 1 or -2 when a preload for the id
     * is already cached, and 0 otherwise, including when work continues asynchronously or the
     * cached version fails the range check. Results of asynchronous work reach the listener
     * through the entity.
     */
    public int loadPlugin(final PluginEntity requestEntity, DexLoadListener listener) {
        final String downloadUrl = requestEntity.getDownloadUrl();
        final String pluginId = requestEntity.getPluginId();
        final String loadStartCallback = requestEntity.getLoadStartCallback();
        final String jsEvent = requestEntity.getJsEvent();
        final int minVersionCode = requestEntity.getMinVersionCode();
        final int maxVersionCode = requestEntity.getMaxVersionCode();
        boolean isPreLoad = requestEntity.isPreload();
        // No entity is cached for a null or empty id, so only this listener hears about it, with
        // code -1.
        if (pluginId == null || pluginId.isEmpty()) {
            Log.d("PluginManager", "packageName is null.");
            if (listener != null) {
                listener.onDexLoadError(pluginId, isPreLoad, -1);
            }
            return -1;
        }
        if (CommonUtils.isDebug()) {
            ConcurrentHashMap<String, PluginEntity> pluginMap = PluginManager.pluginMap;
            Log.d("PluginManager", "mPluginMap = " + pluginMap);
            if (isPreLoad) {
                pluginMap = preLoadPluginMap;
            }
            if (pluginMap != null) {
                Set<String> keySet = pluginMap.keySet();
                for (String key : keySet) {
                    PluginEntity entity = pluginMap.get(key);
                    Log.d("PluginManager", "key = " + key);
                    if (entity != null) {
                        Log.d("PluginManager", "pluginEntity packageName = " + entity.getPluginId());
                    } else {
                        Log.d("PluginManager", "pluginEntity is null");
                    }
                }
            }
        }
        // First request for this id in this map: the listener is attached and the request itself
        // becomes the cached entity, so later calls and download callbacks find this same object.
        PluginEntity cachedEntity = getEntity(pluginId, isPreLoad);
        if (cachedEntity == null) {
            if (CommonUtils.isDebug()) {
                Log.d("PluginManager", "cachedEntity is null.");
            }
            // update listeners;
            requestEntity.addListener(listener);
            // enter into cache queue
            cachePluginEntity(requestEntity);
            // prepare latest files
            JSONObject jsonObject = checkLocalPlugin(requestEntity);
            // No usable local version, so a version to fetch is chosen: max when it is positive
            // (alone or in a valid range), else min when only min is positive. Examples: (2, 5)
            // fetches 5, (0, 5) fetches 5, (2, 0) fetches 2, and (6, 5) or (0, 0) reports -1.
            if (jsonObject == null) {
                if (CommonUtils.isDebug()) {
                    Log.d("PluginManager", "minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
                }
                // no local version, pick the version to fetch
                if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
                    requestEntity.setVersionCode(maxVersionCode);
                } else if (minVersionCode <= 0 && maxVersionCode > 0) {
                    requestEntity.setVersionCode(maxVersionCode);
                } else if (minVersionCode > 0 && maxVersionCode <= 0) {
                    requestEntity.setVersionCode(minVersionCode);
                } else {
                    // The entity was cached above, so it stays in the map carrying -1 after
                    // listeners are told.
                    Log.d("PluginManager", "STATE_PLUGIN_REQUEST_PARAMS_ERROR");
                    requestEntity.setErrorCode(-1);
                    sendStateMessage(-1, requestEntity.getDownloadUrl());
                    dispatchLoadError(pluginId, isPreLoad, -1, null);
                    return -1;
                }
                // Marked downloading before the start notice, so the event carries code 1 and the
                // callback first_load true. jsEvent takes precedence over loadStartCallback, and
                // only one of them fires.
                requestEntity.setDownloading(true);
                // trigger callback
                try {
                    // trigger callback
                    if (jsEvent != null && !jsEvent.isEmpty()) {
                        JSONObject exeObject = new JSONObject();
                        exeObject.put("status", 1);
                        if (requestEntity.isDownloading()) {
                            exeObject.put("code", 1);
                        } else {
                            exeObject.put("code", 2);
                        }
                        pluginInterface.emitEvent(jsEvent, exeObject.toString());
                    } else if (loadStartCallback != null && !"".equals(loadStartCallback)) {
                        JSONObject exeObject = new JSONObject();
                        exeObject.put("first_load", requestEntity.isDownloading());
                        pluginInterface.evaluateJsFunction(loadStartCallback, exeObject.toString());
                    }
                } catch (Exception exception) {
                    SentryLogcatAdapter.d("PluginManager", "callback " + loadStartCallback + " error." + exception);
                }
                // With a URL the zip is fetched directly; without one requestPlugin resolves it,
                // trying a bundled asset first.
                if (downloadUrl != null && !"".equals(downloadUrl)) {
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "download");
                    }
                    String downloadUrlMd5 = requestEntity.getMd5();
                    // A missing expected MD5 is taken from the URL when one can be extracted;
                    // onFinish compares the downloaded file against this value.
                    if (downloadUrlMd5 == null || "".equals(downloadUrlMd5)) {
                        String urlMd5 = CommonUtils.extractMd5FromUrl(downloadUrl);
                        if (CommonUtils.isDebug()) {
                            Log.d("PluginManager", "downloadUrl contains md5 = " + urlMd5);
                        }
                        if (urlMd5 != null && !"".equals(urlMd5)) {
                            requestEntity.setMd5(urlMd5);
                        }
                    }
                    downloadPlugin(requestEntity);
                } else {
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "requestPlugin");
                    }
                    requestPlugin(requestEntity);
                }
            } else {
                // 存在已经下载完成的插件逻辑
                String dexPath = jsonObject.optString("key_dex");
                // Uses the paths found by checkLocalPlugin. key_lib is absent when there is no lib
                // folder, so optString returns "" and the ABI step is skipped. key_versionCode is
                // stored as a string, and optInt converts a numeric string, so "5" reads as 5.
                String odexRootDir = jsonObject.optString("key_odex");
                String libPath = jsonObject.optString("key_lib");
                int versionCode = jsonObject.optInt("key_versionCode");
                // If the chosen local version is the one a preload fetched, only the preload
                // record is removed (deleteOldPlugin false), keeping the folder now being loaded.
                int preLoadVersion = getPreLoadVersion(pluginId);
                // delete pre_load plugin
                if (preLoadVersion == versionCode) {
                    deletePreLoadPlugin(pluginId, false);
                }
                // Picks the device ABI subfolder, else armeabi-v7a, else leaves the lib root.
                // Example: lib containing only armeabi-v7a on a device whose getAbi returns
                // arm64-v8a resolves to lib/armeabi-v7a.
                if (libPath != null && libPath.length() > 0) {
                    String abi = CommonUtils.getAbi();
                    File abiLibDir = new File(libPath + File.separator + abi);
                    File armV7LibDir = new File(libPath + File.separator + "armeabi-v7a");
                    if (abiLibDir.exists()) {
                        libPath = libPath + File.separator + abi;
                    } else if (armV7LibDir.exists()) {
                        libPath = libPath + File.separator + "armeabi-v7a";
                    }
                }
                if (CommonUtils.isDebug()) {
                    Log.d("PluginManager", "dexPath = " + dexPath);
                    Log.d("PluginManager", "odexPath = " + odexRootDir);
                    Log.d("PluginManager", "versionCode = " + versionCode);
                    Log.d("PluginManager", "libPath = " + libPath);
                }
                // The version is set before loading so loadDexClass records the load time under
                // the local version code.
                requestEntity.setVersionCode(versionCode);
                requestEntity.setDownloading(false);
                // trigger callback
                try {
                    // trigger callback
                    if (jsEvent != null && !jsEvent.isEmpty()) {
                        JSONObject exeObject = new JSONObject();
                        exeObject.put("status", 1);
                        if (requestEntity.isDownloading()) {
                            exeObject.put("code", 1);
                        } else {
                            exeObject.put("code", 2);
                        }
                        pluginInterface.emitEvent(jsEvent, exeObject.toString());
                    } else if (loadStartCallback != null && !"".equals(loadStartCallback)) {
                        JSONObject exeObject = new JSONObject();
                        exeObject.put("first_load", requestEntity.isDownloading());
                        pluginInterface.evaluateJsFunction(loadStartCallback, exeObject.toString());
                    }
                } catch (Exception exception) {
                    SentryLogcatAdapter.d("PluginManager", "callback " + loadStartCallback + " error." + exception);
                }
                // load plugin
                this.loadDexClass(pluginId, dexPath, odexRootDir, libPath);
            }
        } else {
            // A preload already cached for this id never gains the new listener and nothing new is
            // started. A same-version request copies the cached status and returns 1; a different
            // version gets -12 and returns -2.
            if (isPreLoad) {
                // 后台预加载进行中，再次预加载？直接返回预加载中
                if (cachedEntity.getVersionCode() == requestEntity.getVersionCode()) {
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "There is a same version cachedPreEntity in downloading");
                    }
                    if (listener != null) {
                        requestEntity.setErrorCode(cachedEntity.getErrorCode());
                    }
                    return 1;
                } else {
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "There is a other version cachedPreEntity in downloading");
                    }
                    if (listener != null) {
                        requestEntity.setErrorCode(-12);
                    }
                    return -2;
                }
            } else {
                // 版本校验
                int cachedVersion = cachedEntity.getVersionCode();
                // A normal entity already cached for this id is reused only if its version falls
                // within the new request's range.
                if (checkVersionCode(cachedVersion, minVersionCode, maxVersionCode)) {
                    DexClassLoader dexClassLoader = cachedEntity.getClassLoader();
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "dexClassLoader = " + dexClassLoader);
                    }
                    // No class loader yet means the cached entity is still downloading or loading,
                    // so this listener joins its list and is called by the same dispatch as
                    // earlier ones.
                    if (dexClassLoader == null) {
                        // 下载和加载的过程中
                        requestEntity.setDownloading(true);
                        try {
                            // trigger callback
                            if (jsEvent != null && !jsEvent.isEmpty()) {
                                JSONObject exeObject = new JSONObject();
                                exeObject.put("status", 1);
                                if (requestEntity.isDownloading()) {
                                    exeObject.put("code", 1);
                                } else {
                                    exeObject.put("code", 2);
                                }
                                pluginInterface.emitEvent(jsEvent, exeObject.toString());
                            } else if (loadStartCallback != null && !"".equals(loadStartCallback)) {
                                JSONObject exeObject = new JSONObject();
                                exeObject.put("first_load", requestEntity.isDownloading());
                                pluginInterface.evaluateJsFunction(loadStartCallback, exeObject.toString());
                            }
                        } catch (Exception exception) {
                            SentryLogcatAdapter.d("PluginManager", "callback " + loadStartCallback + " error." + exception);
                        }
                        cachedEntity.addListener(listener);
                    } else {
                        if (CommonUtils.isDebug()) {
                            Log.d("PluginManager", "listener = " + listener);
                        }
                        // Already loaded: the listener is answered at once on the calling thread
                        // with the cached loader; with a null listener nothing is sent.
                        if (listener != null) {
                            requestEntity.setDownloading(false);
                            // trigger callback
                            try {
                                // trigger callback
                                if (jsEvent != null && !jsEvent.isEmpty()) {
                                    JSONObject exeObject = new JSONObject();
                                    exeObject.put("status", 1);
                                    if (requestEntity.isDownloading()) {
                                        exeObject.put("code", 1);
                                    } else {
                                        exeObject.put("code", 2);
                                    }
                                    pluginInterface.emitEvent(jsEvent, exeObject.toString());
                                } else if (loadStartCallback != null && !"".equals(loadStartCallback)) {
                                    JSONObject exeObject = new JSONObject();
                                    exeObject.put("first_load", requestEntity.isDownloading());
                                    pluginInterface.evaluateJsFunction(loadStartCallback, exeObject.toString());
                                }
                            } catch (Exception exception) {
                                SentryLogcatAdapter.d("PluginManager", "callback " + loadStartCallback + " error." + exception);
                            }
                            // trigger callback
                            requestEntity.setErrorCode(5);
                            // Posts message 5 with the download URL in the bundle; the handler
                            // reads only what, so it re-runs the all-settled check and may show
                            // the summary.
                            sendStateMessage(5, requestEntity.getDownloadUrl());
                            listener.onDexLoaded(pluginId, isPreLoad, requestEntity.getVersion(), dexClassLoader);
                        }
                    }
                } else {
                    if (CommonUtils.isDebug()) {
                        Log.d("PluginManager", "checkVersionCode false");
                    }
                    // A version mismatch is reported only to this listener; -12 has no handler
                    // case, so the dialog gains no bar or summary from it.
                    if (listener != null) {
                        requestEntity.setErrorCode(-12);
                        sendStateMessage(-12, requestEntity.getDownloadUrl());
                        listener.onDexLoadError(pluginId, isPreLoad, -12);
                    }
                }
            }
        }
        // Reached for the asynchronous paths and for immediate load, error or mismatch replies
        // alike.
        return 0;
    }

    /**
     * The first entity cached for an id is kept; later requests for the same id are not stored,
     * which is why loadPlugin works with cachedEntity in that case.
     */
    public void cachePluginEntity(PluginEntity requestEntity) {
        if (requestEntity == null || "".equals(requestEntity.getPluginId())) {
            return;
        }
        String pluginId = requestEntity.getPluginId();
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (requestEntity.isPreload()) {
            pluginMap = preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        PluginEntity cachedEntity = pluginMap.get(pluginId);
        if (cachedEntity == null) {
            pluginMap.put(pluginId, requestEntity);
        }
    }

    /**
     * Interrupts the running download and clears the task and future references, but keeps the
     * entity and its status in the map. onFinish calls this after a completed download, where
     * cancelling a finished Future has no effect.
     */
    public void cancelDownload(String pluginId, boolean isPreLoad) {
        ConcurrentHashMap<String, PluginEntity> pluginMap;
        if (isPreLoad) {
            pluginMap = PluginManager.preLoadPluginMap;
        } else {
            pluginMap = PluginManager.pluginMap;
        }
        Set<String> sets = pluginMap.keySet();
        if (sets != null) {
            Iterator<String> iterator = sets.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                PluginEntity entity = pluginMap.get(key);
                String entityPackageName = entity.getPluginId();
                if (entityPackageName.equals(pluginId)) {
                    // 取消之前的下载
                    if (entity.getLoadFuture() != null) {
                        entity.getLoadFuture().cancel(true);
                    }
                    entity.setDownloadTask(null);
                    entity.setLoadFuture(null);
                }
            }
        }
    }

    /*
     * 向服务器请求获取下载链接
     */
    public void requestPlugin(final PluginEntity entity) {
        // Everything runs on a new thread, so checkAndRequestAsset, the HTTP call and the
        // follow-up downloadPlugin do not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A matching bundled zip has already been handed to onFinish, so the server is not
                // asked.
                if (checkAndRequestAsset(entity)) {
                    Log.d("PluginManager", "checkAndRequestAsset: true");
                    return;
                }
                Log.d("PluginManager", "checkAndRequestAsset: false");
                StringBuffer requestUrl = new StringBuffer();
                InputStream inputStream = null;
                InputStreamReader inr = null;
                BufferedReader brd = null;
                DownloadProgressListener listener = new PluginDownloadProcess();
                String packageName = null;
                boolean isPreLoad = false;
                try {
                    packageName = entity.getPluginId();
                    isPreLoad = entity.isPreload();
                    String version = entity.getVersion();
                    int versionCode = entity.getVersionCode();
                    String name = entity.getName();
                    // get plugin data requestUrl
                    requestUrl.append(CommonUtils.getBaseParams());
                    // Query parameters follow the base parameters, giving for example
                    // …packageName=demo&versionName=1.0&versionCode=3&platform=name, where
                    // platform comes from the entity's name.
                    requestUrl.append("packageName=");
                    requestUrl.append(packageName);
                    requestUrl.append("&versionName=");
                    requestUrl.append(version);
                    requestUrl.append("&versionCode=");
                    requestUrl.append(versionCode);
                    requestUrl.append("&platform=");
                    requestUrl.append(name);
                    Log.d("PluginManager", "::requestPlugin requestUrl = " + requestUrl.toString());
                    HttpRequest request = new HttpRequest();
                    request.setMethod("GET");
                    request.setUrl(requestUrl.toString());
                    String cookieString;
                    // Any failure reading WebView cookies only drops the Cookie header; the
                    // request still goes out.
                    try {
                        cookieString = CookieManager.getInstance().getCookie(requestUrl.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        cookieString = null;
                    }
                    if (cookieString != null && !cookieString.isEmpty()) {
                        request.addHeader("Cookie", cookieString);
                    }
                    // Only status 200 is read; other statuses report -3.
                    IHttpResponse response = getHttpRequester().execute(request);
                    if (response.getStatusCode() == 200) {
                        inputStream = response.getInputStream();
                        inr = new InputStreamReader(inputStream, "UTF-8");
                        // Lines are joined without separators, which still yields valid JSON for a
                        // JSON body.
                        brd = new BufferedReader(inr, 8 * 1024);
                        StringBuffer sb = new StringBuffer();
                        String line;
                        while ((line = brd.readLine()) != null) {
                            sb.append(line);
                        }
                        if (CommonUtils.isDebug()) {
                            Log.d("PluginManager", "::requestPlugin = " + sb.toString());
                        }
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        int code = jsonObject.getInt("code");
                        // Expected shape is {"code":0,"data":{"url":…}}; a missing field throws,
                        // is caught below and reports -3.
                        if (code == 0) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            String downloadUrl = dataObject.getString("url");
                            // An empty URL reports -2; the requestUrl passed as url does not match
                            // any entity's download URL, so onError falls back to the plugin-id
                            // lookup in the non-preload map.
                            if ("".equals(downloadUrl)) {
                                if (CommonUtils.isDebug()) {
                                    SentryLogcatAdapter.d("PluginManager", "::requestPlugin downloadUrl is " + downloadUrl);
                                }
                                listener.onError(requestUrl.toString(), null, packageName, isPreLoad, -2);
                                return;
                            } else {
                                String downloadUrlMd5 = CommonUtils.extractMd5FromUrl(downloadUrl);
                                if (CommonUtils.isDebug()) {
                                    Log.d("PluginManager", "downloadUrl = " + downloadUrl + ",md5 = " + downloadUrlMd5);
                                }
                                // Both URL and MD5 are replaced with the server's values; the MD5
                                // is whatever can be extracted from the new URL.
                                entity.setDownloadUrl(downloadUrl);
                                entity.setMd5(downloadUrlMd5);
                                downloadPlugin(entity);
                            }
                        } else {
                            listener.onError(requestUrl.toString(), null, packageName, isPreLoad, -3);
                            return;
                        }
                    } else {
                        // A non-200 status reports -3 through the same onError path as a non-zero
                        // response code.
                        listener.onError(requestUrl.toString(), null, packageName, isPreLoad, -3);
                    }
                } catch (Exception exception) {
                    Log.d("PluginManager", "::requestPlugin error. " + exception);
                    // Any exception, including JSON parsing and network errors, ends in -3.
                    listener.onError(requestUrl.toString(), null, packageName, isPreLoad, -3);
                } finally {
                    // Each stream is closed separately; a failure closing one is printed and skips
                    // the closes after it.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (inr != null) {
                            inr.close();
                        }

                        if (brd != null) {
                            brd.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * When the last listener is removed, the download is cancelled; the entity stays cached with
     * its current status.
     */
    public void unregisterListener(String pluginId, DexLoadListener listener, boolean isPreLoad) {
        PluginEntity entity;
        if (isPreLoad) {
            entity = preLoadPluginMap.get(pluginId);
        } else {
            entity = pluginMap.get(pluginId);
        }
        if (entity != null) {
            entity.removeListener(listener);
            List<DexLoadListener> listeners = entity.getListeners();
            if (listeners != null) {
                if (listeners.size() <= 0) {
                    cancelDownload(pluginId, isPreLoad);
                }
            }
        }
    }

    /**
     * Keeps one preload version per plugin. Example: record {"demo":3} and a call with ("demo", 4)
     * deletes folder demo/3, drops its record and writes {"demo":4}; a call with ("demo", 3)
     * changes nothing.
     */
    public void addPreLoadRecord(String pluginId, int versionCode) {
        try {
            int preLoadVersion = getPreLoadVersion(pluginId);
            if (preLoadVersion == versionCode) {
                return;
            }
            // -1 means no record, so only a real earlier preload has its folder deleted.
            if (preLoadVersion >= 0) {
                deletePreLoadPlugin(pluginId, true);
            }
            SharedPreferences.Editor editor = preferences.edit();
            String existStr = preferences.getString("sp_name_pre_plugin_load", "");
            JSONObject existJson;
            if (!"".equals(existStr)) {
                existJson = new JSONObject(existStr);
            } else {
                existJson = new JSONObject();
            }
            // put replaces any value for the id; the other plugins' entries in the same JSON are
            // kept.
            existJson.put(pluginId, versionCode);
            editor.putString("sp_name_pre_plugin_load", existJson.toString());
            editor.commit();
        } catch (Exception exception) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sp_name_plugin_load", "");
            editor.commit();
            SentryLogcatAdapter.d("PluginManager", ":: addPreLoadPluginRecord error. " + exception);
        }
    }

    /*
     * 检查插件是否存在
     */
    public JSONObject checkLocalPlugin(final PluginEntity entity) {
        // Finds the version folder to reuse and returns its dex, odex and optional lib paths, or
        // null when no folder passes every check.
        JSONObject retJson = null;
        final String pluginId = entity.getPluginId();
        final int minVersionCode = entity.getMinVersionCode();
        final int maxVersionCode = entity.getMaxVersionCode();
        String pluginRootDir = Constants.PLUGIN_ROOT_DIR
                + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pluginId;
        // find the best version
        File pluginRootFile = new File(pluginRootDir);
        // Keeps folders whose numeric name is inside the request's range. parseInt runs without a
        // catch, so every entry under the plugin root must have an integer name for this to
        // return.
        File[] versionFiles = pluginRootFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String baseName = file.getName().trim();
                int versionCode = Integer.parseInt(baseName);
                return checkVersionCode(versionCode, minVersionCode, maxVersionCode);
            }
        });
        // The in-range folders go to CommonUtils.selectHighestVersionDir, and the folder it
        // returns is the one validated below.
        File targetPluginFile = CommonUtils.selectHighestVersionDir(versionFiles);
        if (CommonUtils.isDebug()) {
            Log.d("PluginManager", "targetPluginFile = " + targetPluginFile);
        }
        if (targetPluginFile == null) {
            return null;
        } else {
            // A zero-length entry at the top level rejects the version, matching the check
            // onFinish makes after unzipping.
            File[] emptyFiles = targetPluginFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() == 0;
                }
            });
            // Beyond having no empty files, a usable version folder needs at least one .dex file
            // and an entry named odex; lib is optional.
            if (emptyFiles == null || emptyFiles.length <= 0) {
                File[] dexFiles = targetPluginFile.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.getName().endsWith(".dex")) {
                            return true;
                        }
                        return false;
                    }
                });
                if (dexFiles != null && dexFiles.length != 0) {
                    File[] odexFiles = targetPluginFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            if (file.getName().equals("odex")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    if (odexFiles != null && odexFiles.length != 0) {
                        File[] libFiles = targetPluginFile.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                if (file.getName().equals("lib")) {
                                    return true;
                                }
                                return false;
                            }
                        });
                        try {
                            retJson = new JSONObject();
                            // The first .dex in listing order is used, the same choice onFinish
                            // makes.
                            String dexPath = dexFiles[0].getAbsolutePath();
                            String odexPath = odexFiles[0].getAbsolutePath();
                            String versionCode = targetPluginFile.getName();
                            retJson.put("key_dex", dexPath);
                            retJson.put("key_odex", odexPath);
                            // The version code is the folder name as a string, which loadPlugin
                            // reads back with optInt.
                            retJson.put("key_versionCode", versionCode);
                            if (libFiles != null && libFiles.length > 0) {
                                String libPath = libFiles[0].getAbsolutePath();
                                retJson.put("key_lib", libPath);
                            }
                            if (CommonUtils.isDebug()) {
                                Log.d("PluginManager", "::checkLocal retJson = " + retJson.toString());
                            }
                            return retJson;
                        } catch (Exception exception) {
                            SentryLogcatAdapter.d("PluginManager", "::check error. " + exception);
                        }
                    } else {
                        Log.d("PluginManager", "odexFiles isn't exist." + "So return.");
                    }
                } else {
                    Log.d("PluginManager", "dexFiles isn't exist." + "So return.");
                }
            } else {
                Log.d("PluginManager", "emptyFiles exist." + " So return");
            }
        }
        // Also reached when building the JSON throws, so callers see null the same as a missing
        // version.
        return null;
    }

    /**
     * 删除预加载版本信息
     */
    public void deletePreLoadPlugin(String pluginId, boolean deleteOldPlugin) {
        // No-op when there is no record for the id; otherwise the record is removed, and the
        // folder too when deleteOldPlugin is true.
        try {
            SharedPreferences.Editor editor = preferences.edit();
            String preLoadStr = preferences.getString("sp_name_pre_plugin_load", "");
            Log.d("PluginManager", "pre_load_plugin_str: " + preLoadStr);
            if (!"".equals(preLoadStr)) {
                JSONObject preLoadJson = new JSONObject(preLoadStr);
                if (preLoadJson.has(pluginId)) {
                    int versionCode = preLoadJson.getInt(pluginId);
                    // addPreLoadRecord passes true to discard the replaced preload; loadPlugin
                    // passes false because that folder is being loaded.
                    if (deleteOldPlugin) {
                        // delete old dir
                        String preLoadDir = Constants.PLUGIN_ROOT_DIR + context.getPackageName() + File.separator + "plugins_dir" + File.separator + pluginId + File.separator + versionCode;
                        File preLoadFile = new File(preLoadDir);
                        if (preLoadFile.exists()) {
                            CommonUtils.deleteFile(preLoadFile);
                        }
                    }
                    preLoadJson.remove(pluginId);
                    editor.putString("sp_name_pre_plugin_load", preLoadJson.toString());
                    editor.commit();
                }
            }
        } catch (Exception exception) {
            SentryLogcatAdapter.d("PluginManager", ":: delPreLoadPlugin error. " + exception);
        }
    }

    /*
     * 下载并校验和解压插件文件
     */
    public void downloadPlugin(PluginEntity entity) {
        // A null entity or empty URL returns without any callback, so the entity keeps its current
        // status.
        if (entity == null || "".equals(entity.getDownloadUrl())) {
            if (CommonUtils.isDebug()) {
                SentryLogcatAdapter.d("PluginManager", "::download entity is null or downloadUrl is illegal");
            }
            return;
        }
        final String downloadUrl = entity.getDownloadUrl();
        final String packageName = entity.getPluginId();
        final int versionCode = entity.getVersionCode();
        // Layout is root, app package name, plugins_dir, plugin id, version code; for example
        // …/plugins_dir/demo/5/demo.zip, the same path checkAndRequestAsset writes to.
        String pluginDir = Constants.PLUGIN_ROOT_DIR
                + context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName + File.separator + versionCode;
        String pluginName = packageName + ".zip";
        // Progress comes back through a new PluginDownloadProcess, which finds the entity again by
        // its download URL.
        final DownloadTask loader = new DownloadTask(downloadUrl, pluginDir, pluginName, entity.isPreload(), new PluginDownloadProcess());
        // create task
        Future<?> future = threadPool.submit(loader);
        // Stored so cancelDownload can interrupt the Future and clear both references.
        entity.setDownloadTask(loader);
        entity.setLoadFuture(future);
    }

    /**
     * Also sets the interface loadPlugin uses for start notices, so it should be called before
     * loadPlugin for those to be delivered.
     */
    public PluginBridge createPluginBridge(PluginBaseInterface pluginBaseInterface) {
        this.pluginInterface = pluginBaseInterface;
        return new PluginBridge(context, activity, pluginBaseInterface, this);
    }

    /**
     * Null until a loader has been stored; the preload path in onFinish stores none, so preload
     * entries stay null here.
     */
    public DexClassLoader getDexClassLoader(String pluginId, boolean isPreLoad) {
        PluginEntity entity;
        if (isPreLoad) {
            entity = preLoadPluginMap.get(pluginId);
        } else {
            entity = pluginMap.get(pluginId);
        }
        if (entity != null) {
            return entity.getClassLoader();
        }
        return null;
    }

    /**
     * The preferences file shares its name with the load-record key, and the separate preload key
     * sits in the same file.
     */
    public PluginManager(Context activityContext, Activity activity, View rootView) {
        this.context = activityContext;
        this.activity = activity;
        this.rootView = rootView;
        preferences = activityContext.getSharedPreferences("sp_name_plugin_load", Context.MODE_PRIVATE);
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        // Float division keeps the fraction, for example 1080 / 1280.0f = 0.84375.
        scale = screenWidth / 1280.0f;
    }

    /**
     * Receives DownloadTask callbacks on pool threads and direct calls from checkAndRequestAsset.
     * Each callback finds the entity by URL and sets its status: 1 on start, 2 on progress and 3
     * on finish.
     */
    private class PluginDownloadProcess implements DownloadProgressListener {

        /**
         * Verifies, unzips and validates the finished zip, then loads a normal plugin or records a
         * preload. Any failure sets a negative code, deletes the version folder through
         * dispatchLoadError and stops.
         */
        @Override
        public void onFinish(String url, long size, String dirPath, String fileName, boolean isPreLoad) {
            PluginEntity entity = getEntityByUrl(url, isPreLoad);
            if (entity == null) {
                return;
            }
            String innerPackageName = entity.getPluginId();
            // Clears the stored task and future now that the download is over; the entity keeps
            // its place in the map.
            cancelDownload(innerPackageName, isPreLoad);
            entity.setDownloadedSize(size);
            // Total is set to the final size so calcDownloadProgress counts this entity as fully
            // downloaded.
            entity.setTotalSize(size);
            entity.setErrorCode(3);
            if (!isPreLoad) {
                sendDownloadFinished(innerPackageName, size, size);
            }
            dispatchLoadProgress(innerPackageName, isPreLoad, 2, null);
            File unzipFile = new File(dirPath + File.separator + fileName);
            //校验md5
            String fileMD5 = CommonUtils.getFileMd5(dirPath + File.separator + fileName);
            // A hash differing from the expected MD5 fails with -5; the zip is deleted and then
            // the whole version folder.
            if (!fileMD5.equals(entity.getMd5())) {
                entity.setErrorCode(-5);
                if (!isPreLoad) {
                    sendStateMessage(-5, entity.getPluginId());
                }
                //删除异常zip
                unzipFile.delete();
                dispatchLoadError(innerPackageName, isPreLoad, -5, dirPath);
                return;
            }
            // On success the zip is removed after extraction and step 3 is reported; an unzip
            // failure gives -6 and deletes the folder.
            try {
                // unzip
                CommonUtils.unzip(unzipFile, dirPath);
                // dispatch callback,
                unzipFile.delete();
                dispatchLoadProgress(innerPackageName, isPreLoad, 3, null);
            } catch (Exception exception) {
                SentryLogcatAdapter.d("PluginManager", "unZip error. " + exception);
                entity.setErrorCode(-6);
                if (!isPreLoad) {
                    sendStateMessage(-6, entity.getPluginId());
                }
                dispatchLoadError(innerPackageName, isPreLoad, -6, dirPath);
                return;
            }
            File pluginDir = new File(dirPath);
            File[] emptyFiles = pluginDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() == 0;
                }
            });
            // Any zero-length top-level file after extraction gives -7 and deletes the folder, the
            // same rule checkLocalPlugin applies to stored versions.
            if (emptyFiles != null && emptyFiles.length > 0) {
                // 解压后删除空包
                entity.setErrorCode(-7);
                if (!isPreLoad) {
                    sendStateMessage(-7, entity.getPluginId());
                }
                dispatchLoadError(innerPackageName, isPreLoad, -7, dirPath);
                return;
            }
            // convert path
            File[] dexFiles = pluginDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.getName().endsWith(".dex")) {
                        return true;
                    }
                    return false;
                }
            });
            // Without a .dex at the top level nothing can be loaded, so -8 is reported and the
            // folder is deleted.
            if (dexFiles == null || dexFiles.length == 0) {
                entity.setErrorCode(-8);
                if (!isPreLoad) {
                    sendStateMessage(-8, innerPackageName);
                }
                dispatchLoadError(innerPackageName, isPreLoad, -8, dirPath);
                return;
            }
            File[] libFiles = pluginDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.getName().equals("lib")) {
                        return true;
                    }
                    return false;
                }
            });

            // The first .dex found is loaded; odex is created for the loader's optimized output
            // and is also the entry checkLocalPlugin needs on later runs.
            String dexPath = dirPath + File.separator + dexFiles[0].getName();
            String odexDir = dirPath + File.separator + "odex";

            File odexDirFile = new File(odexDir);
            if (!odexDirFile.exists()) {
                odexDirFile.mkdirs();
            }

            // Same ABI choice as loadPlugin: device ABI subfolder, else armeabi-v7a, else the lib
            // root; null means no native libraries.
            String libPath = null;
            if (libFiles != null && libFiles.length > 0) {
                libPath = libFiles[0].getAbsolutePath();
                String abi = CommonUtils.getAbi();
                File abiLibDir = new File(libPath + File.separator + abi);
                File armV7LibDir = new File(libPath + File.separator + "armeabi-v7a");
                if (abiLibDir.exists()) {
                    libPath = libPath + File.separator + abi;
                } else if (armV7LibDir.exists()) {
                    libPath = libPath + File.separator + "armeabi-v7a";
                }
            }

            // A preload builds no class loader. It leaves an empty odex/classes.dex, which is
            // below the top level and so does not trip the empty-file checks. It then marks the
            // entity 5, records the preload version and calls listeners with a null loader.
            if (isPreLoad) {
                // create classes.dex to odex/ file to check.
                String odexFilePath = odexDir + File.separator + "classes.dex";
                File classesFile = new File(odexFilePath);
                if (!classesFile.exists()) {
                    try {
                        classesFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                List<DexLoadListener> listeners = entity.getListeners();
                entity.setErrorCode(5);
                addPreLoadRecord(innerPackageName, entity.getVersionCode());
                if (listeners != null) {
                    for (DexLoadListener listener : listeners) {
                        listener.onDexLoaded(innerPackageName, isPreLoad, entity.getVersion(), null);
                    }
                }
            } else {
                // The normal path loads on this callback's thread; loadDexClass posts message 5
                // and calls the listeners.
                loadDexClass(innerPackageName, dexPath, odexDir, libPath);
            }
        }

        /**
         * Fires before data arrives; sets status 1 and the initial sizes, and only a non-preload
         * entity posts message 1 to the dialog.
         */
        @Override
        public void onStart(String url, long start, long end, String dirPath, String fileName, boolean isPreLoad) {
            PluginEntity entity = getEntityByUrl(url, isPreLoad);
            if (entity == null) {
                return;
            }
            entity.setErrorCode(1);
            entity.setDownloadedSize(start);
            entity.setTotalSize(end);
            if (!entity.isPreload()) {
                sendDownloadStart(entity.getPluginId());
            }
        }

        /**
         * A cancelled download sets -11, deletes the version folder and notifies listeners; -11
         * has no handler case, so the dialog only appears.
         */
        @Override
        public void onCancel(String url, long currentSize, long totalSize, String dirPath, String fileName, boolean isPreLoad) {
            PluginEntity entity = getEntityByUrl(url, isPreLoad);
            if (entity == null) {
                // Falls back to looking up fileName as a plugin id, and only in the non-preload
                // map.
                entity = getEntity(fileName, false);
                if (entity == null) {
                    return;
                }
            }
            String pluginId = entity.getPluginId();
            entity.setErrorCode(-11);
            dispatchLoadError(pluginId, entity.isPreload(), -11, dirPath);
            if (!entity.isPreload()) {
                sendStateMessage(-11, pluginId);
            }
        }

        /**
         * Applies the given code, notifies listeners and deletes dirPath when one is given;
         * requestPlugin passes null, so nothing is deleted for server errors.
         */
        @Override
        public void onError(String url, String dirPath, String packageName, boolean isPreLoad, int errorCode) {
            PluginEntity entity = getEntityByUrl(url, isPreLoad);
            if (entity == null) {
                // requestPlugin reports with its request URL, which matches no entity's download
                // URL, so this packageName lookup in the non-preload map is what finds the entity.
                entity = getEntity(packageName, false);
                if (entity == null) {
                    return;
                }
            }
            String pluginId = entity.getPluginId();
            entity.setErrorCode(errorCode);
            dispatchLoadError(pluginId, entity.isPreload(), errorCode, dirPath);
            if (!entity.isPreload()) {
                sendStateMessage(errorCode, pluginId);
            }
        }

        @Override
        public void onProgress(String url, long start, long end, String dirPath, String fileName, boolean isPreLoad) {
            PluginEntity entity = getEntityByUrl(url, isPreLoad);
            if (entity == null) {
                return;
            }
            // Status 2 makes isAllDownloaded false until finish, error or cancel, and the sizes
            // feed calcDownloadProgress.
            entity.setErrorCode(2);
            entity.setDownloadedSize(start);
            entity.setTotalSize(end);
            if (!entity.isPreload()) {
                sendDownloadProgress(entity.getPluginId(), start, end);
            }
        }
    }

}
