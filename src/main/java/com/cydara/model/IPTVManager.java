/*
 * Works out a province and network type for the device, uses them to request a live-channel
 * source, and decodes the reply. load runs on METV.executor. It takes values saved in the
 * SeldanixLiveSave preferences, or else waits for the location manager and saves what it reports.
 * fetchIptvSource then builds the query URL and calls OkHttpUtil. A reply other than false is
 * cached in iptvSourceSave before parseSource runs it through Wcc.decrypt and fastjson. An
 * IOException falls back to that cache. Success and failure both end in notifyLoaded, which
 * updates the Manager flags and calls the stored callback.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.METV;
import com.cydara.util.http.OkHttpUtil;

import java.io.IOException;

/**
 * Its fields are written on the executor thread during a load, or by saveNetworkInfo on the
 * caller's thread, and read through the getters.
 */
public class IPTVManager extends Manager {

    private static final String TAG = "IPTVManager";

    /**
     * Stays null until a decode succeeds; a later failed load does not clear it, so getSource can
     * still return an older source.
     */
    private JSONObject source;
    private Context context;

    /**
     * Assigned at the start of each background run, so it is null until the first load reaches the
     * executor.
     */
    private String sourceUrl;
    /**
     * These four fields select the source: load or saveNetworkInfo fills them, and fetchIptvSource
     * reads them to build the query.
     */
    private String province;
    private String networkType;
    private String regionId;
    private String ispId;

    private ManagerLoadCallback loadCallback;
    /**
     * Read only by notifyLoaded, to log how long the load took.
     */
    private long loadStartTime;

    public IPTVManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once. The callback is kept in a field, so a second load started before the first
     * finishes replaces the callback that the first run will report to.
     */
    public void load(ManagerLoadCallback loadCallback) {
        loadStartTime = System.currentTimeMillis();
        this.loadCallback = loadCallback;
        loading = true;
        METV.executor.execute(new Runnable() {
            @Override
            public void run() {
                sourceUrl = DomainDeclare.launcherUrl + "live/ftv";
                SharedPreferences saveInfo = context.getSharedPreferences("SeldanixLiveSave",
                        Context.MODE_PRIVATE);
                // Saved values are used only when both network type and province exist. Region and
                // ISP ids may be null; they are then left out of the URL.
                String savedNetworkType = saveInfo.getString("NetworkType",null);
                String savedProvince = saveInfo.getString("realProvince",null);
                String regionId = saveInfo.getString("iptvRegionId", null);
                String ispId = saveInfo.getString("iptvIspId",null);

                try {
                    if (savedNetworkType != null && savedProvince != null) {
                        province = savedProvince;
                        networkType = savedNetworkType;
                        IPTVManager.this.regionId = regionId;
                        IPTVManager.this.ispId = ispId;
                    } else {
                        // wait until the location lookup has finished
                        while (!DataManager.getInstance(context).getLocationManager().isReady()) {
                            // The poll has no time limit, so the load stays pending for as long as
                            // the location manager is not ready. An interrupt falls into the catch
                            // below and fails the load.
                            Thread.sleep(100);
                        }
                        String province = DataManager.getInstance(context).getLocationManager()
                                .province();
                        String networkType = DataManager.getInstance(context).getLocationManager()
                                .networkType();
                        String newRegionId = DataManager.getInstance(context).getLocationManager()
                                .regionId();
                        String newIspId = DataManager.getInstance(context).getLocationManager().ispId();
                        // saveNetworkInfo sets the fields as well as the preferences, so the null
                        // check below sees these values and not the local variables of the same
                        // names.
                        saveNetworkInfo(province, networkType, newRegionId, newIspId, false);
                    }
                    // A null province or network type from either branch throws into the catch and
                    // fails the load before any URL is built.
                    if (province != null && networkType != null) {
                        fetchIptvSource();
                    } else {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoaded(false);
                }
            }
        });
    }

    /**
     * Builds sourceUrl?c=leiniao, adds &r, &i and &n only when a value exists, and always adds &p.
     * It fetches synchronously on the executor thread. For example, regionId 7, no ispId and a
     * network type found in the second entry's label give ...?c=leiniao&r=7&n=CUCC&p=... .
     */
    private void fetchIptvSource() {
        Log.d(TAG, "getIptvSource");
        String baseUrl = sourceUrl + "?c=";
        StringBuilder url = new StringBuilder(baseUrl);
        Log.d(TAG, "use " + "leiniao" + " iptv");
        url.append("leiniao");
        if (regionId != null) {
            url.append("&r=").append(regionId);
        }
        if (ispId != null) {
            url.append("&i=").append(ispId);
        }

        JSONArray provinceCodes = JSON
                .parseArray("[{\"label\":\"北京市\",\"value\":\"11\"},{\"label\":\"天津市\",\"value\":\"12\"},{\"label\":\"河北省\",\"value\":\"13\"},{\"label\":\"山西省\",\"value\":\"14\"},{\"label\":\"内蒙古自治区\",\"value\":\"15\"},{\"label\":\"辽宁省\",\"value\":\"21\"},{\"label\":\"吉林省\",\"value\":\"22\"},{\"label\":\"黑龙江省\",\"value\":\"23\"},{\"label\":\"上海市\",\"value\":\"31\"},{\"label\":\"江苏省\",\"value\":\"32\"},{\"label\":\"浙江省\",\"value\":\"33\"},{\"label\":\"安徽省\",\"value\":\"34\"},{\"label\":\"福建省\",\"value\":\"35\"},{\"label\":\"江西省\",\"value\":\"36\"},{\"label\":\"山东省\",\"value\":\"37\"},{\"label\":\"河南省\",\"value\":\"41\"},{\"label\":\"湖北省\",\"value\":\"42\"},{\"label\":\"湖南省\",\"value\":\"43\"},{\"label\":\"广东省\",\"value\":\"44\"},{\"label\":\"广西壮族自治区\",\"value\":\"45\"},{\"label\":\"海南省\",\"value\":\"46\"},{\"label\":\"重庆市\",\"value\":\"50\"},{\"label\":\"四川省\",\"value\":\"51\"},{\"label\":\"贵州省\",\"value\":\"52\"},{\"label\":\"云南省\",\"value\":\"53\"},{\"label\":\"西藏自治区\",\"value\":\"54\"},{\"label\":\"陕西省\",\"value\":\"61\"},{\"label\":\"甘肃省\",\"value\":\"62\"},{\"label\":\"青海省\",\"value\":\"63\"},{\"label\":\"宁夏回族自治区\",\"value\":\"64\"},{\"label\":\"新疆维吾尔自治区\",\"value\":\"65\"},{\"label\":\"台湾省\",\"value\":\"71\"},{\"label\":\"香港特别行政区\",\"value\":\"81\"},{\"label\":\"澳门特别行政区\",\"value\":\"91\"}]");
        JSONArray netList = JSON
                .parseArray("[{\"label\":\"电信\",\"value\":\"CMCC\"}, {\"label\":\"联通\",\"value\":\"CUCC\"}, {\"label\":\"移动\",\"value\":\"CTCC\"},{\"label\":\"广电\",\"value\":\"GD\"},{\"label\":\"长城\",\"value\":\"GWBN\"}]");
        // An entry matches when networkType is a substring of its label, and the first match wins.
        // An empty networkType matches the first entry. With no match, the n parameter is omitted.
        for (int i = 0; i < netList.size(); i++) {
            JSONObject entry = netList.getJSONObject(i);
            if (entry.getString("label").contains(networkType)) {
                url.append("&n=").append(entry.getString("value"));
                break;
            }
        }
        String provinceStr = null;
        // The province must equal a label exactly. Without a match the request is still sent, with
        // p=default.
        for (int i = 0; i < provinceCodes.size(); i++) {
            JSONObject entry = provinceCodes.getJSONObject(i);
            if (entry.getString("label").equals(this.province)) {
                provinceStr = entry.getString("value");
                break;
            }
        }
        url.append("&p=").append(provinceStr == null ? "default" : provinceStr);

        try {
            Log.d(TAG, "url=" + url.toString());
            String result = OkHttpUtil.getString(url.toString());
            Log.d(TAG, "result:" + result);
            // A literal false reply also deletes the cached copy, so a later network error cannot
            // fall back to a source that the server has withdrawn.
            if (!"false".equals(result)) {
                SharedPreferences pref = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("source", result);
                edit.apply();
                // The raw reply is cached before decoding, so loadCachedSource later sends the
                // same text through the same decode path.
                parseSource(result);
            } else {
                SharedPreferences pref = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.remove("source");
                edit.apply();
                notifyLoaded(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only I/O errors use the cache. Runtime exceptions here propagate to the catch in
            // load and report failure.
            loadCachedSource();
        }
    }

    /**
     * A decoder result of error and a JSONException both fall through to notifyLoaded(false). Only
     * a successful JSON parse reports success and returns early.
     */
    private void parseSource(String data) {
        String parseResult = Wcc.decrypt(this.context, data);
        if (parseResult.equals("error")) {
            Log.e(TAG, "Parse Iptv source failed!");
        } else {
            Log.i(TAG, "IPTV:" + parseResult);
            try {
                source = JSON.parseObject(parseResult);
                notifyLoaded(true);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        notifyLoaded(false);
    }

    private void loadCachedSource() {
        SharedPreferences pref = context.getSharedPreferences("iptvSourceSave", Context.MODE_PRIVATE);
        String result = pref.getString("source", null);
        if (result != null) {
            parseSource(result);
        } else {
            notifyLoaded(false);
        }
    }

    /**
     * The callback runs on the executor thread. loaded is only ever set to true here, so it stays
     * true after an earlier success even if a later load fails.
     */
    private void notifyLoaded(boolean success) {
        Log.e(TAG,"network:"+networkType+" province:"+province);
        loading = false;
        if (success) {
            Log.d(TAG, "loaded:iptv success time" + (System.currentTimeMillis() - loadStartTime));
            loaded = true;
        } else {
            Log.e(TAG, "loaded:iptv failed time" + (System.currentTimeMillis() - loadStartTime));
        }
        loadCallback.onLoaded(success);
    }

    public JSONObject getSource() {
        return source;
    }

    /**
     * Returns unknown rather than null before any location has been set; getProvince below does
     * the same.
     */
    public String getNetworkType() {
        return this.networkType == null ? "unknown" : this.networkType;
    }

    public String getProvince() {
        return this.province == null ? "unknown" : this.province;
    }

    /**
     * Updates the fields at once and writes the preferences asynchronously through apply. It does
     * not refetch the source, so the new values are used only by a later load. userSet is only
     * stored, under isUserSet.
     */
    public void saveNetworkInfo(String province, String networkType, String regionId, String ispId,
                                boolean userSet) {
        this.province = province;
        this.networkType = networkType;
        this.regionId = regionId;
        this.ispId = ispId;
        SharedPreferences saveInfo = context.getSharedPreferences("SeldanixLiveSave",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = saveInfo.edit();
        edit.putString("NetworkType", this.networkType);
        edit.putString("realProvince", this.province);
        edit.putString("iptvRegionId", this.regionId);
        edit.putString("iptvIspId", this.ispId);
        edit.putBoolean("isUserSet", userSet);
        edit.apply();
    }

    /**
     * Overwrites any saved or user-chosen location with the location manager's current values and
     * marks it as not user-set. Unlike load, it does not wait for the manager to be ready.
     */
    public void reloadNetworkInfo() {
        String province = DataManager.getInstance(context).getLocationManager()
                .province();
        String networkType = DataManager.getInstance(context).getLocationManager()
                .networkType();
        String regionId = DataManager.getInstance(context).getLocationManager()
                .regionId();
        String ispId = DataManager.getInstance(context).getLocationManager().ispId();
        saveNetworkInfo(province, networkType, regionId, ispId, false);
    }
}
