/*
 * Turns a downloaded channel-list JSON into an ordered list of ChannelTab objects, and keeps the
 * player settings, the ips object and the dcs time-window entries that come with it. The
 * constructor parses the document, picks a player config for the device brand and wraps each
 * result entry as a tab. It then inserts built favorites, province and high-definition tabs at
 * fixed positions. The set methods later fill those built tabs from _ResultList or the collection
 * database. Result tabs wrap the same JSON objects held in _ResultList, so edits made by
 * iptvSourceProcess show through them. getAllChannelsName builds and caches a name-to-code map on
 * its first successful call.
 */
package com.cydara.model.bean;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.Log;

import cn.seldanix.live_utils.SeldanixLetvTime;
import cn.seldanix.sql.CollectionDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.Utils;

import java.util.ArrayList;

/*
处理下载的完整频道列表,包括构建收藏频道等
 */
public class AllChannels {
    private static final String TAG = "AllChannels";
    private Context _Context;
    private JSONObject _PlayerConfig;//播放器参数
    /**
     * _Ips stays null unless the root's ips value is a JSON object, and _Dcs stays null unless dcs
     * is an array.
     */
    private JSONObject _Ips;
    private JSONArray _Dcs;
    /**
     * Raw result array from the download. The non-built tabs wrap its entries, and the province,
     * HD and IPTV methods read or edit it directly.
     */
    private JSONArray _ResultList;
    private ArrayList<ChannelTab> _Tabs;
    /**
     * Filled by the first full build in getAllChannelsName and never cleared, so later tab
     * refreshes do not reach it.
     */
    private JSONObject allChannelsName;

    /**
     * Stays null when its insertion in the constructor fails, and setProvinceList then does
     * nothing.
     */
    private ChannelTab provinceTab;// 省内频道
    /**
     * Set to null when a refresh finds no HD channels, which turns every later
     * setHighDefinitionChannelList call into a no-op.
     */
    private ChannelTab highDefinitionTab;// 高清频道

    //返回的json频道列表里集合的内容在tabs里
    public AllChannels(Context context, String json) {
        _Context = context;
        JSONObject root = JSON.parseObject(json);
        // The json must hold a result array; without it _ResultList is null and the loop below
        // throws outside any catch.
        _ResultList = root.getJSONArray("result");
        //取到不同型号的播放器的参数
        if (root.containsKey("players")) {
            JSONObject players = root.getJSONObject("players");
            Log.d(TAG, "players!:" + players);
            String systemProperty = Utils.getSystemPropertyOrEmpty("ro.product.brand");
            Log.d(TAG, "systemProperty:" + systemProperty);
            // For the first brand the more specific key is tried before the plain one; if neither
            // key exists, _PlayerConfig stays null.
            if (systemProperty.equals("Allwinner")) {//H2 原始的品牌信息
                Log.d(TAG, "is h2");
                //优先匹配H2_203
                if (players.containsKey("H2_203")) {
                    _PlayerConfig = players.getJSONObject("H2_203");
                } else if (players.containsKey("H2")) {
                    _PlayerConfig = players.getJSONObject("H2");
                }
            } else if (systemProperty.equals("rockchip")) {//rockchip
                Log.d(TAG, "is rk");
                if (players.containsKey("RK")) {
                    _PlayerConfig = players.getJSONObject("RK");
                }
            } else {//不是H2和rk平台,则搜索所有的系统属性,查找播放器是否有对应的写在参数里
                Log.d(TAG, "is not rk or h2");
                String allSystemProperty = Utils.getAllSystemProperties();//所有系统属性
                Log.d(TAG, "allSystemProperty:" + allSystemProperty);
                JSONObject playerConfig = null;
                // The first key whose lowercase form appears anywhere in the all-properties text
                // wins, taken in players.keySet() order.
                for (String playerKey : players.keySet()) {
                    if (allSystemProperty.contains(playerKey.toLowerCase())) {
                        playerConfig = players.getJSONObject(playerKey);
                        break;
                    }
                }
                // Falls back to the default entry, which is itself null when players has no such
                // key.
                if (playerConfig == null) {
                    Log.d(TAG, "use default player config");
                    playerConfig = players.getJSONObject("default");
                }
                _PlayerConfig = playerConfig;
            }
            root.remove("players");
        } else {
            Log.e(TAG, "no players");
        }
        // 取ips
        if (root.containsKey("ips")) {
            Object o = root.get("ips");
            if (o instanceof JSONObject) _Ips = (JSONObject) o;
        }
        // 取dcs
        if (root.containsKey("dcs")) {
            Object o = root.get("dcs");
            if (o instanceof JSONArray) _Dcs = (JSONArray) o;
        }
        //为所有标签对应一个数组
        _Tabs = new ArrayList<ChannelTab>();
        // Each result entry becomes a tab backed by the same JSON object, so later edits to
        // _ResultList show in these tabs.
        for (int i = 0; i < _ResultList.size(); i++) {
            ChannelTab channelTab = new ChannelTab(_ResultList.getJSONObject(i));
            _Tabs.add(channelTab);
        }
        //生成我的频道的channel 对象
        ChannelTab myTab = buildMyChannels();
        // Inserting at 0 shifts every result tab up by one, and setMyChannelList relies on index 0
        // holding this tab; its list stays empty until setMyChannelList runs.
        _Tabs.add(0, myTab);
        try {

            // 生成省内频道的默认channel 对象
            ChannelTab provinceTab = buildProvinceChannels();
            // Index 3 comes after the favorites tab and the first two result tabs. With fewer than
            // two result entries, add throws, the catch below logs it, and provinceTab and
            // highDefinitionTab stay null.
            _Tabs.add(3, provinceTab);
            this.provinceTab = provinceTab;

            // 生成高清频道的默认channel 对象
            ChannelTab highDefinitionTab = buildHighDefinitionChannels();
            _Tabs.add(4, highDefinitionTab);
            this.highDefinitionTab = highDefinitionTab;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 生成专有的高清频道json对象
     */
    private ChannelTab buildHighDefinitionChannels() {
        // Placeholder with an empty list that setHighDefinitionChannelList fills later.
        JSONObject obj1 = new JSONObject();
        obj1.put("list", new JSONArray());
        obj1.put("state", 1);
        obj1.put("tagID", 4);
        obj1.put("tagName", "高清频道");
        return new ChannelTab(obj1);
    }

    /**
     * 生成专有的省内频道json对象
     */
    private ChannelTab buildProvinceChannels() {
        // Placeholder with an empty list that setProvinceList fills once a province is known.
        JSONObject obj1 = new JSONObject();
        obj1.put("list", new JSONArray());
        obj1.put("state", 1);
        obj1.put("tagID", 3);
        obj1.put("tagName", "省内频道");
        return new ChannelTab(obj1);
    }

    //生成我的频道的channel 对象
    private ChannelTab buildMyChannels() {
        // Placeholder with an empty list that setMyChannelList fills from the collection database.
        JSONObject obj = new JSONObject();
        obj.put("list", new JSONArray());
        obj.put("state", 1);
        obj.put("tagID", 0);
        obj.put("tagName", "收藏频道");
        return new ChannelTab(obj);
    }

    /**
     * 重新刷新高清频道列表
     */
    public void setHighDefinitionChannelList() {
        try {
            if (highDefinitionTab != null) {
                JSONArray list = getHighDefinitionChannelList();
                // An empty result removes the tab from _Tabs and nulls the field; no path rebuilds
                // or re-adds it afterwards.
                if (list.size() == 0) {
                    _Tabs.remove(highDefinitionTab);
                    highDefinitionTab = null;
                } else {
                    highDefinitionTab.resetList(list);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新刷新收藏频道列表
     */
    public void setMyChannelList() {
        try {
            // Rebuilt from the database on each call, and written into index 0, where the
            // constructor placed the favorites tab.
            JSONArray list = getChannelListByCollection();
            _Tabs.get(0).resetList(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据省名刷新省级频道列表
     *
     * @param province 省名
     */
    public void setProvinceList(String province) {
        try {
            if (provinceTab != null) {

                // The returned list is the matching result entry's own array, so provinceTab and
                // that tab share one list object.
                JSONArray list = getChannelListByProvince(province);
                if (list.size() == 0) {
                    // The tab is removed but the field is kept, so a later call with a matching
                    // province puts it back at index 3 below.
                    _Tabs.remove(provinceTab);
                } else {
                    provinceTab.resetList(list);
                    // Shortens the display name: 广东省 becomes 广东 and then 广东频道. A name ending in 区
                    // is cut to the short region name when it contains one of the five listed;
                    // otherwise it keeps its full text.
                    if (province != null) {
                        if (province.endsWith("省") || province.endsWith("市")) {
                            province = province.substring(0, province.length() - 1);
                        } else if (province.endsWith("区")) {
                            if (province.contains("新疆")) {
                                province = "新疆";
                            } else if (province.contains("广西")) {
                                province = "广西";
                            } else if (province.contains("内蒙古")) {
                                province = "内蒙古";
                            } else if (province.contains("宁夏")) {
                                province = "宁夏";
                            } else if (province.contains("西藏")) {
                                province = "西藏";
                            }
                        }
                        provinceTab.setTabName(province + "频道");
                    }
                    if (!_Tabs.contains(provinceTab)) {
                        _Tabs.add(3, provinceTab);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从数据库读取已收藏的频道列表
     */
    private JSONArray getChannelListByCollection() {
        // Walks every tab in order, including tab 0 with its old favorites, and takes each channel
        // whose code is still in the database list. Removing a matched code means each stored code
        // adds at most one channel. The inner loop condition stops scanning once every code is
        // matched. Result order follows tab order, not database order.
        JSONArray channelList = new JSONArray();
        CollectionDao collectionDao = new CollectionDao(_Context);
        ArrayList<String> list = collectionDao.getCodes();
        if (list.size() > 0) {
            for (int i = 0; i < _Tabs.size(); i++) {
                ChannelList channels = _Tabs.get(i).getList();
                for (int j = 0; j < channels.length() && list.size() != 0; j++) {
                    JSONObject channel = channels.getJsonChannel(j);
                    String code = channel.getString("code");
                    for (int k = 0; k < list.size(); k++) {
                        if (list.get(k).equals(code)) {
                            channelList.add(channels.getJsonChannel(j));
                            list.remove(k);
                            break;
                        }
                    }
                }
            }

            // 剩余的收藏已不在频道列表中,从数据库删除
            if (list.size() > 0) {
                collectionDao = new CollectionDao(_Context);
                for (int i = 0; i < list.size(); i++) {
                    collectionDao.delete(list.get(i));
                }
            }
        }
        return channelList;
    }

    private JSONArray getChannelListByProvince(String province) {
        // A null province gives an empty array, which makes setProvinceList remove the tab.
        if (province != null) {
            Log.i(TAG, "getChannelListByProvince:" + province);
            for (int i = 0; i < _ResultList.size(); i++) {

                JSONObject object = _ResultList.getJSONObject(i);
                String tagName = object.getString("tagName");
                // Example: tag 广东频道 is trimmed to 广东, which is contained in 广东省, so that entry's
                // list is returned. The first matching result entry wins.
                if (tagName.endsWith("频道")) {
                    tagName = tagName.substring(0, tagName.length() - 2);
                }
                if (province.contains(tagName)) {
                    return object.getJSONArray("list");
                }
            }
        }
        return new JSONArray();
    }

    private JSONArray getHighDefinitionChannelList() {
        // Scans only result tabs whose name contains 央视 or 卫视. For each channel, every playList
        // entry whose source contains XD is added to one cloned HD channel, and channels with no
        // such entry are skipped. Original channels keep all their sources, and the output follows
        // result and channel order.
        JSONArray channelList = new JSONArray();
        for (int i = 0; i < _ResultList.size(); i++) {

            JSONObject object = _ResultList.getJSONObject(i);
            JSONArray jsonArray = object.getJSONArray("list");
            String tagName = object.getString("tagName");
            if (tagName.contains("央视") || tagName.contains("卫视")) {
                for (int j = 0; j < jsonArray.size(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    JSONArray playList = jsonObject.getJSONArray("playList");
                    JSONObject hdJsonObject = null;
                    for (int k = 0; k < playList.size(); k++) {
                        JSONObject jsonObject1 = playList.getJSONObject(k);
                        String source = jsonObject1.getString("source");
                        if (source.contains("XD")) {
                            // The clone is made lazily, so a channel gets exactly one HD copy
                            // however many matching sources it has.
                            if (hdJsonObject == null) {
                                hdJsonObject = cloneChannel(jsonObject);
                            }
                            hdJsonObject.getJSONArray("playList").add(jsonObject1);
                        }
                    }
                    if (hdJsonObject != null) {
                        channelList.add(hdJsonObject);
                    }
                }
            }

        }
        return channelList;
    }

    /**
     * 复制频道为高清版本:清空播放列表,code和name加HD后缀,chid加8000
     */
    private JSONObject cloneChannel(JSONObject jsonObject) {
        JSONObject hdJsonObject;
        // playList is swapped for a new empty array, so sources added to the clone never land in
        // the original channel's list. Example: code cctv1, name CCTV-1 and chid 1 become cctv1HD,
        // CCTV-1HD and 8001; a missing chid reads as 0 and gives 8000.
        hdJsonObject = (JSONObject) jsonObject.clone();
        hdJsonObject.remove("playList");
        JSONArray jsonArray = new JSONArray();
        hdJsonObject.put("playList",jsonArray);

        hdJsonObject.remove("code");
        hdJsonObject.put("code", jsonObject.getString("code") + "HD");

        hdJsonObject.remove("name");
        hdJsonObject.put("name", jsonObject.getString("name") + "HD");

        hdJsonObject.remove("chid");
        hdJsonObject.put("chid", jsonObject.getIntValue("chid") + 8000);
        return hdJsonObject;
    }


    public ArrayList<ChannelTab> getTabs() {
        // Returns the live list, so callers see later inserts and removals made by the set
        // methods.
        return _Tabs;
    }

    public void iptvSourceProcess(JSONObject obj) {
        try {
            // For each code key in data, the first channel with that code in every result tab gets
            // each source of the key's array merged in srcid order. Edits go into _ResultList and
            // so into the tabs that wrap it. HD clones already built keep their own playList until
            // setHighDefinitionChannelList runs again.
            JSONObject data = obj.getJSONObject("data");
            for (String key : data.keySet()) {
                Log.i(TAG, "iptv key:" + key);
                JSONArray srcList = data.getJSONArray(key);
                for (int i = 0; i < _ResultList.size(); i++) {
                    JSONArray list = _ResultList.getJSONObject(i).getJSONArray("list");
                    for (int j = 0; j < list.size(); j++) {
                        JSONObject one = list.getJSONObject(j);
                        if (one.getString("code").equals(key)) {
                            //找到了对应的,合并
                            for (int k = 0; k < srcList.size(); k++) {
                                JSONObject srcObj = srcList.getJSONObject(k);
                                JSONArray playList = one.getJSONArray("playList");
                                playList = insertIptvSource(playList, srcObj);
                                one.remove("playList");
                                one.put("playList", playList);
                            }
                            // Leaves only this tab's channel list; the other result tabs are still
                            // searched for the same code.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("IPTV", "iptvSourceProcess error");
            e.printStackTrace();
        }
    }

    private JSONArray insertIptvSource(JSONArray array, JSONObject srcObj) {
        try {
            // Inserts before the first entry with a strictly larger srcid, keeping ascending
            // order, so an equal srcid goes after the existing one. Example: srcids 1,3,5 plus 4
            // gives 1,3,4,5, and adding 7 appends it. The array is changed in place and also
            // returned.
            for (int i = 0; i < array.size(); i++) {
                JSONObject src = array.getJSONObject(i);
                if (src.getIntValue("srcid") > srcObj.getIntValue("srcid")) {
                    array.add(i, srcObj);
                    return array;
                }
            }
            //没有更大的srcid,追加到末尾
            array.add(srcObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }


    public JSONObject getPlayerConfig() {
        return _PlayerConfig;
    }

    public JSONObject getIps() {
        return _Ips;
    }

    @Nullable
    public String getFirstCode(int tabid) {
        try {
            if (_Dcs != null) {
                // The current time is divided by 1000 before it is compared with each entry's s
                // and e, and both bounds are exclusive.
                long now = SeldanixLetvTime.getInstance().getCurrentTime() / 1000;
                // n counts the slots used by earlier active entries, so tabid indexes across
                // active entries in sequence. Example: active entries with n of 2 and 3 give the
                // first one's c for tabid 0 or 1, the second one's for 2 to 4, and null for 5 or
                // more. Inactive entries add nothing.
                int n = 0;
                for (int i = 0; i < _Dcs.size(); i++) {
                    JSONObject obj = _Dcs.getJSONObject(i);
                    long s = obj.getLongValue("s");
                    long e = obj.getLongValue("e");
                    int count = obj.getIntValue("n");
                    if (now > s && now < e) {
                        if (tabid < n + count) {
                            return obj.getString("c");
                        }
                        n += count;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null also when _Dcs is missing or an entry fails to read.
        return null;
    }

    /**
     * Because the method is synchronized, only one caller at a time can run the build. The map
     * links each channel name to its code for every tab except the one named 收藏频道, and a later
     * duplicate name overwrites an earlier one. Spoken aliases are added after that. The cache is
     * set only after a full build, so a failed build returns null and the next call tries again.
     */
    @Nullable
    public synchronized JSONObject getAllChannelsName() {
        try {
            if (_Tabs == null) return null;
            if (allChannelsName == null) {
                JSONObject allName = new JSONObject();
                for (ChannelTab tab : _Tabs) {
                    if (!tab.getTabName().equals("收藏频道")) {
                        ChannelList list = tab.getList();
                        for (int j = 0; j < list.length(); j++) {
                            JSONObject obj = list.getJsonChannel(j);
                            allName.put(obj.getString("name"), obj.getString("code"));
                        }
                    }
                }
                addAliases(allName, "cctv1", "一");
                addAliases(allName, "cctv2", "二");
                addAliases(allName, "cctv3", "三");
                addAliases(allName, "cctv4", "四");
                addAliases(allName, "cctv5", "五");
                addAliases(allName, "cctv6", "六");
                addAliases(allName, "cctv7", "七");
                addAliases(allName, "cctv8", "八");
                addAliases(allName, "cctv10", "十");
                addAliases(allName, "cctv11", "十一");
                addAliases(allName, "cctv12", "十二");
                addAliases(allName, "cctv13", "十三");
                // These extra names point at existing codes, and cctv14 and cctv9 map to other
                // codes rather than to themselves.
                allName.put("cctv新闻", "cctv13");
                addAliases(allName, "cctvchild", "十四");
                allName.put("cctv14", "cctvchild");
                allName.put("cctv少儿", "cctvchild");
                addAliases(allName, "cctv15", "十五");
                // 别名
                allName.put("cctv9", "cctvjilu");
                allName.put("中央九台", "cctvjilu");
                allName.put("中央九套", "cctvjilu");
                allName.put("中央九", "cctvjilu");
                allName.put("中央九频道", "cctvjilu");
                // 别名结束
                allChannelsName = allName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allChannelsName;
    }

    private void addAliases(JSONObject allName, String channelCode, String numeral) {
        // Example: cctv1 with 一 maps cctv1, 中央一台, 中央一套, 中央一 and 中央一频道 to cctv1, overwriting any
        // existing keys.
        allName.put(channelCode, channelCode);
        allName.put("中央" + numeral + "台", channelCode);
        allName.put("中央" + numeral + "套", channelCode);
        allName.put("中央" + numeral, channelCode);
        allName.put("中央" + numeral + "频道", channelCode);
    }


}
