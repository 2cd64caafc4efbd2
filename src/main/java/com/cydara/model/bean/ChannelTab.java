/*
 * Wraps one tab's JSON object and reads its name, id, background and channel list. Each getter
 * falls back to a default value when its field fails to read.
 */
package com.cydara.model.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class ChannelTab {
    private JSONObject _Tab;
    private ChannelList _ChannelList;

    public ChannelTab(JSONObject o){
        _Tab = o;
    }

    public void resetList(JSONArray array){
        // Swaps in the new array. The cached ChannelList reads list on each call, so it sees the
        // new array without being rebuilt.
        _Tab.remove("list");
        _Tab.put("list",array);
    }

    public String getTabName(){
        // Returns the literal string null, not a null reference, when a JSONException is thrown.
        String name = "null";
        try {
            name = _Tab.getString("tagName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    public void setTabName(String name){
        try {
            _Tab.remove("tagName");
            _Tab.put("tagName",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTabID(){
        int id = 0;
        try {
            // A missing tagID reads as 0, the same value returned on an exception.
            id = _Tab.getIntValue("tagID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    public int getListLength(){
        return getList().length();
    }

    public ChannelList getList(){
        // Created once and cached. It holds the tab object itself, not a copy of its list.
        if(_ChannelList == null)
            _ChannelList = new ChannelList(_Tab);
        return _ChannelList;
    }

    public String getTabBackground(){
        try {
            String s = _Tab.getString("pic");
            // An empty or missing pic value gives null.
            if (!TextUtils.isEmpty(s))
                return s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
