/*
 * Loads a recommendation config through StringGetter, keeping the "data" object and whether its
 * "position" array lists "replay"; isReady turns true once a load yields that object.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.StringGetter;

public class RecommendConfig extends StringGetter {

    @Override
    protected SharedPreferences createPreferences(Context context) {
        return context.getSharedPreferences("RecommendConfig", Context.MODE_PRIVATE);
    }

    @Override
    protected String getKey() {
        return "RecommendConfig";
    }

    private JSONObject config;
    private boolean replayEnabled;
    @Override
    protected void onDataLoaded(String text) {
        try {
            config = JSON.parseObject(text).getJSONObject("data");
            replayEnabled = checkPosition("replay");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs the pending callback once after a load, whether or not parsing succeeded, then
        // clears it so that a later load does not repeat it.
        if(pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }

    }

    protected RecommendConfig() {
        super(null);
    }

    public boolean isReady() {
        return config != null;
    }

    private Runnable pendingCallback;

    /**
     * Returns false when no config is loaded, when "position" is missing or is not an array, or
     * when the array lacks the entry.
     */
    private boolean checkPosition(String position) {
        try {
            if(isReady() && config.getJSONArray("position").contains(position))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
