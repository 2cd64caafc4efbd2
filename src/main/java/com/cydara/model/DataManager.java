/*
 * Runs the channel, location and IPTV managers as one load: it starts all three, counts their
 * completions, and after the third finishes the channel data with the province, IPTV source,
 * high-definition and personal lists before calling the caller back.
 */
package com.cydara.model;

import android.content.Context;
import android.util.Log;

/**
 * 数据管理类管理除视频源外的其他数据
 */
public class DataManager extends Manager {
    private ChannelManager channelManager;
    private LocationManager locationManager;
    private IPTVManager iptvManager;
    private ManagerLoadCallback loadCallback;
    private Context context;
    private static DataManager instance;
    private int loadedCount;

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    private DataManager(Context context){
        this.context = context;
        channelManager = new ChannelManager(this.context);
        locationManager = new LocationManager(this.context);
        iptvManager = new IPTVManager(this.context);
    }

    /**
     * A call during a load only replaces the callback, so only the latest caller hears the result.
     */
    public void load(ManagerLoadCallback callback){
        loadCallback = callback;
        if(isLoading()){
            return;
        }
        loading = true;
        channelManager.load(childLoadCallback);
        locationManager.load(childLoadCallback);
        iptvManager.load(childLoadCallback);
    }

    private ManagerLoadCallback childLoadCallback = new ManagerLoadCallback() {
        @Override
        public void onLoaded(boolean result) {
            onChildLoaded();
        }
    };

    // 三个子管理器都加载结束后再处理频道数据
    private synchronized void onChildLoaded(){
        // Synchronization keeps the count consistent if children finish on different threads; the
        // reset at 3 lets a later load count afresh.
        loadedCount++;
        if(loadedCount == 3){
            loadedCount = 0;
            // Only a channel failure fails the whole load; location and IPTV results only shape
            // the channel data.
            if(channelManager.isLoaded()){
                channelManager.setProvince(iptvManager.getProvince());
                if(iptvManager != null && iptvManager.isLoaded()){
                    channelManager.applyIptvSource(iptvManager.getSource());
                }
                channelManager.setHighDefinitionChannels();
                channelManager.setMyChannels();
                finishLoad(true);
            }else {
                Log.e("DataManager", "load channels failed!");
                finishLoad(false);
            }
        }
    }

    /**
     * A failure never sets loaded back to false, and clearing the callback means it fires once per
     * load.
     */
    private void finishLoad(boolean result){
        loading = false;
        if(result) {
            loaded = true;
        }
        if(loadCallback != null){
            loadCallback.onLoaded(result);
            loadCallback = null;
        }
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public void setProvince(String province){
        channelManager.setProvince(province);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public EPGManager getEpgManager() {
        return EPGManager.getInstance(context.getApplicationContext());
    }

    public IPTVManager getIptvManager() {
        return iptvManager;
    }
}
