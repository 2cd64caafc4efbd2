/*
 * Keeps program-guide data per channel code in one JSON object, plus a soft-reference cache of
 * parsed EpgInfo. The object maps each code to an array's JSON text, or to the marker
 * "downloading" while a fetch runs and "null" after a failed one. downloadEpg fills an entry from
 * the server and calls back. getEpgInfo returns the cached EpgInfo, or rebuilds it from the stored
 * text when the soft reference was cleared. hasEpg and hasEpgCache tell these two states apart.
 */
package com.cydara.model.bean;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.live_utils.Wcc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;

public class AllEpg {
    private JSONObject _JsonAllEpg;

    /**
     * Soft references let the runtime drop parsed guides under memory pressure, while the text in
     * _JsonAllEpg remains so they can be rebuilt.
     */
    private Map<String, SoftReference<EpgInfo>> epgCache = new Hashtable<>();

    /**
     * Throws JSONException when the text parses to null, so _JsonAllEpg is set after construction.
     */
    public AllEpg(String str) {
        _JsonAllEpg = JSON.parseObject(str);
        if(_JsonAllEpg == null)
            throw new JSONException("unknown epg:" + str);
    }

    /**
     * Marks the code "downloading" at once, so hasEpg reports false until the request ends.
     * Whatever the outcome, the callback receives the code after the entry has been replaced.
     */
    public void downloadEpg(final String code, final DownloadCallback callback) {
        _JsonAllEpg.put(code, "downloading");
        OkHttpUtil.getAsync(DomainDeclare.launcherUrl + "live/epg/" + code, new ReqCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    if(TextUtils.isEmpty(result))
                        throw new Exception("empty result");
                    JSONObject json = JSON.parseObject(Wcc.decrypt(null, result));
                    // A nonzero code replaces the "downloading" marker with "null", like other
                    // failures, so the channel is not left marked as in flight.
                    if(json.getIntValue("code") == 0) {
                        JSONArray array = json.getJSONArray("data");
                        if(array != null) {
                            EpgInfo info = new EpgInfo();
                            info.setCode(code);
                            info.setEpgs(array.toJavaList(Epg.class));
                            // Both the raw text and the parsed object are stored, so getEpgInfo
                            // can rebuild the entry after the soft reference is cleared.
                            _JsonAllEpg.put(code, array.toString());
                            epgCache.put(code, new SoftReference<>(info));
                        } else {
                            _JsonAllEpg.put(code, "null");
                        }
                    } else {
                        _JsonAllEpg.put(code, "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    _JsonAllEpg.put(code, "null");
                }
                if(callback != null)
                    callback.onResult(code);
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                _JsonAllEpg.put(code, "null");
                if(callback != null)
                    callback.onResult(code);
            }
        });
    }

    @Nullable
    public EpgInfo getEpgInfo(String code) {
        EpgInfo info = null;
        if(epgCache.containsKey(code)) {
            // A cleared reference yields null here and falls through to reparsing the stored text.
            info = epgCache.get(code).get();
        }
        if(info == null && _JsonAllEpg.containsKey(code)) {
            info = new EpgInfo();
            info.setCode(code);
            info.setEpgs(JSON.parseArray(_JsonAllEpg.getString(code), Epg.class));
            epgCache.put(code, new SoftReference<>(info));
        }
        return info;
    }

    //是否有数据（不一定有缓存）
    public boolean hasEpg(String code) {
        // Also true for the "null" failure marker and for a cache entry whose reference was
        // cleared, so true means a download has ended rather than that guide data exists.
        if(epgCache.containsKey(code))
            return true;
        return _JsonAllEpg != null && _JsonAllEpg.containsKey(code) && !_JsonAllEpg.getString(code).equals("downloading");
    }

    //是否有缓存
    public boolean hasEpgCache(String code) {
        // Requires the soft reference to still hold the parsed object, unlike hasEpg.
        return epgCache.containsKey(code) && epgCache.get(code).get() != null;
    }

    public interface DownloadCallback {
        public void onResult(String code);
    }
}
