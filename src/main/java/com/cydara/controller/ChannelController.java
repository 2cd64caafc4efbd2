/*
 * Keeps one shared controller that tracks the selected tab and channel, plus the program and date
 * indexes of a playback, and tells registered listeners about live switches, playbacks and focus
 * changes. Each play request (by indexes, chid, code, or next/previous) finds a channel JSON in
 * the DataManager tab list, records the position with saveSelection, and only then notifies
 * listeners through the inherited items collection. Playback builds per-source URLs with st/et
 * epoch seconds taken from EPG program times, and goes to live instead when the chosen program has
 * not yet ended. setFirstChannel picks the starting channel from an intent code, a cached code
 * index, or the saved preferences.
 */
package com.cydara.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.CacheData;
import com.cydara.model.DataManager;
import com.cydara.model.bean.ChannelTab;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.model.bean.epg.Program;
import com.cydara.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 1.为外部统一提供直播控制方法
 * 2.负责焦点状态、直播切换及回放的通知
 * 3.维持单例
 */
public class ChannelController extends Controller<ChannelController.ChannelListener> {
    /**
     * Created once by getInstance; the context from the first call is kept and later contexts are
     * ignored.
     */
    private static ChannelController instance;
    private static final String TAG = "ChannelController";
    private Context context;
    private int focusId;// 当前焦点
    /**
     * tabIndex starts at 1, the same default tab used by the fallbacks below; programIndex and
     * dateIndex are -1 during live play and hold real indexes only after playPlaybackProgram
     * reaches a playback.
     */
    private int tabIndex = 1, channelIndex, programIndex, dateIndex;

    public interface ChannelListener {
        void doChannelChangeImp(JSONObject jsonPlay, boolean isUserAction);

        void doPlaybackImp(JSONArray jsonpArray, String name, Date startDate);

        void onFocusStateChange(int focusState);// 焦点状态改变
    }

    private ChannelController(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized ChannelController getInstance(Context context) {
        if (instance == null)
            instance = new ChannelController(context);
        return instance;
    }

    /**
     * 设置当前焦点，焦点变化时通知监听者
     *
     * @param focusId
     */
    public void setFocusId(int focusId) {
        Log.d(TAG, "setFocusID:" + focusId);
        // Listeners are only notified when the id actually changes, so setting the same focus
        // twice is silent.
        int oldId = this.focusId;
        this.focusId = focusId;
        if (oldId != this.focusId)
            notifyFocusStateChange(this.focusId);
    }

    public int getFocusId() {
        return this.focusId;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    /**
     * 直播播放 指定的 某一个标签下面的具体频道
     *
     * @param tabNum       标签栏目
     * @param channelNum   具体频道
     * @param isFromAction 传给监听者的标志
     */
    public void playChannel(int tabNum, int channelNum, boolean isFromAction) {
        Log.d(TAG, "tabNum:" + tabNum + " channelNum:" + channelNum);
        DataManager data = DataManager.getInstance(context);
        try {
            // A bad tab or channel index throws here and is caught below, so nothing is saved and
            // no listener is notified.
            ChannelTab tabData = data.getChannelManager().getTabs().get(tabNum);
            JSONObject playData = tabData.getList().getJsonChannel(channelNum);
            // The selection is saved before notifying so listeners reading
            // getTabIndex/getChannelIndex see the new channel; resetting program and date to -1
            // marks live mode, which makes playNextProgram do nothing.
            saveSelection(tabNum, channelNum);
            setProgramIndex(-1);
            setDateIndex(-1);
            notifyChannelChange(playData, isFromAction);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 回放播放。通过code进行播放，找不到频道时播放默认频道
     *
     * @param code
     * @param program
     * @param date
     */
    public void playProgramByCode(String code, int program, int date) {
        // -1 means no channel with this code was found.
        int tabNum = -1, channNum = -1;
        JSONObject jsonEntity = null;
        try {
            ArrayList<ChannelTab> tabList = DataManager.getInstance(context).getChannelManager().getTabs();
            // The labeled break leaves both loops on the first match, so the earliest tab and
            // channel in list order wins.
            loop:
            for (int i = 0; i < tabList.size(); i++) {
                ChannelTab channelTab = tabList.get(i);
                for (int j = 0; j < channelTab.getListLength(); j++) {
                    jsonEntity = channelTab.getList().getJsonChannel(j);
                    if (code.equals(jsonEntity.getString("code"))) {
                        tabNum = i;
                        channNum = j;
                        break loop;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An unknown code falls back to live play of tab 1, channel 0, flagged as a user action.
        if (tabNum == -1 || channNum == -1) {
            playChannel(1, 0, true);
        } else {
            playPlaybackProgram(tabNum, channNum, program, date);
        }
    }

    /**
     * 回放 播放。在回放的时候 会查找到具体的时间[起始时间  结束时间]
     *
     * @param tabNum     标签号
     * @param channelNum 频道号
     * @param program    节目号
     * @param date       日期号
     */
    public void playPlaybackProgram(int tabNum, int channelNum, int program, int date) {
        DataManager data = DataManager.getInstance(context);
        try {
            ChannelTab tabData = data.getChannelManager().getTabs().get(tabNum);
            JSONObject entity = tabData.getList().getJsonChannel(channelNum);
            JSONArray playList = entity.getJSONArray("playList");
            String code = entity.getString("code");
            EpgInfo epgInfo = data.getEpgManager().getEpgInfo(code);
            // date selects an EPG day and program selects an entry in that day's list; an
            // out-of-range index throws and ends in the catch below, which replays the current
            // live channel.
            List<Program> programList = epgInfo.getEpgs().get(date).getPrograms();
            String startDate = epgInfo.getEpgs().get(date).getDate();
            String startTime = programList.get(program).getTime();
            String title = programList.get(program).getTitle();
            String endTime;
            // A program ends when the next one starts; the last program of the day is treated as
            // ending at "00:00", meaning the following midnight.
            if (program < programList.size() - 1) {
                endTime = programList.get(program + 1).getTime();
            } else {
                endTime = "00:00";
            }
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date startDateTime = df.parse(startDate + " " + startTime);
            Date endDateTime;
            if (endTime.equals("00:00")) {
                // Adding 24 hours and then zeroing hours and minutes gives the next midnight, for
                // example start 23:30 becomes next day 23:30, then next day 00:00, thirty minutes
                // after the start.
                endDateTime = new Date(startDateTime.getTime() + 1000 * 60 * 60 * 24);
                endDateTime.setHours(0);
                endDateTime.setMinutes(0);
            } else {
                endDateTime = df.parse(startDate + " " + endTime);
            }
            // 比较时间
            if (SeldanixLetvTime.getInstance().getCurrentTime() < endDateTime.getTime()) {
                // 回到直播
                saveSelection(tabNum, channelNum);
                replayCurrentChannel();
                return;
            }
            JSONArray jsonpArray = new JSONArray();
            // Indexes are stored before notifying so playNextProgram can later advance from this
            // program.
            setProgramIndex(program);
            setDateIndex(date);
            for (int i = 0; i < playList.size(); i++) {
                // Only sources whose review value is "1" are replayable; the resulting array may
                // be empty and is still passed to listeners.
                if (!playList.getJSONObject(i).containsKey("review"))
                    continue;
                JSONObject srcObject = playList.getJSONObject(i);
                if (!srcObject.getString("review").equals("1"))
                    continue;
                // 可回放，生成播放地址和回放时间
                JSONObject dstObject = buildPlaybackObject(srcObject, startDateTime, endDateTime, startTime, endTime);
                if (dstObject != null)
                    jsonpArray.add(dstObject);
            }
            saveSelection(tabNum, channelNum);
            notifyPlayback(jsonpArray, title, startDateTime);
        } catch (Exception e) {
            e.printStackTrace();
            replayCurrentChannel();
        }

    }

    /**
     * 生成回放地址，并拼装回放时间
     *
     * @param srcObject
     * @param startDateTime
     * @param endDateTime
     * @param startTime
     * @param endTime
     * @return
     */
    private JSONObject buildPlaybackObject(JSONObject srcObject, Date startDateTime, Date endDateTime, String startTime, String endTime) {
        // Copies source, type and timeout, marks the entry as look-back, blanks frame and zeroes
        // packaged when the source has them, and rewrites playUrl with the time window.
        JSONObject dstObject = new JSONObject();
        try {
            dstObject.put("source", srcObject.getString("source"));
            dstObject.put("type", srcObject.get("type"));
            dstObject.put("isLookBack", true);
            if (srcObject.containsKey("frame")) {
                dstObject.put("frame", "");
            }
            if (srcObject.containsKey("packaged")) {
                dstObject.put("packaged", 0);
            }
            if (srcObject.containsKey("timeout")) {
                dstObject.put("timeout", srcObject.get("timeout"));
            }
            String originalUrl = srcObject.getString("playUrl");
            // For types containing "cntv", every "cntv" in the URL is replaced with "cctv".
            if (srcObject.getString("type").contains("cntv")) {
                originalUrl = originalUrl.replace("cntv", "cctv");
            }
            // A trailing slash is dropped so the time parameters attach directly to the path.
            if (originalUrl.endsWith("/"))
                originalUrl = originalUrl.substring(0, originalUrl.length() - 1);
            StringBuilder playUrl = new StringBuilder(originalUrl);
            // Epoch seconds; a 30-minute program gives et - st = 1800.
            long startTimestamp = startDateTime.getTime() / 1000L;
            Uri uri = Uri.parse(playUrl.toString());
            Set<String> parameterNames = uri.getQueryParameterNames();
            // Uses "?" when the URL has no query and "&" otherwise, so ".../live" becomes
            // ".../live?st=S&et=E" and ".../live?a=1" becomes ".../live?a=1&st=S&et=E".
            if (parameterNames.size() == 0) {
                playUrl.append("?st=");
            } else {
                playUrl.append("&st=");
            }
            playUrl.append(startTimestamp).append("&et=").append(endDateTime.getTime() / 1000L);
            dstObject.put("playUrl", playUrl.toString());
        } catch (Exception e) {
            e.printStackTrace();
            dstObject = null;
        }
        return dstObject;
    }

    public void setProgramIndex(int programIndex) {
        this.programIndex = programIndex;
    }

    public int getProgramIndex() {
        return this.programIndex;
    }

    public void setDateIndex(int date) {
        this.dateIndex = date;
    }

    public int getDateIndex() {
        return this.dateIndex;
    }

    /**
     * 保存播放的频道信息
     *
     * @param tabIndex
     * @param channelIndex
     */
    public void saveSelection(int tabIndex, int channelIndex) {
        // The in-memory fields change immediately, before the asynchronous write finishes.
        this.tabIndex = tabIndex;
        this.channelIndex = channelIndex;
        // Persists the selection so setFirstChannel can restore it on the next start; apply
        // writes asynchronously.
        SharedPreferences shareData = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareData.edit();
        editor.putInt("SaveTab", tabIndex);
        editor.putInt("SaveChannel", channelIndex);
        editor.apply();
    }

    /**
     * 查找频道所在位置并保存为当前选择
     *
     * @param id 频道标识
     */
    public void restoreSelection(String id) {
        // Only records the found position; nothing is played and no listener is notified.
        HashMap<String, Integer> result = Utils.getChannelPosition(DataManager.getInstance(context).getChannelManager(), id);
        saveSelection(result.get("tabIndex"), result.get("channelIndex"));
    }

    /**
     * 重新播放当前选中的频道
     */
    public void replayCurrentChannel() {
        try {
            playChannel(getTabIndex(), getChannelIndex(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按频道chid查找并播放
     *
     * @param id
     * @return 是否找到并播放
     */
    public boolean playChannelById(String id) {
        // Null or empty ids return false without searching.
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        try {
            JSONObject jsonEntity = null;
            ArrayList<ChannelTab> tabList = DataManager.getInstance(context).getChannelManager().getTabs();
            for (int i = 0; i < tabList.size(); i++) {
                ChannelTab channelTab = tabList.get(i);
                for (int j = 0; j < channelTab.getListLength(); j++) {
                    jsonEntity = channelTab.getList().getJsonChannel(j);
                    // Ids are compared as integers, so "007" matches chid "7"; a non-numeric value
                    // throws, which ends the whole search and returns false.
                    if (Integer.parseInt(jsonEntity.getString("chid")) == Integer.parseInt(id)) {
                        playChannel(i, j, true);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 按频道code查找并播放
     *
     * @param code 播放频道code
     * @return 是否找到并播放
     */
    public boolean playChannelByCode(String code) {
        // Null or empty codes return false; otherwise the first exact code match in tab order is
        // played.
        if (TextUtils.isEmpty(code))
            return false;
        try {
            JSONObject jsonEntity;
            ArrayList<ChannelTab> tabList = DataManager.getInstance(context).getChannelManager().getTabs();
            for (int i = 0; i < tabList.size(); i++) {
                ChannelTab channelTab = tabList.get(i);
                for (int j = 0; j < channelTab.getListLength(); j++) {
                    jsonEntity = channelTab.getList().getJsonChannel(j);
                    if (code.equals(jsonEntity.getString("code"))) {
                        playChannel(i, j, true);
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加载下一个频道直播
     *
     * @param isFromAction
     */
    public void playNextChannel(boolean isFromAction) {
        ArrayList<ChannelTab> tabList = DataManager.getInstance(context).getChannelManager().getTabs();
        ChannelTab tab = tabList.get(getTabIndex());
        // From the last channel of a tab, move forward to the next tab that has channels, wrapping
        // to tab 0, and play its first channel; with 3 tabs, the last channel of tab 2 leads to
        // tab 0, channel 0.
        if (getChannelIndex() >= tab.getListLength() - 1) {
            do {
                // The tabIndex field is advanced in place while searching; playChannel then saves
                // the final position again.
                if (++tabIndex >= tabList.size()) {
                    tabIndex = 0;
                }
                tab = tabList.get(tabIndex);
            } while (tab.getListLength() <= 0);
            playChannel(tabIndex, 0, isFromAction);
        } else
            playChannel(tabIndex, getChannelIndex() + 1, isFromAction);
    }

    /**
     * 加载上一个频道直播
     *
     * @param isFromAction
     */
    public void playPreviousChannel(boolean isFromAction) {
        ArrayList<ChannelTab> tabList = DataManager.getInstance(context).getChannelManager().getTabs();
        ChannelTab tab = tabList.get(getTabIndex());
        // From the first channel of a tab, move back to the previous tab that has channels,
        // wrapping to the last tab, and play its last channel.
        if (getChannelIndex() == 0) {
            do {
                if (--tabIndex < 0) {
                    tabIndex = tabList.size() - 1;
                }
                tab = tabList.get(tabIndex);
            } while (tab.getListLength() <= 0);
            playChannel(tabIndex, tab.getListLength() - 1, isFromAction);
        } else {
            playChannel(tabIndex, getChannelIndex() - 1, isFromAction);
        }
    }

    /**
     * 回看播放下一个节目，当天最后一个节目之后转到下一天
     */
    public void playNextProgram() {
        // Only acts during a playback, when both indexes are set; in live mode they are -1 and
        // nothing happens.
        if (getDateIndex() != -1 && getProgramIndex() != -1) {
            DataManager data = DataManager.getInstance(context);
            JSONObject jsonEntity = data.getChannelManager().getChannelJson(getTabIndex(), getChannelIndex());
            String code = jsonEntity.getString("code");
            EpgInfo epgInfo = data.getEpgManager().getEpgInfo(code);
            List<Program> programList = epgInfo.getEpgs().get(getDateIndex()).getPrograms();
            int program = 0;
            int date;
            // After the last program of a day, move to program 0 of the next day; for a 20-program
            // day, index 19 leads to the next day at index 0, and a day past the EPG list makes
            // playPlaybackProgram fall back to live.
            if (programList.size() - 1 == getProgramIndex()) {
                date = getDateIndex() + 1;
            } else {
                program = getProgramIndex() + 1;
                date = this.getDateIndex();
            }
            // If the next program is still running, playPlaybackProgram switches to live instead.
            this.playPlaybackProgram(this.getTabIndex(), this.getChannelIndex(), program, date);
        }
    }

    /**
     * 获取当前频道的信息数据
     *
     * @return
     */
    public JSONObject getCurrentChannelJson() {
        DataManager data = DataManager.getInstance(context);
        return data.getChannelManager().getChannelJson(tabIndex, channelIndex);
    }

    private void notifyFocusStateChange(int focusState) {
        // Listeners come from the items collection kept by the Controller base class and are
        // called in its iteration order.
        for (ChannelListener listener : items) {
            listener.onFocusStateChange(focusState);
        }
    }

    /**
     * 直播通知播放
     *
     * @param playEntity 播放具体信息
     * @param fromAction 传给监听者的标志
     */
    private void notifyChannelChange(JSONObject playEntity, boolean fromAction) {
        for (ChannelListener listener : items) {
            listener.doChannelChangeImp(playEntity, fromAction);
        }
    }

    /**
     * 回放通知播放
     *
     * @param jsonpArray
     * @param name
     * @param startDate
     */
    private void notifyPlayback(JSONArray jsonpArray, String name, Date startDate) {
        for (ChannelListener listener : items) {
            listener.doPlaybackImp(jsonpArray, name, startDate);
        }
    }

    /**
     * 初始记录播放频道
     *
     * @param intent
     */
    public void setFirstChannel(Intent intent) {
        DataManager data = DataManager.getInstance(context);
        ArrayList<ChannelTab> tabList = data.getChannelManager().getTabs();

        String code = intent.getStringExtra("code");
        int tabNum = 1, channelNum = 0;
        SharedPreferences shareData = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
        // True when no selection has ever been saved on this device.
        boolean isFirstSave = !shareData.contains("SaveTab");
        // With a saved selection and no code extra, a code is taken from the channel manager at
        // the cached index, and the index is advanced only when a code was found.
        if (!isFirstSave && code == null) {
            int index = CacheData.getInstance().getCodeIndex();
            code = data.getChannelManager().getFirstCode(index);
            if (code != null) {
                CacheData.getInstance().setCodeIndex(index + 1);
            }
        }
        Log.d(TAG, "setFirstChannel() code=" + code);
        try {
            // 第一次保存 或者 恢复频道
            if (code == null) {
                int savedTab = shareData.getInt("SaveTab", 1);
                int savedChannel = shareData.getInt("SaveChannel", 0);
                // 保存的位置有效时才恢复，否则播放默认频道
                if (savedTab <= tabList.size() - 1
                        && savedChannel <= tabList.get(savedTab).getList().length() - 1) {
                    tabNum = savedTab;
                    channelNum = savedChannel;
                }
            } else {
                // A programIndex extra requests a playback of that code, with dateIndex defaulting
                // to 0.
                if (intent.hasExtra("programIndex")) {// 播放回放
                    int program = intent.getIntExtra("programIndex", 0);
                    int date = intent.getIntExtra("dateIndex", 0);
                    playProgramByCode(code, program, date);
                    return;
                } else if (playChannelByCode(code))// 找到频道则直接播放
                    return;
            }
            // Reached for a restored or default position, or when the code matched no channel.
            playChannel(tabNum, channelNum, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
