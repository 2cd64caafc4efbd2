/*
 * Turns a position's ad-distribution response into RecomApp entries and hands them to the
 * subclass. AppsCallback passes the raw body to the subclass's parseResponse, which calls
 * parseApps. parseApps picks an apk order for the position, builds one RecomApp per listed
 * material, may read the vendor's address list into addressArray, and carries display progress
 * over from the current recomApps. The result goes to onLoaded, where subclasses store it and
 * clear the loading state. recomApps, addressArray, context and loadCallback are shared with
 * subclasses, and getPosition selects every position-specific entry.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.Manager;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.bean.RecomApp;
import com.cydara.util.http.ReqCallBack;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsDistributionAppManager extends Manager implements DistributionApp{
    /**
     * Address list of the condition whose vendor matches vendorId; only loadAddressArray sets it,
     * and otherwise it keeps its previous value.
     */
    protected JSONArray addressArray;
    /**
     * Current app list: parseApps reads it as the old state when merging, and subclasses replace
     * it in onLoaded.
     */
    protected List<RecomApp> recomApps;
    protected Context context;
    protected ManagerLoadCallback loadCallback;


    /**
     * Compared with each condition's integer vendor field to choose an address list.
     */
    private int vendorId;

    /**
     * Turns a raw response body into apps; null means nothing usable.
     */
    protected abstract List<RecomApp> parseResponse(String res);

    // 周期和次数未变的应用沿用旧的展示进度
    private List<RecomApp> mergeAppStates(List<RecomApp> oldApps, List<RecomApp> apps){
        if(oldApps != null) {
            for (RecomApp newApp : apps) {
                for (RecomApp oldApp : oldApps) {
                    // Example: an old entry with num 3 and cycle 7 hands its progress over only if
                    // the new entry is also 3/7; changing either value starts the app fresh.
                    if (newApp.equals(oldApp) && newApp.getCycle() == oldApp.getCycle() && newApp.getNum() == oldApp.getNum()) {
                        newApp.setCurrentNum(oldApp.getCurrentNum());
                        newApp.setNextTime(oldApp.getNextTime());
                        newApp.setCycleStartTime(oldApp.getCycleStartTime());
                    }
                }
            }
        }

        Log.d("AbsAdAppManager", getPosition()+" new:"+JSON.toJSONString(apps));

        return apps;
    }

    /**
     * Looks up data.<position>.condition and takes the address array of the first entry whose
     * vendor equals vendorId. No match, a missing object or any exception leaves addressArray
     * unchanged.
     */
    private void loadAddressArray(JSONObject dataJson) {
        try {
            JSONObject positions = dataJson.getJSONObject("data");
            JSONObject pos = positions.getJSONObject(getPosition());
            JSONArray condition = pos.getJSONArray("condition");
            int n = condition != null? condition.size(): 0;
            for(int i = 0; i < n; i++){
                JSONObject cond = condition.getJSONObject(i);
                if(vendorId == cond.getIntValue("vendor")){
                    addressArray = cond.getJSONArray("address");
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects the response's data object, which holds a nested data map keyed by position, a
     * materials map of URL-encoded JSON strings, a list map of key arrays keyed by apk order, and
     * a position map. Returns null when no order is found or when any step outside the
     * per-material block throws.
     */
    protected List<RecomApp> parseApps(JSONObject data)  {
        try {
            ArrayList<RecomApp> apps = new ArrayList<>();

            if (data != null) {
                JSONObject positionData = null;
                int apkOrder = -1;

                try {
                    JSONObject dataJson = data.getJSONObject("data");
                    positionData = dataJson.getJSONObject(getPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject materials = data.getJSONObject("materials");
                // An explicit apkOrder on the position wins and also loads the vendor address
                // list; otherwise the position's defaultApkOrder is used and addressArray is not
                // touched.
                if (positionData != null && positionData.containsKey("apkOrder")) {
                    apkOrder = positionData.getIntValue("apkOrder");
                    loadAddressArray(data);
                } else {
                    final JSONObject position = data.getJSONObject("position");
                    if (position != null && position.containsKey(getPosition())) {
                        apkOrder = position.getJSONObject(getPosition()).getIntValue("defaultApkOrder");
                    }
                }

                // -1 marks that neither source gave an order.
                if (apkOrder != -1) {
                    JSONObject list = data.getJSONObject("list");
                    // Example: apkOrder 2 reads list["2"], an array of material keys.
                    JSONArray array = list.getJSONArray("" + apkOrder);

                    // Each element must be a string key; the raw cast lets the JSONArray be
                    // iterated as strings.
                    for (String key : (Iterable<String>) (Iterable) array) {
                        // A failure inside this block drops only this material, and the rest of
                        // the list is still built.
                        try {
                            // Each material value is URL-decoded as UTF-8 before it is parsed as
                            // JSON.
                            JSONObject material = JSON.parseObject(URLDecoder.decode(materials.getString(key), "UTF-8"));
                            JSONObject content = material.getJSONObject("content");
                            RecomApp app = new RecomApp();
                            app.setKey(key);

                            app.setUrl(content.getString("url"));

                            app.setName(material.getString("name"));
                            app.setPackageName(content.getString("packageName"));
                            app.setStartParams(content.getString("params"));

                            if(material.containsKey("detail1")) {
                                String detail1 = material.getString("detail1");
                                if(!TextUtils.isEmpty(detail1)) { // 格式为“次数/周期”
                                    String[] dets = detail1.split("/");
                                    // Example: "3/7" gives num 3 and cycle 7. Any other shape
                                    // leaves both untouched, and a non-number drops the material.
                                    if (dets.length == 2) {
                                        app.setCycle(Integer.parseInt(dets[1]));
                                        app.setNum(Integer.parseInt(dets[0]));
                                    }
                                }
                            }
                            JSONArray imageArray = material.getJSONArray("appHomeImg");

                            for (int n = 0; n < imageArray.size(); n++) {
                                JSONObject image = imageArray.getJSONObject(n);
                                // Takes the first image whose position matches. Size is "WxH", so
                                // "640x360" gives width 640 and height 360.
                                if (getPosition().equals(image.getString("position"))) {
                                    app.setImgUrl(image.getString("imageUrl"));
                                    final String[] size = image.getString("size").split("x");
                                    app.setImgWidth(Integer.parseInt(size[0]));
                                    app.setImgHeight(Integer.parseInt(size[1]));
                                    break;
                                }
                            }
                            // The icon is optional: a missing array or entry leaves iconUrl
                            // untouched and keeps the app.
                            try {
                                String iconUrl = material.getJSONArray("appFavorateImg").getJSONObject(0).getString("imageUrl");
                                app.setIconUrl(iconUrl);
                            } catch (Exception e) {
                            }
                            apps.add(app);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Merging against recomApps carries display progress over to the fresh list.
                    return mergeAppStates(recomApps, apps);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Receives the parse result. success is false only when the request fails, and apps may be
     * null even when success is true.
     */
    protected abstract void onLoaded(boolean success, List<RecomApp> apps);

    /**
     * Bridges the HTTP callback to the manager; manager must be set before the request completes.
     */
    static class AppsCallback implements ReqCallBack<String> {
        AbsDistributionAppManager manager;
        @Override
        public void onSuccess(String s) {
            manager.onLoaded(true, manager.parseResponse(s));
        }

        @Override
        public void onFail(Exception e) {
            manager.onLoaded(false, null);
        }
    }
}
