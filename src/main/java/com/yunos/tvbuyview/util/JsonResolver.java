/*
 * Parses mtop JSON responses into model lists of interactive items, timeline slots and addresses.
 * Each method reads one array, "result" or "addressList", and builds one model per element. The
 * two string-based parsers turn any JSONException into a null return, while resolveAddressList
 * passes it on to its caller.
 */
package com.yunos.tvbuyview.util;

import com.yunos.tvbuyview.model.Address;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.model.TimeLine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于解析mtop结果
 */
public class JsonResolver {

    /**
     * 解析互动内容列表，gameTiger类型仅在isActive为true时加入
     */
    public static List<GoodItem> resolveHuDong(String result, boolean isActive)
    {
        // Null comes back for null or empty input and for any JSON error, so callers must tell
        // null apart from an empty list, which means the array was present but held no accepted
        // types.
        List<GoodItem> list = null;
        if (result == null || result.length() == 0) {
            return list;
        }
        JSONObject object;
        try {
            list = new ArrayList<GoodItem>();
            object = new JSONObject(result);
            JSONArray jsonArray = object.getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = (JSONObject) jsonArray.get(i);
                GoodItem item = new GoodItem();
                // Elements whose type is not item, ztc or gameTiger, or that are gameTiger while
                // isActive is false, are skipped and add nothing.
                if (temp.optString("type").equals("item")) {
                    item.setType("item");
                    item.setPost(temp.optString("post"));
                    item.setPicUrl(temp.optString("picUrl"));
                    item.setSku(temp.optString("sku"));
                    item.setUri(temp.optString("uri"));
                    item.setDiscount(temp.optString("discount"));
                    item.setStdSkuSize(temp.optString("stdSkuSize"));
                    item.setTitle(temp.optString("title"));
                    item.setCategory(temp.optString("category"));
                    item.setPrice(temp.optString("price"));
                    item.setNick(temp.optString("nick"));
                    item.setQuantity(temp.optString("quantity"));
                    item.setTid(temp.optString("tid"));
                    item.setSold(temp.optString("sold"));
                    list.add(item);
                } else if (temp.optString("type").equals("ztc")) {
                    item.setType("ztc");
                    // For ztc entries the image link is read from tbgoodslink rather than picUrl,
                    // and prices go through the goodsprice and saleprice setters instead of price.
                    item.setPicUrl(temp.optString("tbgoodslink"));
                    item.setGoodsprice(temp.optString("goodsprice"));
                    item.setTitle(temp.optString("title"));
                    item.setSaleprice(temp.optString("saleprice"));
                    item.setLocation(temp.optString("location"));
                    item.setEurl(temp.optString("eurl"));
                    item.setPostfee(temp.optString("postfee"));
                    item.setSell(temp.optString("sell"));//月销量
                    item.setIsmall(temp.optString("ismall")); //tmall or tbao
                    list.add(item);
                } else if (temp.optString("type").equals("gameTiger") && isActive) {
                    item.setType("gameTiger");
                    item.setPicUrl(temp.optString("picUrl"));
                    item.setgId(temp.optString("id"));
                    list.add(item);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /***
     * 返回TimeLine
     */
    public static List<TimeLine> resolveTimeLine(String result) {
        // Unlike resolveHuDong, an empty string is not checked here; it makes the JSONObject
        // constructor throw and so yields null.
        List<TimeLine> list = new ArrayList<TimeLine>();
        if (result == null) {
            return null;
        }
        JSONObject object;
        try {
            object = new JSONObject(result);
            JSONArray jsonArray = object.getJSONArray("result");
            TvBuyLog.e("JsonResolver", "timeline长度="+jsonArray.length());
            for (int i = 0 ; i < jsonArray.length(); i++) {
                TimeLine item = new TimeLine();
                JSONObject temp = (JSONObject) jsonArray.get(i);
                // Missing q and id fall back to "" and "0", but startTime and endTime are
                // required: one element lacking either throws and discards the whole list as null.
                if (temp.has("q")) {
                    item.setQ(temp.getString("q"));
                } else {
                    item.setQ("");
                }
                if (temp.has("id")) {
                    item.setId(temp.getString("id"));
                } else {
                    item.setId("0");
                }
                item.setStartTime(temp.getString("startTime"));
                item.setEndTime(temp.getString("endTime"));
                list.add(item);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    public static List<Address> resolveAddressList(JSONObject obj)throws JSONException{
        JSONArray addressListJSONArray = obj.getJSONArray("addressList");
        List<Address> addresseList = null;
        // An empty addressList yields null rather than an empty list; a missing key throws
        // JSONException out of getJSONArray to the caller.
        if (addressListJSONArray != null && addressListJSONArray.length() != 0) {
            addresseList = new ArrayList<Address>();
            Address address = null;
            for (int i = 0; i < addressListJSONArray.length(); i++) {
                address = Address.fromMTOP(addressListJSONArray.getJSONObject(i));
                if (address != null) {
                    // Only addresses with both status 1 and addressType 1 are set to status 0;
                    // entries for which fromMTOP returns null are dropped.
                    if(address.getStatus() == 1&&address.getAddressType()==1){
                        address.setStatus(0);//显示为非默认地址
                    }
                    addresseList.add(address);
                }
            }
        }
        return addresseList;
    }

}
