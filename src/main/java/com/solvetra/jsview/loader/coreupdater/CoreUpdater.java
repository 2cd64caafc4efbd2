/*
 * Lazily created singleton that resolves a core for a requested version, first from local storage
 * and otherwise by download, with all storage and download work delegated to a ConfigParser. The
 * parser is built on first use from the application context, with working directories under the
 * app's cache and data dirs, and is rebuilt on the next call if loading its config JSON failed.
 * Public methods serialize on one lock object. cleanExpireCore() and getApkUpdateTimeStampTime()
 * use configParser without initializing it, so askRemoteCore() or getCoreVerSet() must have
 * succeeded first.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.utils.NetConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CoreUpdater {
    private static CoreUpdater instance = null;
    private ConfigParser configParser;
    /**
     * Guards configParser and updateTracker across the public methods; initConfigParser also locks
     * on the class.
     */
    private Object lock = new Object();
    private Context appContext;
    private String cacheDir;  // "/data/.../cache/jsview-coreupdater/";
    private String dataDir;   // "/data/.../data/jsview-coreupdater/";
    /**
     * Created by updateCoreUseTimeStamp with the current dataDir, which initConfigParser sets.
     */
    private CoreUseTracker updateTracker;

    public static class Config extends ConfigParser.CoreSlot {
    }

    public interface CoreDownloadCallback {
        void onProgress(int stepMax, int stepNow, long downTotal, long downNow, String stepName);
    }

    private CoreUpdater(){
    }

    /**
     * Returns 0, or the negative result of configParser.loadConfigJson(). configParser is reset to null
     * after a failed load, so later callers retry initialization.
     */
    private int initConfigParser(Context context) {
        int ret = 0;
        synchronized (CoreUpdater.class) {
            // The application context is captured once and reused on retries, so a different
            // context passed later is ignored.
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            // Directories are recomputed and created on every call, including retries after a
            // failed load.
            this.cacheDir = appContext.getCacheDir().getAbsolutePath() + "/jsview-coreupdater/";
            FileUtils.makeDirs(this.cacheDir, 777);

            this.dataDir = appContext.getApplicationInfo().dataDir + "/jsview-coreupdater/";
            FileUtils.makeDirs(this.dataDir, 777);

            this.configParser = new ConfigParser(appContext, this.dataDir, this.cacheDir);
            ret = this.configParser.loadConfigJson();
            if (ret < 0) {
                this.configParser = null;
                return ret;
            }
        }
        return 0;
    }

    /**
     * Creates the single instance on first call; its ConfigParser is built later, on first use.
     */
    public static CoreUpdater getInstance() {
        if(CoreUpdater.instance == null){
            synchronized (CoreUpdater.class){
                if(CoreUpdater.instance == null){
                    CoreUpdater.instance = new CoreUpdater();
                }
            }
        }
        return CoreUpdater.instance;
    }

    // 检查coreVersion，本地已存在则直接使用，否则从远程下载
    public int askRemoteCore(
            Context context, String defaultCoreUrl, NetConfig netConfig, String coreVersion, Config config,
            CoreDownloadCallback aProgressCallback) {
        // The whole lookup runs under the lock, so concurrent callers wait for each other's
        // download to finish.
        synchronized (lock) {
            int ret = 0;

            if (configParser == null) {
                ret = initConfigParser(context);
                if (ret < 0) {
                    Log.e("JsViewCoreUpdater", "Failed to get ConfigParser.");
                    return ret;
                }
            }

            if (aProgressCallback != null) {
                // Progress is reported as stage indices against ConfigParser.STAGE_TOTAL; both
                // success paths end with STAGE_DONE and the step name "readyForCopy".
                aProgressCallback.onProgress(ConfigParser.STAGE_TOTAL, ConfigParser.STAGE_START, 0, 0, "Init");
            }
            // 1. 检查本地是否有合适的core
            ret = configParser.findLocalConfig(coreVersion, config);
            // Any non-negative result counts as found and is returned unchanged; a negative one
            // falls through to the remote lookup.
            if (ret >= 0) {
                Log.d("JsViewCoreUpdater", "Success to find local core for versoin " + coreVersion);
                if (aProgressCallback != null) {
                    aProgressCallback.onProgress(ConfigParser.STAGE_TOTAL, ConfigParser.STAGE_DONE, 0, 0, "readyForCopy");
                }
                return ret;
            }
            // 2. 检查远程是否有合适的core，有则下载安装
            ret = configParser.downloadRemoteConfig(
                    defaultCoreUrl, netConfig, coreVersion, config, aProgressCallback);
            if (ret >= 0) {
                Log.d("JsViewCoreUpdater", "Success to find remote core for versoin " + coreVersion);
                if (aProgressCallback != null) {
                    aProgressCallback.onProgress(ConfigParser.STAGE_TOTAL, ConfigParser.STAGE_DONE, 0, 0, "readyForCopy");
                }
                return ret;
            }

            // A failed remote lookup's own negative code is replaced by -1005; an init failure
            // instead returns the parser's code.
            return -1005;
        }
    }

    public void cleanExpireCore(ArrayList<String> aExpireList)
    {
        synchronized (lock) {
            configParser.cleanExpiredCores(aExpireList);
        }
    }

    /*
    * 获取当前apk包更新的时间戳
    */
    public long getApkUpdateTimeStampTime(){
        synchronized (lock) {
            return configParser.getStoreTimestamp();
        }
    }

    public Set<String> getCoreVerSet(Context context) {
        synchronized (lock) {
            if (configParser == null) {
                int ret = initConfigParser(context);
                // On a failed init an empty set is returned and configParser stays null, so the
                // next call retries.
                if (ret < 0) {
                    Log.e("JsViewCoreUpdater", "Failed to get ConfigParser in getCoreVerSet()");
                    HashSet<String> set = new HashSet<String>();
                    return set;
                }
            }
            return configParser.getVersionKeys();
        }
    }

    // 记录当前Core使用的时间
    public void updateCoreUseTimeStamp(Context context, long aCurrTimeStamp, String aAppPkgName, String aAppVersionName) {
        // Only tracker creation is locked; getCoreVerSet takes the lock on its own, and recordUse
        // runs after the lock is released.
        synchronized (lock) {
            if (updateTracker == null) {
                updateTracker = new CoreUseTracker(context, dataDir);
            }
        }

        Set<String> coreVerSet = getCoreVerSet(context);
        updateTracker.recordUse(context, coreVerSet, aCurrTimeStamp, aAppPkgName, aAppVersionName);
    }
}
