/*
 * Builds a nested JSON payload: scalar and array values go straight into a JSONObject, while
 * nested EventPacks are kept by key and converted only when toJson runs. Each put returns this so
 * calls chain, and a value that JSONObject rejects is logged and dropped instead of thrown.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 传递事件数据包（参数）的打包结构
public class EventPack {
    public static String version = "1.0";

    private Map<String, EventPack> subPacks;
    private JSONObject data;
    public EventPack() {
        subPacks = new HashMap<>();
        data = new JSONObject();
    }
    /**
     * Converts every sub-pack recursively and writes it into data under its key, so a sub-pack
     * overrides a plain value stored under the same key; the data object itself is returned, and
     * each call writes the sub-packs again.
     */
    public JSONObject toJson() {
        // 子包转成 JSON 后写入自身数据
        for(String key : subPacks.keySet()) {
            JSONObject subJson = subPacks.get(key).toJson();
            try {
                data.put(key, subJson);
            } catch (JSONException e) {
                Log.d("EventPack", "SubPack is bad, key=" + key + " ,stack:", e);
            }
        }
        return data;
    }

    public EventPack put(String key, int value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " value=" + value + " ,stack:", e);
        }
        return this;
    }
    public EventPack put(String key, long value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " value=" + value + " ,stack:", e);
        }
        return this;
    }
    public EventPack put(String key, boolean value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " value=" + value + " ,stack:", e);
        }
        return this;
    }
    /**
     * JSONObject rejects NaN and infinite doubles with JSONException, so such values are only
     * logged and the key stays unset.
     */
    public EventPack put(String key, double value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " value=" + value + " ,stack:", e);
        }
        return this;
    }
    public EventPack put(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " value=" + value + " ,stack:", e);
        }
        return this;
    }
    public EventPack put(String key, JSONArray array) {
        try {
            data.put(key, array);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + key + " array=" + array + " ,stack:", e);
        }
        return this;
    }
    /**
     * A later put with the same key replaces the earlier sub-pack; its content is read only when
     * toJson runs.
     */
    public EventPack put(String key, EventPack pack) {
        subPacks.put(key, pack);
        return this;
    }
}
