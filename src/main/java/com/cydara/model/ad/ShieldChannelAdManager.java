/*
 * Loads a channel's apps in memory only: it parses the response like the preferences-backed
 * manager but never saves anything, and its position key comes from the position field.
 */
package com.cydara.model.ad;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.RecomApp;

import java.util.List;

public class ShieldChannelAdManager extends AbsDistributionAppManager {
    private String position;


    @Override
    protected List<RecomApp> parseResponse(String res) {
        if (res != null) {
            try {
                JSONObject dataJson = JSON.parseObject(res);
                if (dataJson.getIntValue("code") == 0) {
                    JSONObject data = dataJson.getJSONObject("data");
                    return parseApps(data);
                } else {
                    // A non-zero code also clears the current list before onLoaded runs.
                    recomApps = null;
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onLoaded(boolean success, List<RecomApp> apps) {
        // Replaces the list with the result even when that result is null, so a failed request
        // clears the apps.
        recomApps = apps;
        loading = false;
        loaded = success;
        if (loadCallback != null) {
            loadCallback.onResult(success);
            loadCallback = null;
        }
    }

    @Override
    public String getPosition() {
        return position;
    }
}
