/*
 * Caches recommended videos per live id and merges concurrent requests for the same id into one
 * HTTP call. fetchRecommends registers the caller's callback. It then answers from the cache,
 * waits on an in-flight request, or starts a new GET. The response fills the cache and notifies,
 * then drops, every callback waiting on that id. Each use of an entry moves its removal, run on
 * the main-looper handler, 100 minutes (6,000,000 ms) into the future.
 */
package com.cydara.model.recommend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import android.util.Log;

import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.cydara.controller.ChannelController;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 直播相关的推荐视频缓存
 */
public class LiveRecommendGetter {
    /**
     * Shared sentinel meaning "request in flight"; it is checked by identity, so a real but empty
     * response list is a different object and is still served from the cache.
     */
    private static final List<RecommendVideo> emptyList = new ArrayList<>(0);
    private static LiveRecommendGetter instance;
    private Handler handler;
    /**
     * Holds one ClearRun per live id; the same runnable is reposted on each reschedule rather than
     * a new one being created.
     */
    private Map<String, Runnable> clearTasks;
    private Map<String, List<RecommendVideo>> cache;
    /**
     * The waiting callbacks for each id are kept in a set, so registering the same callback twice
     * before a result arrives notifies it only once.
     */
    private Map<String, Collection<RecommendDataCallback>> callbacks;

    private LiveRecommendGetter() {
        this.handler = new Handler(Looper.getMainLooper());
        this.clearTasks = new ArrayMap<>();
        this.cache = new ArrayMap<>();
        this.callbacks = new ArrayMap<>();
    }

    public synchronized static LiveRecommendGetter getInstance() {
        if (instance == null) {
            instance = new LiveRecommendGetter();
        }
        return instance;
    }

    /**
     * Removes any pending clear before posting again, so the expiry slides: an entry read every
     * few minutes never expires, while one left alone for 100 minutes is dropped.
     */
    private void scheduleCacheClear(String liveId) {
        if (clearTasks.containsKey(liveId)) {
            handler.removeCallbacks(clearTasks.get(liveId));
            handler.postDelayed(clearTasks.get(liveId), 1000L * 60 * 100);
        } else {
            ClearRun run = new ClearRun(liveId);
            clearTasks.put(liveId, run);
            handler.postDelayed(run, 1000L * 60 * 100);
        }
    }

    /**
     * A null callback is allowed and only warms or refreshes the cache. On a cache hit the
     * callback runs before this method returns; while a request is in flight it runs when the
     * response arrives.
     */
    public void fetchRecommends(Context context, final String liveId, RecommendDataCallback callback) {
        if (callback != null) {
            if (callbacks.containsKey(liveId)) {
                callbacks.get(liveId).add(callback);
            } else {
                Collection<RecommendDataCallback> _callbacks = new ArraySet<>();
                _callbacks.add(callback);
                callbacks.put(liveId, _callbacks);
            }
        }
        if (cache.containsKey(liveId)) {
            scheduleCacheClear(liveId);
            // emptyList marks a request that is still in progress
            if (cache.get(liveId) != emptyList) {
                Log.d("LiveRecommendGetter", "使用缓存");
                notifyCallbacks(liveId, cache.get(liveId));
            }
        } else {
            String code = ChannelController.getInstance(context).getCurrentChannelJson().getString("code");
            Uri.Builder urlBuilder = Uri.parse(DomainDeclare.launcherUrl + "live/recommend/favorite").buildUpon();
            urlBuilder.appendQueryParameter("uuid", SystemInfo.getNewUUID(context));
            urlBuilder.appendQueryParameter("vendor", "leiniao");
            urlBuilder.appendQueryParameter("liveId", liveId);
            urlBuilder.appendQueryParameter("size", "6");
            urlBuilder.appendQueryParameter("mac", SystemInfo.getMacAddressFromLocalFile());
            urlBuilder.appendQueryParameter("rom", Utils.getRomVersion());
            urlBuilder.appendQueryParameter("code", code);
            // The sentinel is stored before the request starts, so a second call for the same id
            // takes the cache branch and waits instead of sending a duplicate request.
            cache.put(liveId, emptyList);
            OkHttpUtil.getAsync(urlBuilder.build().toString(), new ReqCallBack() {
                @Override
                public void onSuccess(Object responseInfo) {
                    handleResponse((String) responseInfo);
                }

                public void handleResponse(String responseJson) {
                    try {
                        // A body without a "data" array, or any malformed JSON, throws here and is
                        // routed to onFail like a network error.
                        List<RecommendVideo> videos = JSON.parseObject(responseJson)
                                .getJSONArray("data").toJavaList(RecommendVideo.class);
                        cache.put(liveId, videos);
                        scheduleCacheClear(liveId);
                        notifyCallbacks(liveId, videos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFail(e);
                    }
                }

                @Override
                public void onFail(Exception exception) {
                    exception.printStackTrace();
                    // Removing the entry, rather than keeping the sentinel, lets the next fetch
                    // for this id retry the request; waiting callbacks receive null as the failure
                    // signal.
                    cache.remove(liveId);
                    notifyCallbacks(liveId, null);
                }
            });
        }
    }


    private void notifyCallbacks(String liveId, List<RecommendVideo> videos) {
        if (callbacks.containsKey(liveId)) {
            // The set is removed from the map before iterating, so each registration fires once,
            // and any callback added during notification starts a new set.
            Iterator<RecommendDataCallback> it = callbacks.remove(liveId).iterator();
            while (it.hasNext()) {
                it.next().onDataLoaded(liveId, videos);
            }
        }
    }

    public interface RecommendDataCallback {
        void onDataLoaded(String liveId, List<RecommendVideo> videos);
    }

    /**
     * Drops both the cached list and its own task entry, so the next fetch for the key creates a
     * fresh ClearRun and sends a new request.
     */
    class ClearRun implements Runnable {
        private String key;

        ClearRun(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            cache.remove(key);
            clearTasks.remove(key);
        }
    }

}
