/*
 * Keeps the ordered list of play sources for the current channel, picks one by index and hands it
 * to ParseManager to resolve a playable URL, reporting each step to the registered
 * SourceListeners. loadSources filters and reorders a new list; selectSource then swaps in an IP
 * host when a pool exists, skips types that a listener disables, and calls parse or parseAt.
 * ParseManager answers through onParsed2, which fans out to the listeners as onParsed and
 * doPlayImp. sourceIndex, startSourceIndex, currentSource and liveState are shared by every
 * navigation method, and liveState 1 makes navigation and replay use timeshift parsing from
 * timeshiftStart.
 */
package com.cydara.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.DataManager;
import com.cydara.model.METVLog;
import com.cydara.model.ParseManager;
import com.cydara.tv.Settings;
import com.cydara.util.Utils;
import com.cydara.util.WarnLog;

import java.util.Map;

/**
 * 源控制类
 */
public class SourceController extends Controller<SourceController.SourceListener> implements ParseManager.ParseCallback {
    /**
     * Sources in play order after filtering and arranging; null until loadSources runs, and null
     * again after reset.
     */
    private JSONArray sourceList;
    private JSONObject currentSource;
    private int sourceIndex;
    /**
     * Index where the current round of switching began; nextSource compares against it to detect
     * that automatic switching has wrapped past every source.
     */
    private int startSourceIndex;
    /**
     * Value 1 selects timeshift parsing in navigation, replay and getTimeshiftOffset; value 2
     * makes loadSources call startParse before selecting.
     */
    private int liveState;
    private Context context;
    private static SourceController instance;
    private ParseManager parseManager;
    private long timeshiftStart;

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static synchronized SourceController getInstance(Context context) {
        if (instance == null) {
            instance = new SourceController(context);
        }
        return instance;
    }

    /**
     * Registering as the ParseManager callback routes every parse result into onParsed2.
     */
    private SourceController(Context context) {
        this.context = context;
        parseManager = ParseManager.getInstance(context);
        parseManager.setParseCallback(this);
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getSourceCount() {
        return sourceList == null ? 0 : sourceList.size();
    }

    public JSONArray getSourceList() {
        return sourceList;
    }

    public JSONObject getCurrentSource() {
        return currentSource;
    }

    public String getCurrentType() {
        return currentSource == null ? null : currentSource.getString("type");
    }

    /**
     * Listeners are notified even when the state is unchanged.
     */
    public void setLiveState(int liveState) {
        Log.d("SourceController", "setLiveState:" + liveState);
        this.liveState = liveState;
        notifyLiveStateChange(liveState);
    }

    public int getLiveState() {
        return liveState;
    }

    /**
     * Mode 1 puts every source whose "source" contains "XD" first, then the rest. Mode 2 gives
     * non-XD non-otp sources, then those whose type starts with "otp", then the XD ones. Any other
     * mode returns the input unchanged. Order within a group is kept, so in mode 2 [XD1, otpA, B]
     * becomes [B, otpA, XD1].
     */
    private JSONArray arrangeSources(JSONArray newList) {
        JSONArray result = new JSONArray();
        JSONArray xdList = new JSONArray();
        JSONArray normalList = new JSONArray();
        JSONArray vodList = null;
        Settings settings = Settings.getInstance(context);
        if (settings.getSourceMode() == 2) {
            vodList = new JSONArray();
        } else if (settings.getSourceMode() != 1) {
            return newList;
        }
        for (int i = 0; i < newList.size(); i++) {
            JSONObject object = newList.getJSONObject(i);
            if (object.getString("source").contains("XD")) {
                xdList.add(object);
            } else if (vodList != null && object.getString("type").startsWith("otp")) {
                vodList.add(object);
            } else {
                normalList.add(object);
            }
        }
        if (settings.getSourceMode() == 1) {
            result.addAll(xdList);
            result.addAll(normalList);
        } else {
            result.addAll(normalList);
            result.addAll(vodList);
            result.addAll(xdList);
        }
        return result;
    }

    /**
     * Edits the given array in place and returns the same array. A source with no minVer is kept.
     * A minVer above 10809, or one that is not an integer, removes the source. When the installed
     * version code is 563 on API 19 or lower, types containing "cntv" are also removed.
     */
    private JSONArray removeIncompatible(JSONArray newList){
        int currentAppVersion = CurrentAppVersion.getVersionCode(context);
        for(int i = 0; i < newList.size(); i++){
            JSONObject source = newList.getJSONObject(i);
            String minVersion = source.getString("minVer");
            boolean remove = false;
            if(!TextUtils.isEmpty(minVersion)) {
                try {
                    int needVersion = Integer.parseInt(minVersion);
                    if (10809 < needVersion) {
                        remove = true;
                    } else if (currentAppVersion == 563 && Build.VERSION.SDK_INT <= 19) {
                        String type = source.getString("type");
                        if (!TextUtils.isEmpty(type) && type.contains("cntv")) {
                            remove = true;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    remove = true;
                }
            }
            if(remove){
                newList.remove(i);
                // Stepping back re-checks the slot the next element shifted into: in [A, B, C],
                // removing B at i = 1 makes i 0, and the loop then checks C at 1.
                i--;
            }
        }
        return newList;
    }

    /**
     * A negative sourceIndex becomes 0, and that index is also the start point for detecting that
     * no source can play. The timeshift flag both skips removeIncompatible and makes the first
     * selection parse for timeshift.
     */
    public void loadSources(JSONArray newList, int sourceIndex, boolean timeshift, boolean performSetChanged) {
        //回看时不移除不兼容源
        if(!timeshift){
            newList = removeIncompatible(newList);
        }
        try {
            sourceList = arrangeSources(newList);
            this.sourceIndex = Math.max(sourceIndex, 0);
            startSourceIndex = this.sourceIndex;
            if (getLiveState() == 2) {
                startParse();
            }
            selectSource(this.sourceIndex, timeshift, performSetChanged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only calls ParseManager.stop; reset relies on it to halt any parse in progress.
     */
    public void startParse() {
        parseManager.stop();
    }

    public void stopParse() {
        parseManager.release();
    }

    /**
     * onParsing goes out before the request; the result arrives later through onParsed2.
     */
    private void parseAndPlay(JSONObject source) {
        notifyParsing();
        source = appendCurrentTime(source);
        parseManager.parse(source);
    }

    /**
     * Applies only when the current type contains "dianbo" and playUrl has no currentTime and
     * lacks st or et. A clone then gets a currentTime query parameter from SeldanixLetvTime, so
     * the list entry keeps its URL. The type is read from currentSource, not from the argument, so
     * currentSource must already point at this source.
     */
    private JSONObject appendCurrentTime(JSONObject source){
        if(!TextUtils.isEmpty(getCurrentType()) && getCurrentType().contains("dianbo")){
            Uri uri = Uri.parse(source.getString("playUrl"));
            if(TextUtils.isEmpty(uri.getQueryParameter("currentTime"))
                    && (TextUtils.isEmpty(uri.getQueryParameter("st")) || TextUtils.isEmpty(uri.getQueryParameter("et")))) {
                source = (JSONObject) source.clone();
                source.put("playUrl", uri.buildUpon()
                        .appendQueryParameter("currentTime", SeldanixLetvTime.getInstance().getCurrentTime() + ""));
            }
        }
        return source;
    }

    private void parseTimeshift(JSONObject source) {
        notifyParsing();
        parseManager.parseAt(source, timeshiftStart);
    }

    /**
     * Wraps to 0 past the end or at index 100, so only the first 100 sources are cycled. When
     * performSetChanged is false, landing on startSourceIndex reports that no source could play,
     * but that source is still selected. With 3 sources started at 1, the steps 1→2 and 2→0 pass,
     * and 0→1 reports.
     */
    public void nextSource(boolean performSetChanged) {
        if (getSourceList() == null || getSourceList().size() == 0) {
            return;
        }
        try {
            int index = sourceIndex + 1;
            if (index >= getSourceCount() || index >= 100) {//限制100个源
                index = 0;
            }
            if (!performSetChanged) {
                if (index == startSourceIndex) {
                    notifyNoSourcePlayable();
                }
            }
            selectSource(index, getLiveState() == 1, performSetChanged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs and reports the exhausted list only; playback is not stopped here.
     */
    private void notifyNoSourcePlayable() {
        Log.e("SourceController", "onNoSourceCanPlay");
        WarnLog.onNoSourceCanPlay();
        METVLog.logNoSource(context);
    }

    /**
     * From index 0 it wraps to the last source, or to 99 when there are more than 100, matching
     * nextSource's cap.
     */
    public void previousSource(boolean performSetChanged) {
        if (getSourceList() == null || getSourceList().size() == 0) {
            return;
        }
        int newIndex = sourceIndex - 1;
        if (newIndex < 0) {
            newIndex = getSourceCount() > 100 ? 99 : getSourceCount() - 1;
        }
        try {
            selectSource(newIndex, getLiveState() == 1, performSetChanged);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans forward from the current index for another source whose "source" contains "XD", then
     * wraps and scans from 0 up to just before the current index. Nothing happens if there is no
     * other XD source. The switch counts as user-driven, so it resets startSourceIndex.
     */
    public void nextXdSource() {
        for (int i = sourceIndex; i < (sourceList == null ? 0 : sourceList.size()); i++) {
            if (sourceList.getJSONObject(i).getString("source").contains("XD")) {
                if (this.sourceIndex != i) {
                    selectSource(i, getLiveState() == 1, true);
                    return;
                }
            }
        }
        for (int i = 0; i < (sourceList == null ? 0 : this.sourceIndex); i++) {
            if (sourceList.getJSONObject(i).getString("source").contains("XD")) {
                selectSource(i, getLiveState() == 1, true);
                return;
            }
        }
    }

    /**
     * Same two-pass search as nextXdSource, for sources whose "source" does not contain "XD".
     */
    public void nextNonXdSource() {
        for (int i = sourceIndex; i < (sourceList == null ? 0 : sourceList.size()); i++) {
            if (!sourceList.getJSONObject(i).getString("source").contains("XD")) {
                if (this.sourceIndex != i) {
                    selectSource(i, getLiveState() == 1, true);
                    return;
                }
            }
        }
        for (int i = 0; i < (sourceList == null ? 0 : this.sourceIndex); i++) {
            if (!sourceList.getJSONObject(i).getString("source").contains("XD")) {
                selectSource(i, getLiveState() == 1, true);
                return;
            }
        }
    }

    /**
     * Selecting the same index again redraws the random IP and resets startSourceIndex.
     */
    public void reloadCurrentSource() {
        if (getSourceList() == null || getSourceList().size() == 0) {
            return;
        }
        try {
            selectSource(sourceIndex, getLiveState() == 1, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every switch goes through here. An index past the end wraps to 0, and performSetChanged
     * moves startSourceIndex to the new index. currentSource is updated even for a disabled type;
     * in that case listeners only get doPlayImp(null, null), with no onSourceChange and no parse.
     */
    public void selectSource(int index, boolean timeshift, boolean performSetChanged) {
        if (sourceList == null || sourceList.size() == 0) {
            return;
        }
        if(index >= sourceList.size()){
            index = 0;
        }
        sourceIndex = index;
        if (performSetChanged) {
            startSourceIndex = sourceIndex;
        }
        JSONObject newSource = sourceList.getJSONObject(index);
        //有IP替换IP
        newSource = replaceHostWithIp(newSource);
        currentSource = newSource;
        if (isSourceDisabled(getCurrentType())) {
            Log.d("block", "nextSource");
            notifyDoPlay(null, null);
            return;
        }
        notifySourceChange(index, performSetChanged);
        if (timeshift) {
            parseTimeshift(newSource);
        } else {
            parseAndPlay(newSource);
        }
    }

    /**
     * Needs both a channel IP table and a nonzero "ips" on the source. It picks at random one of
     * the "/"-separated addresses listed for the source's type and puts it as the host of a cloned
     * playUrl. For "a/b/c" with Math.random 0.7, the index is 2, so the host is c.
     */
    private JSONObject replaceHostWithIp(JSONObject newSource) {
        DataManager dataManager = DataManager.getInstance(context);
        if (dataManager.getChannelManager().getIps() != null &&
                newSource.getIntValue("ips") != 0) {
            String type = newSource.getString("type");
            if (dataManager.getChannelManager().getIps().containsKey(type)) {
                String[] ips = dataManager.getChannelManager().getIps().getString(type).split("\\/");
                int index = (int) (ips.length * Math.random());
                // Keeps the computed index within the array bounds.
                if (index >= ips.length) {
                    index = ips.length - 1;
                }
                JSONObject newSource1 = (JSONObject) newSource.clone();
                String oldUrl = newSource.getString("playUrl");
                newSource1.remove("playUrl");
                newSource1.put("playUrl", Utils.replaceHost(oldUrl, ips[index]));
                newSource = newSource1;
            }
        }
        return newSource;
    }


    /**
     * Outside timeshift, keeps only playList entries whose shift is "1" and plays from the first
     * of them. Already in timeshift, it reloads the current list at the current index with the new
     * start. liveState is set to 1 before loading, so listeners see the mode change first.
     */
    public void setTimeshift(long start, JSONArray playList) {
        timeshiftStart = start;
        if (getLiveState() != 1) {
            setLiveState(1);
            try {
                JSONArray timeshiftArray = new JSONArray();
                for (int i = 0; i < playList.size(); i++) {
                    if (playList.getJSONObject(i).containsKey("shift")) {
                        JSONObject sourceTmp = playList.getJSONObject(i);
                        if (sourceTmp.getString("shift").equals("1")) {
                            timeshiftArray.add(sourceTmp);
                        }
                    }
                }
                Log.d("SourceController", "timeshiftplayList:" + timeshiftArray);
                // Compatibility filtering has to happen here, because loadSources skips it when
                // timeshift is true.
                loadSources(removeIncompatible(timeshiftArray), 0, true, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setLiveState(1);
            loadSources(sourceList, sourceIndex, true, true);
        }
    }


    public long getTimeshiftOffset() {
        return getLiveState() == 1 ? timeshiftStart : 0;
    }

    /**
     * With SeldanixLetvTime at 1000 and timeshiftStart at 400 in timeshift, the result is 600;
     * outside timeshift it equals the current time.
     */
    public long getPlaybackPosition() {
        return SeldanixLetvTime.getInstance().getCurrentTime() - getTimeshiftOffset();
    }

    /**
     * A URL counts as parsed only if it is non-empty and neither "-1" nor "about:null". doPlayImp
     * still receives it either way, so listeners must handle failed URLs.
     */
    @Override
    public void onParsed2(String url, Map<String, String> headers) {
        notifyParsed(!TextUtils.isEmpty(url) && !url.equals("-1") && !url.equals("about:null"));
        notifyDoPlay(url, headers);
    }

    @Override
    public void onTEError() {
        notifyTeError();
    }

    /**
     * liveState and timeshiftStart keep their values.
     */
    public void reset() {
        startParse();
        sourceList = null;
        sourceIndex = 0;
        currentSource = null;
    }

    /**
     * Parses currentSource again without reselecting, so the host drawn earlier is reused; this
     * needs a prior selection.
     */
    public void replay(){
        if(liveState == 1){
            parseTimeshift(currentSource);
        }else {
            parseAndPlay(currentSource);
        }
    }

    public void setTimeshiftStart(long timeshiftStart) {
        this.timeshiftStart = timeshiftStart;
    }

    private void notifyLiveStateChange(int state) {
        for (SourceListener listener : listeners) {
            listener.onLiveStateChange(state);
        }
    }

    private void notifySourceChange(int index, boolean performSetChanged) {
        for (SourceListener listener : listeners) {
            listener.onSourceChange(index, performSetChanged);
        }
    }

    private void notifyParsing() {
        for (SourceListener listener : listeners) {
            listener.onParsing();
        }
    }

    private void notifyParsed(boolean parseResult) {
        for (SourceListener listener : listeners) {
            listener.onParsed(parseResult);
        }
    }

    private void notifyDoPlay(String url, Map<String, String> headers){
        for (SourceListener listener : listeners) {
            listener.doPlayImp(url, headers);
        }
    }

    private void notifyTeError(){
        for (SourceListener listener : listeners) {
            listener.onTeError();
        }
    }

    /**
     * A single listener returning true disables the type.
     */
    private boolean isSourceDisabled(String type) {
        for (SourceListener listener : listeners) {
            if (listener.isDisable(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isDisable lets any listener veto a source type before it is parsed.
     */
    public static interface SourceListener {
        void onLiveStateChange(int state);

        void onSourceChange(int index, boolean performSetChanged);

        void onParsing();

        void onParsed(boolean parseResult);

        void doPlayImp(String url, Map<String, String> headers);

        boolean isDisable(String type);

        void onTeError();
    }
}
