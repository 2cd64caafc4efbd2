/*
 * Loads the channel catalogue on a background executor and builds an AllChannels from it. A
 * discovery request tagged with the device MAC, product and carrier code returns the server's
 * catalogue version and download URL. If the version matches the stored one, the cached file is
 * read; otherwise the catalogue is downloaded, cached and parsed, and each route falls back once
 * to the other. Decryption and building happen in parseChannels, and the outcomes end in
 * onLoadFinished, which sets the flags and calls the callback. The later accessors delegate to the
 * built AllChannels and so need a successful load.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.Wcc;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.AllChannels;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.METV;
import com.cydara.util.http.OkHttpUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ChannelManager extends Manager {
    private Context context;
    private AllChannels channels;
    private ManagerLoadCallback loadCallback;
    private String channelVersion;
    private long loadStartTime;
    /**
     * "2" means no discovery response, "3" a bad discovery response, "4" a download error and "5"
     * a catalogue that could not be built; a later success does not clear it.
     */
    private String errorCode;

    public ChannelManager(Context context){
        this.context = context;
    }

    /**
     * Returns at once; the fetch and the callback run on the METV executor thread.
     */
    public void load(ManagerLoadCallback callback) {
        this.loadStartTime = System.currentTimeMillis();
        loadCallback = callback;
        loading = true;
        METV.executor.execute(new Runnable() {
            @Override
            public void run() {
                fetchRemoteChannels();
            }
        });
    }

    private void onLoadFinished(boolean result) {
        loading = false;
        loaded = result;
        if (result) {
            Log.d("ChannelListManager", "loaded:channels success time" + " " + (System.currentTimeMillis() - loadStartTime));
        } else {
            Log.e("ChannelListManager", "loaded:channels failed" + " time"+ (System.currentTimeMillis() - loadStartTime));
        }
        loadCallback.onLoaded(result);
    }

    //读取远程源
    private void fetchRemoteChannels() {
        SharedPreferences channelPrefs = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        StringBuilder url = new StringBuilder(DomainDeclare.launcherUrl)
                .append("live/discovery?apiVersion=1.0.1&mac=")
                .append(SystemInfo.getMacAddressFromLocalFile())
                .append("&product=");
        String channelString;
        String product = "leiniao";
        Log.d("ChannelListManager", "use " + product + " channel" );
        url.append(product).append("&network=");
        String network = channelPrefs.getString("NetworkType", null);
        // Without a stored network type, it polls the location manager every 100 ms and blocks
        // this worker thread until that manager is loaded.
        if(network == null){
            // 等待定位信息加载完成
            while (!DataManager.getInstance(context).getLocationManager().isLoaded()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            network = DataManager.getInstance(context).getLocationManager().getIsp();
        }
        // Matches the carrier text by substring: 电信 gives CTCC, 联通 CUCC, 移动 CMCC and anything else
        // QITA; a missing value gives CTCC.
        url.append(network == null ? "CTCC" :
                (network.contains("电信") ? "CTCC" : (network.contains("联通") ? "CUCC"
                        : (network.contains("移动") ? "CMCC" : "QITA"))));
        try {
            channelString = OkHttpUtil.getString(url.toString());
        } catch (IOException e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            channelString = null;
        }
        if (channelString != null) {
            try {
                JSONObject jsonObject = JSON.parseObject(channelString);
                // A result other than "success" falls through to a failed load without setting
                // errorCode.
                if (jsonObject.getString("ajaxResult").equals("success")) {
                    String versionLocal = channelPrefs.getString("channelVersion", null);
                    String versionServer = jsonObject.getString("version");
                    String remoteAddress = jsonObject.getString("url");
                    channelVersion = versionServer;
                    // Equal versions try the cache first with a download as fallback; otherwise
                    // the download comes first with the cache as fallback.
                    if (versionServer.equals(versionLocal)) {
                        loadFromLocalOrRemote(true, remoteAddress);
                    } else {
                        downloadChannels(remoteAddress, true);
                    }
                    return;
                }
            }catch (Exception e){
                errorCode = "3";
                e.printStackTrace();
                CrashReport.postCatchedException(e);
            }
        }else{
            errorCode = "2";
        }
        onLoadFinished(false);
    }

    /**
     * When remoteIfError is true, a missing or unusable cache leads to a download that cannot fall
     * back again. When it is false, the failure is reported directly, which keeps this method and
     * downloadChannels from calling each other in a loop.
     */
    private void loadFromLocalOrRemote(boolean remoteIfError, String remoteAddress){
        Log.d("ChannelListManager", "use local channels");
        String channelString = readLocalChannels();
        if (channelString != null) {
            if (!parseChannels(channelString)) {
                if (remoteIfError) {
                    downloadChannels(remoteAddress, false);
                } else {
                    onLoadFinished(false);
                }
            }
        } else if (remoteIfError) {
            downloadChannels(remoteAddress, false);
        } else {
            onLoadFinished(false);
        }
    }

    /**
     * Returns false only when AllChannels could not be built and no result has been reported,
     * leaving the fallback to the caller. A true result means onLoadFinished has already run,
     * including after a decrypt error reported as failure.
     */
    private boolean parseChannels(String channelsString){
        boolean parseSuccess = false;
        channelsString = Wcc.decrypt(context,channelsString);
        if (channelsString.equals("error")) {
            CrashReport.postCatchedException(new Exception("decrypt error"));
            onLoadFinished(false);
            return true;
        }
        if (channelsString != null) {
            try {
                channels = new AllChannels(context.getApplicationContext(), channelsString);
                parseSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                SharedPreferences channelPrefs = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor channelEditor = channelPrefs.edit();
                // Dropping the stored version makes the next load see a mismatch and download
                // afresh.
                channelEditor.remove("channelVersion");
                channelEditor.apply();
                CrashReport.postCatchedException(e);
                errorCode = "5";
                return parseSuccess;
            }
        }
        onLoadFinished(parseSuccess);
        return true;
    }

    private void downloadChannels(String url, boolean remoteIfError) {
        Log.d("ChannelListManager", "downloadChannels");
        String channelsString = null;
        try {
            channelsString = OkHttpUtil.getStringGzip(url, true);
        } catch (IOException e) {
            e.printStackTrace();
            SharedPreferences channelPrefs = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
            SharedPreferences.Editor channelEditor = channelPrefs.edit();
            channelEditor.remove("channelVersion");
            channelEditor.apply();
            CrashReport.postCatchedException(e);
            errorCode = "4";
        }
        if (channelsString != null) {
            // The response and its version are cached before parsing, so a catalogue that fails to
            // build still replaces the file, and parseChannels then removes the stored version.
            writeLocalChannels(channelsString);
            if (!parseChannels(channelsString)) {
                if (remoteIfError) {
                    loadFromLocalOrRemote(false, null);
                } else {
                    onLoadFinished(false);
                }
            }
        } else {
            if (remoteIfError) {
                loadFromLocalOrRemote(false, null);
            } else {
                onLoadFinished(false);
            }
        }
    }

    /**
     * "unknown" becomes a fixed default province; channels must already be built.
     */
    void setProvince(String province){
        if ("unknown".equals(province)) {
            province = "上海";
        }
        channels.setProvinceList(province);
    }

    void setHighDefinitionChannels(){
        channels.setHighDefinitionChannelList();
    }

    void setMyChannels(){
        channels.setMyChannelList();
    }

    public void applyIptvSource(JSONObject iptvSource) {
        channels.iptvSourceProcess(iptvSource);
    }

    public JSONObject getChannelJson(int index, int position) {
        return getTabs().get(index).getList().getJsonChannel(position);
    }

    public ArrayList<ChannelTab> getTabs() {
        return channels.getTabs();
    }

    /**
     * Joins lines without separators, so line breaks are dropped; returns null if the file is
     * absent or unreadable.
     */
    private String readLocalChannels(){
        String channelString = null;
        String path = context.getApplicationInfo().dataDir + "/channel.txt";
        File file = new File(path);
        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = br.readLine()) != null) {
                    sb.append(str);
                }
                br.close();
                channelString = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return channelString;
    }

    /**
     * The version is stored only after the file has been written and closed, so a failed write
     * leaves the old version in place.
     */
    private void writeLocalChannels(String channelsString){
        String path = context.getApplicationInfo().dataDir + "/channel.txt";
        try {
            FileWriter fw = new FileWriter(path);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(channelsString);
            bw.flush();
            bw.close();
            if (channelVersion != null) {
                SharedPreferences channelPrefs = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor channelEdit = channelPrefs.edit();
                channelEdit.putString("channelVersion", channelVersion);
                channelEdit.apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getPlayerConfig() {
        return channels.getPlayerConfig();
    }

    public JSONObject getIps() {
        return channels.getIps();
    }

    public String getErrorCode(){
        return errorCode;
    }

    /**
     * Returns null before a catalogue exists, whereas the other accessors need channels.
     */
    public String getFirstCode(int tabIdx) {
        return channels == null ? null : channels.getFirstCode(tabIdx);
    }

    public AllChannels getChannels() {
        return channels;
    }
}
