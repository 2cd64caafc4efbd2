/*
 * Runs the payment flow for an order on a TV screen and reports the outcome through showPayResult,
 * which subclasses implement. onCreateView registers the fragment for QR pay callbacks and reads
 * price, params and pay id from its arguments. With a pay id it pays at once; without one it
 * creates the order first. A created order is stored, an auth state query is started, and each
 * business order id is queried. The auth callback compares the authorised account with the buyer's
 * bound Alipay account to pay, show the auth page or fail, and the pay callback maps the result to
 * success or an error code.
 */
package com.yunos.tvbuyview.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.auth.third.core.service.impl.CredentialManager;
import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.alibaba.fastjson.JSON;
import com.yunos.tvbuyview.alipay.AliPayQRManager;
import com.yunos.tvbuyview.alipay.PayTaskListener;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.AliPayAccount;
import com.yunos.tvbuyview.model.CreateOrderResult;
import com.yunos.tvbuyview.request.RequestCreateOrder;
import com.yunos.tvbuyview.request.RequestGetAliPayAccount;
import com.yunos.tvbuyview.request.RequestQueryCreateTvTaoOrder;
import com.yunos.tvbuyview.util.ContentsConst;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePayFragment extends ContentFragment implements PayTaskListener.PayTaskResultListener {
    protected static final String TAG = "BasePayFragment";
    /**
     * Price string passed to the success result and the auth page; it comes from the arguments,
     * not from the server.
     */
    protected String mKeyPayPrice;
    protected String mKeyPayParams;
    protected String mKeyPayId;
    /**
     * Set by onCreateOrderSuccess; it stays null on the path that pays with a given id, and then
     * the auth callback makes no account lookup.
     */
    private CreateOrderResult mCreateOrderResult;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered before any request starts so the QR callbacks below can reach this fragment.
        PayTaskListener.registerQRListener(this);
        Bundle bundle = getArguments();
        mKeyPayPrice = bundle.getString("mKeyPayPrice");
        mKeyPayParams = bundle.getString("mKeyPayParams");
        mKeyPayId = bundle.getString("mKeyPayId");
        // An empty or missing pay id means no order exists yet, so one is created from the params
        // and payment follows through the auth flow.
        if (TextUtils.isEmpty(mKeyPayId)) {
            createOrderRequest(mKeyPayParams);
        } else {
            AliPayQRManager.pay(mKeyPayId);
        }
        return null;
    }

    @Override
    public void onAuthQuerySuccess(String result, String sHtmlText) {
        TvBuyLog.d(TAG, "查询授权返回结果  result = " + result + "sHtmlText = " + sHtmlText);
        String accountNo = "";
        // 获取授权账号
        Pattern p = Pattern.compile("<a_user_id>(.+)</a_user_id>");
        Matcher m = p.matcher(sHtmlText);
        if (m.find()) {
            accountNo = m.group(1);
            TvBuyLog.e(TAG, "accountNo = " + accountNo);
        }
        String buyerId = CredentialManager.INSTANCE.getSession().userid;
        if (mCreateOrderResult != null) {
            String orderid = mCreateOrderResult.getAlipayOrderId();
            getAliPayAccountRequest(result, buyerId, accountNo, orderid);
        }
    }

    private void getAliPayAccountRequest(final String result, String buyerId,
                                         final String accountNo, final String orderid) {
        // Looks up the Alipay account bound to the buyer; its number is compared with the
        // authorised one.
        RequestGetAliPayAccount requestGetAliPayAccount = new RequestGetAliPayAccount(buyerId, null);
        AlibcMtop mtop = AlibcMtop.getInstance();
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestId, NetworkResponse response) {
                String json1 = response.jsonData;
                AliPayAccount aliAccount = JSON.parseObject(json1, AliPayAccount.class);
                if (aliAccount != null) {
                    String accountNo1 = aliAccount.getAccountNo();
                    // An empty result, a null account or a missing authorised account fail with
                    // code 55. Completed auth with matching numbers pays the Alipay order id;
                    // different numbers, or any other non-empty result, open the auth page with
                    // the bound account number.
                    if (!TextUtils.isEmpty(result)) {
                        if (ContentsConst.COMPLATE_AUTH.equals(result)) {
                            if (!TextUtils.isEmpty(accountNo)) {
                                if (accountNo.equals(accountNo1)) {
                                    TvBuyLog.d(TAG, "账号匹配，进入支付流程");
                                    if (!TextUtils.isEmpty(orderid))
                                        AliPayQRManager.pay(orderid);
                                } else {
                                    TvBuyLog.d(TAG, "已授权，账号不匹配，进入授权流程");
                                    mAction.showAuthZhiFuBaoPage(mKeyPayParams, mKeyPayPrice, accountNo1,
                                            orderid);
                                }
                            } else {
                                Log.w(TAG, "onPayResult    getAliPayAccountRequest " + response.errorMsg);
                                showPayResult(false, null, null, 55, null);
                            }
                        } else {
                            mAction.showAuthZhiFuBaoPage(mKeyPayParams, mKeyPayPrice, accountNo1,
                                    orderid);
                        }
                    } else {
                        Log.w(TAG, "onPayResult    getAliPayAccountRequest " + response.errorMsg);
                        showPayResult(false, null, null, 55, null);
                    }
                } else {
                    Log.w(TAG, "onPayResult    getAliPayAccountRequest " + response.errorMsg);
                    showPayResult(false, null, null, 55, null);
                }
            }

            @Override
            public void onError(int requestId, NetworkResponse response) {
                Log.w(TAG, "onPayResult    getAliPayAccountRequest " + response.errorMsg);
                // Unlike the other code 55 paths here, the server error message is passed on.
                showPayResult(false, null, null, 55, response.errorMsg);
            }
        }, requestGetAliPayAccount);

    }

    @Override
    public void onAuthQueryFailure(String errorCode) {
        Log.w(TAG, "onPayResult    onAuthQueryFailure " + errorCode);
        // Auth query failure uses the same code 55 with a fixed message instead of the error code.
        showPayResult(false, null, null, 55, "授权失败");
    }

    @Override
    public void onPayResultSuccess(String result, String sHtmlText) {
        if (!TextUtils.isEmpty(result)) {
            // Applied and success both count as paid, with the price from the arguments and the
            // user from the mobile tag (empty when absent). Waiting for confirmation, unsupported
            // business type and any other result map to codes 56, 59 and 50; an empty result also
            // gives 50.
            if (ContentsConst.PAYMENT_APPLIED.equals(result)
                    || ContentsConst.PAYMENT_SUCCESS.equals(result)) {
                String realPay = mKeyPayPrice;
                String user = "";
                // 获取账号
                Pattern p = Pattern.compile("<mobile>(.+)</mobile>");
                Matcher m = p.matcher(sHtmlText);
                if (m.find()) {
                    user = m.group(1);
                }
                TvBuyLog.d(TAG, " user = " + user + " realPay =" + realPay);
                Log.w(TAG, "onPayResult    onPayResultSuccess " + result);
                showPayResult(true, realPay, user, 0, null);

            } else if (ContentsConst.WAIT_USER_CONFIRM.equals(result)) {
                Log.w(TAG, "onPayResult    onPayResultSuccess " + result);
                showPayResult(false, null, null, 56, null);
            } else if (ContentsConst.UPSUPPORTED_BIZ_TYPE.equals(result)) {
                Log.w(TAG, "onPayResult    onPayResultSuccess " + result);
                showPayResult(false, null, null, 59, null);
            }else{
                Log.w(TAG, "onPayResult    onPayResultSuccess " + result);
                showPayResult(false, null, null, 50, null);
            }
        } else {
            Log.w(TAG, "onPayResult    onPayResultSuccess " + result);
            showPayResult(false, null, null, 50, null);
        }
    }

    /**
     * Single subclass hook for every outcome: success passes true with price, user and reason 0,
     * and failures pass false with a reason code and an optional message.
     */
    protected abstract void showPayResult(boolean successful, String realPrice, String userInfo,
                                          int errorReason, String errorMsg);

    public void onCreateOrderSuccess(CreateOrderResult result) {
        // Stored before the auth query starts, because onAuthQuerySuccess reads it for the Alipay
        // order id.
        mCreateOrderResult = result;
        // 查询授权支付
        AliPayQRManager.queryFirstAuthState();
        String bizOrderId = result.getBizOrderId();
        // Ids come comma-separated: "111,,222" splits into 111, an empty string and 222, and the
        // empty part is skipped; an empty id splits into one empty part and sends no query.
        String[] bizOrderIds = bizOrderId.split(",");
        for (String string : bizOrderIds) {
            if (!TextUtils.isEmpty(string))
                getRequestQuery(string, mAction.getAppKey());
        }
    }

    public void createOrderRequest(String m_param) {
        AlibcMtop mtop = AlibcMtop.getInstance();
        RequestCreateOrder request = new RequestCreateOrder(m_param);
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestId, NetworkResponse response) {
                String json = response.jsonData;
                Log.i(TAG, "createOrderRequest.errorCode = " + response.errorCode + " errorMessage ="
                        + response.errorMsg);
                // Missing keys fall back to the opt defaults: empty strings, 0 for time and false
                // for simplePay. A null body or invalid JSON is only printed, so neither
                // onCreateOrderSuccess nor showPayResult runs.
                if (json != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        CreateOrderResult createOrderResult = new CreateOrderResult();
                        String bizOrderId = jsonObj.optString("bizOrderId");
                        createOrderResult.setBizOrderId(bizOrderId);
                        String alipayOrderId = jsonObj.optString("alipayOrderId");
                        createOrderResult.setAlipayOrderId(alipayOrderId);
                        String buyerNumId = jsonObj.optString("buyerNumId");
                        createOrderResult.setBuyerNumId(buyerNumId);
                        String nextUrl = jsonObj.optString("nextUrl");
                        createOrderResult.setNextUrl(nextUrl);
                        String secrityPay = jsonObj.optString("secrityPay");
                        createOrderResult.setSecrityPay(secrityPay);
                        long time = jsonObj.optLong("time");
                        createOrderResult.setTime(time);
                        String orderkey = jsonObj.optString("orderKey");
                        createOrderResult.setOrderKey(orderkey);
                        boolean simplePay = jsonObj.optBoolean("simplePay");
                        createOrderResult.setSimplePay(simplePay);
                        onCreateOrderSuccess(createOrderResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int requestId, NetworkResponse response) {
                String json = response.jsonData;
                Log.w(TAG, "createOrderRequest.error = " + json);
                // Create failures go straight to showPayResult with code 50 and the server
                // message.
                showPayResult(false, null, null, 50, response.errorMsg);
            }
        }, request);
    }

    /**
     * Static query for one order number and app key; both callbacks only log, so its outcome never
     * reaches the fragment or the pay flow.
     */
    public static void getRequestQuery(String orderNumber, final String key) {
        Log.d(TAG, "getRequestQuery : " + orderNumber);
        AlibcMtop mtop = AlibcMtop.getInstance();
        RequestQueryCreateTvTaoOrder request = new RequestQueryCreateTvTaoOrder(null, orderNumber,
                "item", key);
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestId, NetworkResponse response) {
                Log.d(TAG, "getRequestQuery .request success :" + response.errorCode + ",result errorMsg:"
                        + response.errorMsg);
            }

            @Override
            public void onError(int requestId, NetworkResponse response) {
                Log.d(TAG, "getRequestQuery .request error :" + response.errorCode + ",result errorMsg:"
                        + response.errorMsg);
            }
        }, request);
    }
}
