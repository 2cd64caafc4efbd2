/*
 * Wraps a tab's JSON object and reads, removes or appends entries of its list array. The array is
 * looked up afresh on every call, so a list replaced by resetList is seen at once.
 */
package com.cydara.model.bean;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ChannelList {
    private JSONObject _Tab;

    public ChannelList(JSONObject jsonObject) {
        _Tab = jsonObject;
    }

    public int length() {
        // Stays 0 on a JSONException, so loops over a bad tab run no iterations.
        int length = 0;
        try {
            length = _Tab.getJSONArray("list").size();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return length;
    }

    public JSONObject getJsonChannel(int index) {
        // Stays null when the lookup throws a JSONException.
        JSONObject jsonChannel = null;
        try {
            jsonChannel =  _Tab.getJSONArray("list").getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonChannel;
    }

    public void removeChannel(int index) {
        try {
            _Tab.getJSONArray("list").remove(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putChannel(JSONObject jsonObject) {

        try {
            _Tab.getJSONArray("list").add(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
