/*
 * Wraps one channel's JSON object: each getter looks up a fixed key and returns null when that key
 * is absent, and resetProgram replaces the "program" array with an empty one.
 */
package com.cydara.model.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Channel {
    private JSONObject _JsonChannel;

    /**
     * Keeps the given object itself, so resetProgram changes the caller's object too, and the
     * caller's later changes show in the getters.
     */
    public Channel(JSONObject jsonChannel) {
        _JsonChannel = jsonChannel;
    }

    public String getCode() {
        return _JsonChannel.getString("code");
    }

    public JSONArray getTime() {
        return _JsonChannel.getJSONArray("time");
    }

    public JSONArray getProgram() {
        return _JsonChannel.getJSONArray("program");
    }

    public String getName() {
        return _JsonChannel.getString("name");
    }

    public void resetProgram() {
        _JsonChannel.remove("program");
        _JsonChannel.put("program", new JSONArray());
    }

    public boolean hasTime() {
        return _JsonChannel.containsKey("time");
    }

    public String getLocation() {
        return _JsonChannel.getString("location");
    }

    public JSONArray getPlayList() {
        return _JsonChannel.getJSONArray("playList");
    }

    public String getAdUrl() {
        return _JsonChannel.getString("adUrl");
    }

    public String getIconUrl() {
        return _JsonChannel.getString("iconUrl");
    }

    public String getChid() {
        return _JsonChannel.getString("chid");
    }
}
