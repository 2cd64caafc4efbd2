/*
 * Singleton that takes the JSON text of a video ad, keeps the first ad that passes its checks, and
 * fires tracking requests for playback events. onDataLoaded, the StringGetter override that
 * receives loaded text, fills the media URL, duration, track list, params, material id, customer
 * and a goods-info JSON string. Once mediaUrl is non-empty, later texts are ignored. The getters
 * expose those fields, and reportStart, reportMiddle and reportComplete each pass one event name
 * to sendEventLog, which walks the stored tracks.
 */
package com.cydara.model.ad.ssp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.StringGetter;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import io.sentry.android.core.SentryLogcatAdapter;

public class SeldaNixSSP extends StringGetter {
    private String mediaUrl;
    private int duration;
    /**
     * Array of objects with "event" and "content" keys; it stays null until an ad is accepted, and
     * while it is null sendEventLog does nothing.
     */
    private JSONArray tracks;
    private JSONObject params;
    private String materialId;
    private String goodsInfo;
    private String customer;

    /**
     * Sends a GET to the "content" URL of every track whose "event" equals the argument, so
     * several matching tracks mean several requests. Responses and failures are ignored, and an
     * exception while reading the array stops the loop for the remaining tracks.
     */
    private void sendEventLog(String event) {
        try {
            if(tracks != null) {
                for(int i = 0; i < tracks.size(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    if(event.equals(track.getString("event"))) {
                        String content = track.getString("content");
                        SentryLogcatAdapter.d(getKey(), "发送log：" + track);
                        OkHttpUtil.getAsync(content, new ReqCallBack<String>() {
                            @Override
                            public void onSuccess(String result) {
                            }

                            @Override
                            public void onFail(Exception e) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared instance built from the context passed to the first getInstance call; contexts passed
     * later are not used.
     */
    private static SeldaNixSSP instance = null;
    private SeldaNixSSP(Context context) {
        super(context);
    }

    /**
     * Synchronized so that two first calls on different threads cannot each build an instance.
     */
    public static synchronized SeldaNixSSP getInstance(Context context) {
        if(instance == null)
            instance = new SeldaNixSSP(context);
        return instance;
    }

    @Override
    protected SharedPreferences createPreferences(Context context) {
        return context.getSharedPreferences(getKey(), Context.MODE_PRIVATE);
    }

    @Override
    protected String getKey() {
        return "SeldaNixSSP";
    }

    @Override
    protected void onDataLoaded(String text) {
        SentryLogcatAdapter.d(getKey(), "onUpdated:" + text);
        if(text == null)
            return;

        // An ad already held is kept: a non-empty mediaUrl turns every later text into a no-op, so
        // only the first accepted ad is used.
        if(!TextUtils.isEmpty(mediaUrl))
            return;
        try {
            JSONObject json = JSON.parseObject(text);
            JSONObject data = json.getJSONObject("data");
            // Only a "video" category that carries an "adx" block is taken; any other shape leaves
            // the fields untouched.
            if("video".equals(data.getString("category"))) {
                if (data.containsKey("adx")) {

                    // When params are present, the ad is dropped unless URL starts with "jsv" and
                    // packageName names an installed package. A rejected ad leaves mediaUrl empty,
                    // so a later text can still be accepted. Without params no such check is made.
                    if (data.containsKey("params")) {
                        JSONObject params = data.getJSONObject("params");
                        if (!params.containsKey("URL"))
                            return;
                        String url = params.getString("URL");
                        if (!url.startsWith("jsv"))
                            return;
                        String packageName = params.getString("packageName");
                        if (TextUtils.isEmpty(packageName))
                            return;
                        if (!Utils.isPackageInstalled(context, packageName))
                            return;
                    }
                    JSONObject adx = data.getJSONObject("adx");
                    mediaUrl = adx.getJSONObject("media").getString("content");
                    duration = adx.getJSONObject("media").getIntValue("duration");
                    tracks = adx.getJSONArray("tracks");
                    this.params = data.getJSONObject("params");
                    // String concatenation turns a missing materialId into the text "null" rather
                    // than a null reference.
                    materialId = "" + data.getInteger("materialId");
                    customer = data.getString("customer");
                    // params here is the field assigned just above, because the local of the same
                    // name ended with its block. goodsInfo stays unset when the ad has no params.
                    if(params != null) {
                        JSONObject goodsJson = new JSONObject();
                        goodsJson.put("goods_title", params.getString("title"));
                        goodsJson.put("goods_id", data.getString("defaultGoodsId"));
                        goodsInfo = goodsJson.toString();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // A failure is printed, and any fields assigned before the failing line keep their new
            // values.
            e.printStackTrace();
        }

    }

    public String getGoodsInfo() {
        return goodsInfo;
    }

    public String getMaterialId() {
        return materialId;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getCustomer() {
        return customer;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void reportComplete() {
        sendEventLog("complete");
    }

    public void reportMiddle() {
        sendEventLog("middle");
    }

    public void reportStart() {
        sendEventLog("start");
    }

}
