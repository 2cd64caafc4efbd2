/*
 * Process-wide singleton that holds the application context, a main-looper Handler and shared
 * helpers: the SdkLoader, SlotManager, global config, a task list and a key-value map. init must
 * come first. It stores the context once, creates the Handler, passes it to the SlotManager and
 * SdkLoader, and starts network monitoring and the time helpers. initAuthorityStorage then builds
 * the AuthorityManager from that context and Handler, feeding it data given earlier to
 * setLocalAuthorityData.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.TimeGapControl;
import com.solvetra.jsview.common_tools.TimeOfWorld;

import java.util.HashMap;
import java.util.LinkedList;

public class ProcessStorage {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    public static ProcessStorage INSTANCE = new ProcessStorage();

    private Handler handler = null;
    private Context appContext = null;
    private SdkLoader sdkLoader = null;
    private AuthorityManager authorityStorage = null;
    private String localAuthorityData = null;
    private String coreUpdateUrl = null;
    private LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private HashMap<String, Object> storageMap = new HashMap<>();
    private ProcessGlobalConfig globalConfig = new ProcessGlobalConfig();
    private SlotManager coreBridge;

    private ProcessStorage(){
        sdkLoader = new SdkLoader();
        coreBridge = new SlotManager();
    }

    public void initAuthorityStorage() {
        // Created only once; if setLocalAuthorityData was not called first, the manager still
        // exists but is never initialised with data, and a later call will not retry.
        if(authorityStorage == null){
            authorityStorage = new AuthorityManager(appContext, handler, sdkLoader);
            if(localAuthorityData == null){
                Log.e("ProcessStorage", "Error: setLocalAuthorityData not called!");
            }else{
                authorityStorage.init(localAuthorityData, false);
                // The string is cleared after it is handed over, so it is used once.
                localAuthorityData = null;
            }
        }
    }

    /**
     * Synchronized so two threads calling at the same time cannot both pass the null check; later
     * calls only log.
     */
    public synchronized void init(Context context) {
        if(appContext == null){
            // An Activity or Service is replaced by its Application, so the stored context is not
            // tied to that component.
            if(context instanceof Activity)
                context = ((Activity) context).getApplication();
            else if(context instanceof Service){
                context = ((Service) context).getApplication();
            }
            appContext = context;
            Log.d("ProcessStorage", "Init with JsView.AAR version=1890");
            handler = new Handler(Looper.getMainLooper());
            coreBridge.setHandler(handler);
            NetConnectionHelper.init(context);
            NetConnectionHelper.startMonitoring();
            TimeOfWorld.updateContext(context);
            TimeGapControl.init(context);
            AuthorityManager.recordStartTimes(context);
            sdkLoader.init(appContext, handler);
        }else{
            Log.d("ProcessStorage", "ignore resetContext in second time");
        }
    }

    public void runOnMain(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Requires init first, since handler is null until then.
            handler.post(task);
        } else {
            task.run();
        }
    }

    public void setCoreUpdateUrl(String url){
        coreUpdateUrl = url;
    }

    public Context getContext(){
        return appContext;
    }

    public void setLocalAuthorityData(String data){
        localAuthorityData = data;
    }

    public AuthorityManager getAuthorityStorage() {
        return authorityStorage;
    }

    public String getCoreUpdateUrl(){
        return coreUpdateUrl;
    }

    public HashMap<String, Object> getStorageMap(){
        // Returned directly, so callers read and change the shared map itself; the same holds for
        // getPendingTasks.
        return storageMap;
    }

    public SdkLoader getSdkLoader() {
        return sdkLoader;
    }

    public SlotManager getCoreBridge() {
        return coreBridge;
    }

    public LinkedList<Runnable> getPendingTasks(){
        return pendingTasks;
    }

    public ProcessGlobalConfig getGlobalConfig() {
        return globalConfig;
    }
}
