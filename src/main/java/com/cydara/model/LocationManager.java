/*
 * Holds the device's province, network, region, ISP and city for other code to read. load fills
 * these fields from the "SeldanixLiveSave" preferences and completes at once. An IP lookup
 * response, when one is delivered through IpLocationCallback, overwrites the fields from its
 * "data" object and persists them through saveLocation. Both paths end in onLoadComplete, which
 * sets the Manager flags and reports success to the stored callback.
 */
package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.http.ReqCallBack;

import io.sentry.android.core.SentryLogcatAdapter;

public class LocationManager extends Manager {
    private String network;
    private Context context;
    private String province;
    private String regionId;
    private String ispId;
    private String city;
    private ManagerLoadCallback callback;
    private long loadStartTime;

    public LocationManager(Context context) {
        this.context = context;
    }

    /**
     * The code names no location service, so a load completes with the location that saveLocation
     * stored before (all null on a first start).
     */
    public void load(ManagerLoadCallback callback) {
        // The callback is kept so that a later IpLocationCallback result reports to it again
        // through onLoadComplete.
        this.callback = callback;
        loading = true;
        loadStartTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        province = prefs.getString("taobaoProvince", null);
        network = prefs.getString("taobaoNetWork", null);
        regionId = prefs.getString("taobaoRegionId", null);
        ispId = prefs.getString("taobaoIspId", null);
        city = prefs.getString("city", null);
        onLoadComplete();
    }

    public boolean isReady() {
        return loaded;
    }

    public String province() {
        return province;
    }

    public String networkType() {
        return network;
    }

    /**
     * Returns the same value as networkType: the "isp" string of the last lookup or the saved
     * network.
     */
    public String getIsp() {
        return network;
    }

    public String regionId() {
        return regionId;
    }

    public String ispId() {
        return ispId;
    }

    /**
     * Called from load and from both IpLocationCallback branches, so the callback can fire more
     * than once and always receives true, even after a failed lookup.
     */
    final synchronized void onLoadComplete() {
        loaded = true;
        loading = false;
        Log.d("LocationManager", "province:" + province + "  network:" + network);
        Log.d("LocationManager", "loaded:location time" + (System.currentTimeMillis() - loadStartTime));
        if(callback != null) {
            callback.onLoadFinished(true);
        }
    }

    final void onIpLocationResult(String result) {
        Log.d("LocationManager", "onReceiveIpLocationResult()");
        try {
            JSONObject root = JSON.parseObject(result);
            // The response is expected as an object with a "data" child; without one the fields
            // keep their earlier values.
            JSONObject dataObj = root.getJSONObject("data");
            if (dataObj == null) {
                return;
            }
            network = dataObj.getString("isp");
            province = dataObj.getString("region");
            regionId = dataObj.getString("region_id");
            ispId = dataObj.getString("isp_id");
            city = dataObj.getString("city");
            // The fields are overwritten even when this check fails; they are only persisted when
            // province and network are both present.
            if (province != null && network != null) {
                saveLocation(province, network, regionId, ispId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLocation(String province, String network, String regionId, String ispId) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("taobaoProvince", province);
        prefsEditor.putString("taobaoNetWork", network);
        prefsEditor.putString("taobaoRegionId", regionId);
        prefsEditor.putString("taobaoIspId", ispId);
        // The city comes from the field, not from a parameter, so a caller outside
        // onIpLocationResult stores whatever city is currently held.
        prefsEditor.putString("city", city);
        prefsEditor.apply();
    }

    static class IpLocationCallback implements ReqCallBack<String> {
        LocationManager owner;

        @Override
        public void onSuccess(String result) {
            SentryLogcatAdapter.d("LocationManager", "result:" + result);
            owner.onIpLocationResult(result);
            owner.onLoadComplete();
        }

        @Override
        public void onFail(Exception e) {
            e.printStackTrace();
            owner.onLoadComplete();
        }
    }
}
