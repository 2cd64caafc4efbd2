/*
 * Prepares and loads the core code for a CoreSlot. loadCore first makes sure the slot has core
 * info: when it has none, it asks CoreStorage to sync a version and forwards progress and failure
 * to the callback. It then queues loadDex on the slot. loadDex picks the class loader, rejects one
 * that can already see the core class when the SlotManager reports an ant version, and hands the
 * load to the slot with a cache directory under the app cache. init must run before loading, since
 * it sets the context and cache path.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public class SdkLoader {
    /**
     * Stays null until setClassLoader gets a non-null loader; loadDex then falls back to the
     * system class loader.
     */
    private ClassLoader classLoader = null;
    private Context appContext;
    private String cacheDirPath;
    private CoreStorage downloader = new CoreStorage();

    SdkLoader(){}
    public CoreStorage getDownloader() {
        return downloader;
    }
    public static class CoreVersionInfo{
        String coreVersion;
        String localPath;
        String md5;
        String coreUrl;
        String savePath;
        String extraInfo;
    }

    public void init(Context appContext, Handler handler){
        this.appContext = appContext;
        downloader.init(appContext, handler);
        cacheDirPath = appContext.getCacheDir() + "/jsviewcore";
    }

    public void loadCore(final CoreSlot slot, final String coreName, String coreUpdateUrl, SlotManager coreManager, int process_type, Bundle params, CoreSlot.ReadyCallbackWrapper callback){
        // A slot that already has core info skips the sync and only starts the loader service.
        if(slot.getCoreInfo() == null){
            downloader.enqueueSync(coreName, coreUpdateUrl, new CoreStorage.SyncListener() {
                @Override
                public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                    if(null != callback) callback.notifyProgress(coreName, stepMax, stepNow, downTotal, downNow, info);
                }

                @Override
                public void onReady(CoreStorage.CoreInfo coreInfo) {
                    // The first version to arrive wins; a later onReady leaves the slot's info
                    // unchanged and only logs.
                    if (slot.getCoreInfo() == null) {
                        slot.fulfillCoreInfo(coreInfo);
                    } else {
                        Log.e("SdkLoader", "WARNING: CoreInfo is ready(version:" + slot.getCoreInfo().coreVersion + "), can't reset to new version " + coreInfo.version);
                    }
                }

                @Override
                public void onFailed(String message) {
                    if(null != callback) callback.notifyFailed(coreName, message);
                }
            });
        }else{
            downloader.startLoaderService();
        }
        // Handed to runWhenReady in both branches, so the load waits on the slot whether the info
        // came from this sync or was already there.
        slot.runWhenReady(() -> {
            loadDex(coreName, slot, coreManager, process_type, params, callback);
        });
    }

    public synchronized void setClassLoader(ClassLoader loader) {
        if(null != loader){
            classLoader = loader;
        }
    }

    private void loadDex(String core_name, CoreSlot slot, SlotManager coreManager, int process_type, Bundle params, CoreSlot.ReadyCallbackWrapper callback){
        ClassLoader exClassLoader = (null != classLoader) ? classLoader : (ClassLoader.getSystemClassLoader());
        // Applies only with a custom loader and a known ant version; if JsViewCore is found
        // through that loader, fail code 1 is set and the load stops.
        if(null != classLoader && ProcessStorage.INSTANCE.getCoreBridge().getAntVersion() != null){
            //Core类，不允许存在于exClassLoader中
            Class coreClz = null;
            try {
                coreClz = exClassLoader.loadClass("com.solvetra.jsview.core.JsViewCore");
            } catch (ClassNotFoundException e) {
            }
            if(null != coreClz){
                Log.e("SdkLoader", "exClassLoader should be isolateLoader(SystemLoader) for multi-core in one process core=" + core_name);
                slot.setFailCode(1);
                return;
            }
        }
        long start = SystemClock.elapsedRealtime();
        // Its duration is logged below, measured with the monotonic elapsedRealtime clock.
        slot.loadDex2(appContext, exClassLoader, cacheDirPath, coreManager, process_type, params, callback);
        Log.d("SdkLoader", "Dex load time cost=" + (SystemClock.elapsedRealtime() - start));
    }

    public void downloadVersion(final String coreName, String coreUpdateUrl, final JsView.JsViewReadyCallback readyCallback) {
        downloader.enqueueSync(coreName, coreUpdateUrl, new CoreStorage.SyncListener() {
            @Override
            public void onProgress(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                if(null != readyCallback){
                    readyCallback.onDownloadProgress(coreName, stepMax, stepNow, downTotal, downNow, info);
                }
            }

            @Override
            public void onReady(CoreStorage.CoreInfo coreInfo) {
                if(null != readyCallback){
                    // Only reports the version; nothing is loaded into a slot here.
                    readyCallback.onVersionReady(coreInfo.version, 1, 0);
                }
            }

            @Override
            public void onFailed(String message) {
                if(null != readyCallback){
                    readyCallback.onVersionFailed(coreName, message);
                }
            }
        });
    }
}
