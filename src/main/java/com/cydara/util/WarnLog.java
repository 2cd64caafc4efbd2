/*
 * Gathers playback telemetry in static fields driven by player events: channel change, source
 * change, parse and TE results, first render, stalls and no playable source. Each source yields a
 * render report on its first rendered frame and an end report when it is replaced; the end report
 * resets the per-source state. Reports are sent as HTTP GET query strings only for play types 1
 * and 2; type 0 reports are only logged. init must run before any event, since most paths read the
 * activity. Times come from nanoTime in milliseconds, so they measure durations, not wall-clock
 * time.
 */
package com.cydara.util;

import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.ChannelTab;
import com.cydara.tv.MainActivity;
import com.cydara.tv.Settings;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WarnLog {
    /**
     * Must be set by init before event methods run; release clears it.
     */
    private static MainActivity activity;

    private static String channelId;
    private static String location;
    private static String networkType;
    private static String uuid;
    private static String vendor;
    private static String model;
    private static String sourceType;
    private static String playUrl;
    private static int playType = 0; //0在线,1时移,2回看
    private static String sourceId;
    private static String channelStatus; // -1,没启动，0无可播源，1播放成功。
    private static String romVersion;
    private static String appVersion;
    private static String videoParseVersion;
    private static boolean playStarted;
    private static String programName;
    private static String errorCode; //2解析失败，5 TE失败，未设置时按3发送
    private static String quality;
    private static String renderDuration;
    private static int lagCount; //卡顿次数
    private static long lagDuration; //卡顿累计毫秒数.
    private static long lagStartTime; //记录开始卡顿的开始时间
    private static boolean parseSucceeded;
    private static boolean noSourceCanPlay;
    /**
     * Zero also means the first frame has already been reported, which switches sendSourceEndLog
     * to its playing branch.
     */
    private static long sourceStartTime; //播放初始源时间
    private static long appStartTime;
    private static long renderTime;
    private static String tabName;

    /**
     * Sends nothing unless a source started, parsing finished and a channel id exists; in every
     * case the per-source state is reset at the end.
     */
    private static synchronized void sendSourceEndLog(boolean isInit) {
        if (noSourceCanPlay || !playStarted || !parseSucceeded || channelId == null) {
            Log.e("WarnLog", "send log error no starting or not parse end or noSourceCanPlay or _ChannelID is null");
            resetState();
            return;
        }
        // isInit yields "4", otherwise the recorded errorCode or "3"; this code is only used when
        // the source never rendered.
        String o_errorCode = isInit ? "4" : (errorCode == null ? "3" : errorCode);
        if (channelStatus == null) {
            channelStatus = "-1";
        }
        if (sourceStartTime == 0) { //正在播放的情况下
            String p_w_duration = "" + (nowMillis() - renderTime);
            // For a rendered source the watched time goes into e_p_duration, and stall count and
            // total follow; sourceStatus is "4" whether or not isInit is set.
            sendLogInternal("-1", "4", renderDuration, p_w_duration, "" + lagCount, "" + lagDuration, "-1");
        } else {
            String s_p_duration = "-1";
            if (!isInit) {
                // For example, a source started at 1000 ms and replaced at 6000 ms without
                // rendering reports "5000"; on init it reports "-1".
                s_p_duration = "" + (nowMillis() - sourceStartTime);
            }
            sendLogInternal(channelStatus, o_errorCode, s_p_duration, "-1", "-1", "-1", "-1");
        }
        resetState();
    }

    private static void sendRenderLog() {
        // Requiring a nonzero sourceStartTime, then zeroing it, limits this to one render report
        // per source.
        if (noSourceCanPlay || !playStarted || !parseSucceeded || channelId == null || sourceStartTime == 0) {
            Log.e("WarnLog", "can not send this log!");
            return;
        }
        renderTime = nowMillis();
        // For example, a source started at 2000 ms and rendered at 3500 ms gives "1500".
        renderDuration = "" + (renderTime - sourceStartTime);
        sendLogInternal(channelStatus, "1", renderDuration, "-1", "-1", "-1", "-1");
        sourceStartTime = 0;
    }

    /**
     * channelStatus, noSourceCanPlay, tabName, playType, lagStartTime and the cached location and
     * network are kept across sources.
     */
    private static void resetState() {
        sourceId = null;
        channelId = null;
        sourceType = null;
        programName = null;
        playStarted = false;
        errorCode = null;
        parseSucceeded = false;
        playUrl = null;
        quality = null;
        sourceStartTime = 0l;
        renderTime = 0;
        renderDuration = null;
        lagCount = 0;
        lagDuration = 0;
    }

    private static void sendLogInternal(String channelStatus, String sourceStatus,
                                        String startPDuration, String endPDuration, String kTimes, String kDuration, String pWDuration) {
        Map<String, String> value = new HashMap<>();
        if (playType == 0) {
            value.put("channelStatus", channelStatus);
            value.put("romVersion", romVersion);
            value.put("vendor", vendor);
            value.put("quality", quality == null ? "-1" : quality);
            // Whole minutes since init; for example, 150,000 ms gives "2".
            value.put("p_duration", "" + (nowMillis() - appStartTime) / 60000);
            value.put("model", model);
            value.put("p_w_duration", pWDuration);
            value.put("patchVersion", "-1");
        } else if (playType == 1) {
            value.put("playState", "时移");
        } else if (playType == 2) {
            value.put("playState", "回看");
        }
        try {
            value.put("__topic__", URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        value.put("APIVersion", "0.6.0");
        value.put("channelID", WarnLog.channelId);
        value.put("sourceStatus", sourceStatus);
        value.put("sourceType", WarnLog.sourceType);
        value.put("location", getLocation());
        value.put("network", getNetworkType());
        value.put("appVersion", WarnLog.appVersion);
        value.put("videoparseVersion", WarnLog.videoParseVersion);
        value.put("playurl", playUrl);
        value.put("s_p_duration", startPDuration);
        value.put("e_p_duration", endPDuration);
        value.put("name", programName);
        value.put("k_times", kTimes);
        value.put("k_duration", kDuration);
        // Settings values are read at send time, not when the source started.
        value.put("sourceState", Settings.getInstance(activity).getSourceState() + "");
        value.put("sourceID", sourceId);
        value.put("uuid", WarnLog.uuid);
        value.put("tabName", tabName);
        value.put("decodeType", Settings.getInstance(activity).getDecodeType() + "");

        Log.d("WarnLog", "sendLogInternal:" + value.toString());
        // 在线播放不上报
        String url;
        // A playType other than 0, 1 or 2 also takes the else branch and is sent without a
        // playState field.
        if (playType == 0) {
            url = null;
        } else {
            url = "http://livetv.cn-qingdao.log.aliyuncs.com/logstores/timeshift/track";
        }

        if (url != null) {
            StringBuilder sb = new StringBuilder(url);
            if (value != null) {
                sb.append("?");
                // Values are appended without further encoding; a null value appears as "null".
                // The map is never empty, so there is always a trailing '&' to delete.
                for (String key : value.keySet()) {
                    sb.append(key + "=" + value.get(key) + "&");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            OkHttpUtil.get(sb.toString(), new ReqCallBack() {
                @Override
                public void onSuccess(Object responseInfo) {
                    handleResult((String) responseInfo);
                }

                public void handleResult(String responseInfo) {
                    Log.e("WarnLog", "result:" + responseInfo);
                }

                @Override
                public void onFail(Exception exception) {
                    exception.printStackTrace();
                }
            });
        }
    }

    /**
     * Captures the device and app identity once; the model is URL-encoded and falls back to "-1"
     * if encoding fails.
     */
    public static void init(MainActivity activity) {
        WarnLog.appStartTime = nowMillis();
        WarnLog.uuid = SystemInfo.getNewUUID(activity);
        WarnLog.romVersion = Utils.getSystemProperty("ro.product.firmware", "-1");
        WarnLog.appVersion = CurrentAppVersion.getVersionName(activity);
        WarnLog.activity = activity;
        WarnLog.vendor = CurrentAppVersion.getVendorCode(activity) + "";
        try {
            WarnLog.model = URLEncoder.encode(Utils.getSystemProperty("ro.product.model", "-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            WarnLog.model = "-1";
            e.printStackTrace();
        }
    }

    public static void setVideoParseVersion(String version) {
        Log.d("WarnLog", "parseFileVersion:" + version);
        WarnLog.videoParseVersion = version;
    }

    private static void initPlayType() {
        // While no source can play, playStarted stays false after the reset, which suppresses the
        // next end report.
        if (!noSourceCanPlay) {
            playType = WarnLog.activity.getSourceController().getPlayType();
            playStarted = true;
        }
    }

    private static String getLocation() {
        // Computed once and cached for the rest of the process; a null value from the device info
        // becomes "-1".
        if (WarnLog.location == null) {
            String temp = activity.getDataManager().getDeviceInfo().getLocation();
            if (temp == null) {
                WarnLog.location = "-1";
            } else {
                WarnLog.location = Utils.formatLocation(temp);
            }
        }
        return WarnLog.location;
    }

    private static String getNetworkType() {
        if (WarnLog.networkType == null) {
            String temp = activity.getDataManager().getDeviceInfo().getNetworkType();
            if (temp == null) {
                WarnLog.networkType = "-1";
            } else {
                WarnLog.networkType = Utils.formatNetworkType(temp);
            }
        }
        return WarnLog.networkType;
    }

    public static void onSourceChange(boolean isInit) {
        Log.d("WarnLog", "onSourceChange:" + isInit);
        // The previous source is closed out, and its state reset, before the new source's fields
        // are captured; with no current source, the state stays empty.
        sendSourceEndLog(isInit);
        if (activity.getSourceController().getCurrentSource() != null) {
            initPlayType();
            JSONObject channel = activity.getChannelController().getCurrentChannelJson();
            if (channel != null) {
                WarnLog.channelId = channel.getIntValue("chid") + "";
                try {
                    WarnLog.programName = URLEncoder.encode(channel.getString("name"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    WarnLog.programName = channel.getString("name").replace(" ", "");
                }
            }
            WarnLog.sourceId = activity.getSourceController().getSourceIndex() + 1 + "";
            WarnLog.sourceType = activity.getSourceController().getCurrentSource().getString("type");
            String temp = activity.getSourceController().getCurrentSource().getString("playUrl");
            // 去掉开头的换行符
            if (temp.length() > 0 && temp.getBytes()[0] == 10) {
                WarnLog.playUrl = temp.substring(1, Math.min(30, temp.length()));
            } else {
                WarnLog.playUrl = temp.substring(0, Math.min(30, temp.length()));
            }
            try {
                WarnLog.playUrl = URLEncoder.encode(WarnLog.playUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sourceStartTime = nowMillis();
        }
    }

    public static void onSourceParseOk(boolean isSuccess) {
        Log.d("WarnLog", "onSourceParseOk:" + isSuccess);
        if (!isSuccess) {
            errorCode = "2";
        }
        // Set on both success and failure, meaning parsing has finished; a failure is recorded
        // separately as errorCode "2".
        parseSucceeded = true;
    }

    public static void onSourceStartRender(int width, int height) {
        Log.d("WarnLog", "onSourceStartRender");
        WarnLog.channelStatus = "1";
        // For example, 1920×1080 gives "1", while 1280×600 gives "0".
        if (width >= 1280 && height >= 720) {
            WarnLog.quality = "1";
        } else {
            WarnLog.quality = "0";
        }
        sendRenderLog();
    }

    public static void onSourceLag() {
        Log.d("WarnLog", "onSourceLag");
        lagStartTime = nowMillis();
    }

    public static void onSourceLagOver() {
        Log.d("WarnLog", "onSourceLagOver");
        long curTime = nowMillis();
        // A stall counts only after render and once 10 s have passed since render. With render at
        // 100,000 ms, a stall from 105,000 to 112,000 adds 2,000 ms, and one from 115,000 to
        // 118,000 adds 3,000. A stall ending earlier keeps its lagStartTime.
        if (lagStartTime != 0 && renderTime != 0) {
            // 开始渲染后的前10秒不计入卡顿
            if (curTime - renderTime >= 10000) {
                lagCount++;
                if (lagStartTime < renderTime + 10000) {
                    lagDuration = lagDuration + curTime - renderTime - 10000;
                } else {
                    lagDuration = lagDuration + curTime - lagStartTime;
                }
                lagStartTime = 0;
            }
        }
    }

    public static void onChannelChange() {
        Log.d("WarnLog", "onChannelChange");
        try {
            // If the tab lookup or encoding throws, the previous tabName is kept.
            int index = WarnLog.activity.getChannelController().getTabIndex();
            tabName = ((ChannelTab) activity.getDataManager().getChannelData().getTabs().get(index)).getTabName();
            tabName = URLEncoder.encode(tabName, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        WarnLog.channelStatus = "-1";
        // Clearing this flag re-enables reports after a no-source episode.
        WarnLog.noSourceCanPlay = false;
    }

    public static void onNoSourceCanPlay() {
        Log.d("WarnLog", "onNoSourceCanPlay");
        // The status is set to "0" before the end report so that report carries it; the flag is
        // set after, blocking further reports until the next channel change.
        WarnLog.channelStatus = "0";
        sendSourceEndLog(false);
        WarnLog.noSourceCanPlay = true;
    }

    public static void onActivityResume() {
        if (activity != null && activity.isLoaded()) {
            // Treated as initial, so an unrendered source reports errorCode "4" with s_p_duration
            // "-1", and tracking restarts for the current source.
            WarnLog.onSourceChange(true);
        }
    }

    public static void release() {
        activity = null;
    }

    public static void onTEResult(boolean isSuccess) {
        Log.d("WarnLog", "onTEResult:" + isSuccess);
        if (!isSuccess) {
            // If both parse and TE fail, whichever callback runs last decides the errorCode.
            WarnLog.errorCode = "5";
        }
    }

    public static long nowMillis() {
        return System.nanoTime() / 1000000;
    }


}
