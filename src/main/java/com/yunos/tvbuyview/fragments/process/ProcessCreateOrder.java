/*
 * Runs a buy-now order flow in two network steps. queryOutPreferentialId first asks for the item's
 * product tag and turns any outPreferentialId it finds into an extra-params JSON string. It then
 * builds the order whatever the tag lookup returned. createOrder packs item, SKU, quantity and
 * that string into a BuildOrderRequestBo, and buildOrderRequest sends it and routes the reply to
 * the InnerDirectAction callbacks. A successful reply is still checked with CheckOutOrderReason,
 * and a non-empty reason leads to the redirect dialog instead of the address dialog. No state is
 * kept between calls; values pass along through the listener closures.
 */
package com.yunos.tvbuyview.fragments.process;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.taobao.wireless.trade.mbuy.sdk.co.Component;
import com.taobao.wireless.trade.mbuy.sdk.co.ComponentTag;
import com.taobao.wireless.trade.mbuy.sdk.co.ComponentType;
import com.taobao.wireless.trade.mbuy.sdk.co.biz.ItemInfoComponent;
import com.taobao.wireless.trade.mbuy.sdk.engine.BuyEngine;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.BuildOrderRequestBo;
import com.yunos.tvbuyview.model.OutPreferent;
import com.yunos.tvbuyview.request.RequestBuildOrder;
import com.yunos.tvbuyview.request.RequestGetProductTag;
import com.yunos.tvbuyview.util.ContentsConst;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建订单相关类
 */

public class ProcessCreateOrder {
    private static String TAG = ProcessCreateOrder.class.getSimpleName();

    /**
     * The tag lookup runs first so its result can travel in the order request, but it never blocks
     * ordering: every branch of both callbacks ends in createOrder.
     */
    public static void queryOutPreferentialId(final InnerDirectAction action, final String itemId, String userId, final int quantity, final String skuId) {
        AlibcMtop alibcMtop = AlibcMtop.getInstance();
        final RequestGetProductTag getProductTag = new RequestGetProductTag(itemId, userId);
        alibcMtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int i, NetworkResponse networkResponse) {
                String exParams = "";
                Gson gson = new Gson();
                JSONObject jsonobj = null;
                JSONObject itemJsonObj = null;
                JSONArray jSONArray = null;
                try {
                    jsonobj = new JSONObject();
                    itemJsonObj = new JSONObject();
                    jSONArray = new JSONArray();
                    // If the response parses to null, for example with empty jsonData, exParams
                    // stays empty and the order is built without extras.
                    OutPreferent outPreferent = gson.fromJson(networkResponse.jsonData, OutPreferent.class);
                    if (null != outPreferent) {
                        itemJsonObj.put("itemId", itemId);
                        // The item entry is added even without a preferential id; the
                        // outPreferentialId key is added only when the id is non-empty.
                        if (null != outPreferent.getTag() && !TextUtils.isEmpty(outPreferent.getTag().getOutPreferentialId())) {
                            itemJsonObj.put("outPreferentialId", outPreferent.getTag().getOutPreferentialId());
                        }
                        jSONArray.put(itemJsonObj);
                        JSONObject jSONObject2 = new JSONObject();
                        jSONObject2.put("subOrders", jSONArray);
                        // Resulting shape for item 123 with id 9:
                        // {"TvTaoEx":{"subOrders":[{"itemId":"123","outPreferentialId":"9"}]}}.
                        jsonobj.put("TvTaoEx", jSONObject2);
                        exParams = jsonobj.toString();
                    }
                    createOrder(action, itemId, quantity, skuId, exParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON build failure falls back to empty extras so the order still goes
                    // ahead.
                    exParams = "";
                    createOrder(action, itemId, quantity, skuId, exParams);
                }
            }

            @Override
            public void onError(int i, NetworkResponse networkResponse) {
                // On a failed tag request the extras are null, not the empty string used on the
                // success paths.
                createOrder(action, itemId, quantity, skuId, null);
            }
        }, getProductTag);
    }

    /**
     * Always marks the request as buy-now with source "item"; exParams may be a JSON string, empty
     * or null depending on which lookup branch called it.
     */
    private static void createOrder(InnerDirectAction action, String itemId, int quantity, String skuId, String exParams) {
        Log.d(TAG, "createOrder itemId = " + itemId + " ,skuId = " + skuId + " ,quantity = " + quantity + " , exParams = " + exParams);
        BuildOrderRequestBo requestBo = new BuildOrderRequestBo();
        requestBo.setBuyNow(true);
        requestBo.setSkuId(skuId);
        requestBo.setItemId(itemId);
        requestBo.setQuantity(quantity);
        requestBo.setFrom("item");
        requestBo.setExtParams(exParams);
        buildOrderRequest(requestBo, action);
    }

    private static void buildOrderRequest(BuildOrderRequestBo buildOrderRequestBo, final InnerDirectAction action) {
        if (buildOrderRequestBo != null) {
            AlibcMtop alibcMtop = AlibcMtop.getInstance();
            // The action must be non-null here, since its app key and device model go into the
            // request.
            RequestBuildOrder requestBuildOrder = new RequestBuildOrder(buildOrderRequestBo, action.getAppKey(), action.getDeviceModel());
            TvBuyLog.d(TAG, "buildOrderRequest  = " + requestBuildOrder.toString());
            alibcMtop.sendRequest(new NetworkClient.NetworkRequestListener() {
                @Override
                public void onSuccess(int i, NetworkResponse networkResponse) {
                    // A transport success can still carry a blocking reason in the item-info
                    // component; only an empty or null reason passes the raw response on to the
                    // address dialog.
                    String errorReason = ProcessCreateOrder.CheckOutOrderReason(networkResponse.jsonData);
                    if (!TextUtils.isEmpty(errorReason)) {
                        TvBuyLog.e(TAG, "buildOrderError  reason : " + errorReason);
                        action.showReDirectDialog();
                    } else {
                        action.showAddressDialog(networkResponse.jsonData);
                    }
                }

                @Override
                public void onError(int i, NetworkResponse networkResponse) {
                    // The raw bytes are decoded with the platform default charset and used only
                    // for logging.
                    String result = new String(networkResponse.byteData);
                    TvBuyLog.e(TAG, " buildOrderRequest.onError :  " + result);
                    // 收货地址为空
                    if (ContentsConst.ADDRESS_EMPTY.equals(networkResponse.errorCode) || ContentsConst.NO_ADDRESS.equals(networkResponse.errorCode)) {
                        // Both address-missing codes send the user back to the SKU page rather
                        // than to the redirect dialog.
                        action.showMessage(8, null);
                        action.backToGoodSkuPage();
                    } else {
                        // Any other error code shows the server's error message and then offers
                        // the redirect dialog.
                        action.showMessage(7, networkResponse.errorMsg);
                        action.showReDirectDialog();
                    }
                }

            }, requestBuildOrder);
        }
    }



    /**
     * 判断订单是否正常 ，如果不正常就会提示不同的错误信息
     * @param buildOrder 下单接口 返回的数据
     * @return 错误信息，返回null 或者空串则代表正常
     */
    private static String CheckOutOrderReason(String buildOrder) {
        if (!TextUtils.isEmpty(buildOrder)) {
            // BuyEngine splits the response into components; the loop stops at the first BIZ
            // component tagged ITEM_INFO.
            com.alibaba.fastjson.JSONObject buildOrderJsonObject = JSON.parseObject(buildOrder);
            List<Component> dmoComponentList = new ArrayList<Component>();
            Component dmoComponent;
            BuyEngine localBuyEngine = new BuyEngine();
            dmoComponentList = localBuyEngine.parse(buildOrderJsonObject);
            for (int i = 0; i < dmoComponentList.size(); i++) {
                dmoComponent = dmoComponentList.get(i);
                ComponentTag componentTag = ComponentTag.getComponentTagByDesc(dmoComponent.getTag());
                if (dmoComponent.getType() == ComponentType.BIZ) {
                    if (componentTag == ComponentTag.ITEM_INFO) {
                        ItemInfoComponent itemInfoComponent = (ItemInfoComponent)dmoComponent;
                        // Returns that component's reason field, which is null when the key is
                        // absent; callers treat null the same as empty.
                        return itemInfoComponent.getFields().getString("reason");
                    }
                }
            }
            // Input with no item-info component, like empty input, yields no error reason.
            return "";
        } else {
            return "";
        }
    }
}
