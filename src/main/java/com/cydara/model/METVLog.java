package com.cydara.model;

import android.content.Context;

import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.util.Utils;

import java.util.HashMap;
import java.util.List;

/**
 * Event log of the recommendations (shown, clicked, app launched, APK downloaded and installed),
 * sent to the event log store like AdLog's events.
 */
public class METVLog {
    private static final String URL = "http://behavior-log.example/logstores/ott_event/track";

    private static HashMap<String, String> params(String event) {
        HashMap<String, String> params = new HashMap<>();
        params.put("APIVersion", "0.6.0");
        params.put("event", event);
        params.put("referrer", "metv");
        params.put("reporter", "metv");
        return params;
    }

    public static void logExposure(Context context, String position, List<RecommendVideo> videos, String tag) {
        HashMap<String, String> params = params("recommend_show");
        params.put("position", position);
        StringBuilder names = new StringBuilder();
        if (videos != null) {
            for (RecommendVideo video : videos) {
                names.append(names.length() > 0 ? "," : "").append(video.getName());
            }
        }
        params.put("videos", names.toString());
        if (tag != null) {
            params.put("info", tag);
        }
        Utils.getWithParams(URL, params);
    }

    public static void logClick(Context context, String position, RecommendVideo video, int index) {
        HashMap<String, String> params = params("recommend_click");
        params.put("position", position);
        params.put("index", String.valueOf(index));
        params.put("video", video.getName());
        Utils.getWithParams(URL, params);
    }

    public static void logAppLaunch(Context context, String packageName, String info) {
        HashMap<String, String> params = params("app_launch");
        params.put("package", packageName);
        params.put("info", info);
        Utils.getWithParams(URL, params);
    }

    public static void logDownload(Context context, String packageName, String from) {
        HashMap<String, String> params = params("apk_download");
        params.put("package", packageName);
        params.put("info", from);
        Utils.getWithParams(URL, params);
    }

    public static void logInstall(String packageName, String from) {
        HashMap<String, String> params = params("apk_install");
        params.put("package", packageName);
        params.put("info", from);
        Utils.getWithParams(URL, params);
    }
}
