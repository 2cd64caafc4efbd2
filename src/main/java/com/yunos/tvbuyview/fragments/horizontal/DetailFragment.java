/*
 * Shows a horizontal product detail panel. It reads the detail result from the host action, sorts
 * the item into one of the type codes, then fills price, original price, image, sales count, title
 * and up to three service labels, or shows the off-shelf view instead. onCreateView binds the
 * views and sets up the login row, then must call setData before handleGoodInfo, because every
 * display method and both click listeners branch on the GOOD_TYPE and mUnit that setData fills.
 * Items typed feizhu take an asynchronous path: a network request whose JSON is parsed into a
 * FeiZhuBean, which the cart listener also reads. Timed items (jhs, qianggou) start countdown
 * timers that write to the end-time row and are cancelled in onDestroyView.
 */
package com.yunos.tvbuyview.fragments.horizontal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.auth.third.core.service.impl.CredentialManager;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.FeiZhuBean;
import com.yunos.tvbuyview.model.TBDetailResultV6;
import com.yunos.tvbuyview.model.Unit;
import com.yunos.tvbuyview.request.RequestFeizhu;
import com.yunos.tvbuyview.util.DetailV6Utils;
import com.yunos.tvbuyview.util.ImageLoaderManager;
import com.yunos.tvbuyview.util.JsonUtil;
import com.yunos.tvbuyview.util.TaoKeAnalysisUtil;
import com.yunos.tvbuyview.util.TextUtils;
import com.yunos.tvbuyview.util.TvBuyLog;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;
import com.yunos.tvbuyview.widget.LoginOutButton;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mtopsdk.mtop.global.SDKUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//CHECKSTYLE:OFF
public class DetailFragment extends ContentFragment {
    private static final String TAG = "DetailFragment";
    /**
     * Kept so the countdown timers can request a redraw of the whole panel when they finish.
     */
    private View rootView;
    // 后台数据
    private TBDetailResultV6 tbDetailResultV6;
    /**
     * buyText and cartText are written by setGoodInfo for preSale items and by MyCountDownTimer,
     * which also puts them on the buttons.
     */
    private String buyText;
    private String cartText;

    /**
     * Set only from the success callback in setFeiZhu; it stays null for other types and until
     * that request succeeds.
     */
    private FeiZhuBean feiZhuBean;
    private LinearLayout llEndTime;
    private RelativeLayout rlContainBuyAndCart;
    private RelativeLayout rlGoodDetail;
    private RelativeLayout rlDetailInvalidGood;
    private LinearLayout llServer1, llServer2, llServer3;
    private LinearLayout llServerLine;
    private TextView tvEndTime;
    private TextView tvEmpty;
    private TextView tvItemName;
    private TextView tvItemSoldNum, tvPrice, tvOriginPrice;
    private TextView tvServer1, tvServer2, tvServer3;
    private Button btnCart, btnBuy;
    private LoginOutButton btnLoginOut;
    private ImageView imgItem;
    private ImageView iv_null;
    /**
     * Only MyCountDownTimer touches this formatter, and only to set its time zone on each tick.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Unit derived from tbDetailResultV6 by DetailV6Utils; it is null on the feizhu path, where
     * setData falls back to the trade redirect URL.
     */
    private Unit mUnit;
    /**
     * Shared by setNowPrice and setOriginal; it drops trailing zeros and keeps at most two
     * decimals, so 129.90 becomes ¥129.9 and 100.0 becomes ¥100.
     */
    private final DecimalFormat format = new DecimalFormat("¥#.##");
    /**
     * timer counts down to the jhs end time and timer3 to the qianggou end time; both are created
     * in setJuAndQianggou and cancelled in onDestroyView.
     */
    private EndTimer timer;
    private MyCountDownTimer timer2;
    private EndTimer timer3;
    private TextView tvUserNick;
    private LinearLayout llUserLoginOut;
    /**
     * Type code chosen by setData, 0 for an ordinary item, compared with the five constants below
     * by both click listeners and by the price, sales and countdown display.
     */
    private int GOOD_TYPE = 0;
    // 商品类型: 1 预售, 2 jhs, 3 抢购, 4 飞猪, 5 话费充值
    private int preSale = 0x01;
    private int jhs = 0x02;
    private int qianggou = 0x03;
    private int feizhu = 0x04;
    private int huafeichongzhi = 0x05;
    /**
     * 加入购物袋
     */
    private View.OnClickListener onAddBagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cart click: preSale and huafeichongzhi items, and any item whose trade data marks
            // the cart as "false", go to the redirect dialog. 55 is the cart code, the same value
            // onResume checks to put focus back on the cart button.
            if (GOOD_TYPE == preSale || GOOD_TYPE == huafeichongzhi) {
                mAction.showReDirectDialog();
            } else {
                if (mUnit != null && mUnit.getTrade() != null
                        && mUnit.getTrade().getCartEnable() != null
                        && mUnit.getTrade().getCartEnable().equals("false")) {
                    mAction.showReDirectDialog();
                } else {
                    // For feizhu items the choice rests on the buy text parsed into feiZhuBean;
                    // with no bean yet, or a text other than "true" or "false", the click falls
                    // through to the generic cartEnable check below.
                    if (GOOD_TYPE == feizhu && feiZhuBean != null && feiZhuBean.getBuyText() != null && feiZhuBean.getBuyText().equals("true")) {
                        mAction.showSkuDialog(55);
                    } else if (GOOD_TYPE == feizhu && feiZhuBean != null && feiZhuBean.getBuyText() != null && feiZhuBean.getBuyText().equals("false")) {
                        mAction.showReDirectDialog();
                    } else {
                        // Only the literal "true" opens the SKU dialog, so a null or any other
                        // cart flag redirects; the analytics call runs on this path whichever
                        // dialog opens.
                        if (mUnit != null && mUnit.getTrade() != null && mUnit.getTrade().getCartEnable() != null && mUnit.getTrade().getCartEnable().equals("true")) {
                            mAction.showSkuDialog(55);
                        } else {
                            mAction.showReDirectDialog();
                        }
                        UTDetailAnalyUtil.utDetailAddBagClick();
                    }
                }
            }
        }

    };
    /**
     * 点击购买
     */
    private View.OnClickListener onBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 0 默认:、1预售、2jhs、3抢购
            if (GOOD_TYPE == feizhu || GOOD_TYPE == preSale || GOOD_TYPE == huafeichongzhi) {
                // Buy click: feizhu, preSale and huafeichongzhi items always redirect, so only the
                // other types can reach the SKU dialog with code 56.
                mAction.showReDirectDialog();
            } else {
                if (mUnit != null && mUnit.getTrade() != null
                        && "false".equals(mUnit.getTrade().getBuyEnable())) {
                    mAction.showReDirectDialog();
                } else {
                    // A missing trade or buy flag also redirects; the analytics event fires for
                    // every case that was not an explicit "false".
                    if (mUnit != null
                            && mUnit.getTrade() != null
                            && mUnit.getTrade().getBuyEnable() != null
                            && mUnit.getTrade().getBuyEnable()
                            .equals("true")) {
                        mAction.showSkuDialog(56);
                    } else {
                        mAction.showReDirectDialog();
                    }
                    UTDetailAnalyUtil.utDetailToBuy();
                }
            }
        }
    };

    /**
     * Fills mUnit and GOOD_TYPE from the host's detail result. The vertical checks run in a fixed
     * order, so an item carrying both jhs and presale data is typed jhs. With no vertical match, a
     * title containing either keyword marks huafeichongzhi, otherwise 0. When no unit can be
     * derived, only a trade redirect URL containing "trip" sets feizhu; otherwise GOOD_TYPE keeps
     * its previous value.
     */
    private void setData() {

        tbDetailResultV6 = mAction.getSkuDetail();
        if (tbDetailResultV6 != null) {
            mUnit = DetailV6Utils.getUnit(tbDetailResultV6);
            if (mUnit != null) {
                // jhs不为空
                if (mUnit.getVertical() != null && mUnit.getVertical().getJhs() != null) {
                    GOOD_TYPE = jhs;
                    TvBuyLog.v(TAG, "item type is jhs");
                    TaoKeAnalysisUtil.taoKeJHSAnalysis(mContext);
                }
                else if (mUnit.getVertical() != null && mUnit.getVertical().getPresale() != null) {

                    GOOD_TYPE = preSale;
                    TvBuyLog.v(TAG, "item type is presale");
                } else if (mUnit.getVertical() != null && mUnit.getVertical().getQianggou() != null) {
                    GOOD_TYPE = qianggou;
                    TvBuyLog.v(TAG, "item type is qianggou");
                } else {
                    // 判断是否为话费充值
                    if (mUnit.getItem() != null && mUnit.getItem().getTitle() != null
                            && (mUnit.getItem().getTitle().contains("充值") || mUnit.getItem().getTitle().contains("话费"))) {
                        GOOD_TYPE = huafeichongzhi;
                        TvBuyLog.v(TAG, "item type is phone ");
                    } else {
                        GOOD_TYPE = 0;
                        TvBuyLog.v(TAG, "普通商品");
                    }
                }
            } else {
                // 商品详情Unit为空
                if (tbDetailResultV6.getData().getTrade() != null
                        && tbDetailResultV6.getData().getTrade().getRedirectUrl() != null
                        && tbDetailResultV6.getData().getTrade().getRedirectUrl().contains("trip")) {
                    GOOD_TYPE = feizhu;
                }
            }
        }
    }

    /**
     * The only shown way to give the fragment its context and action. onCreateView, setData and
     * both click listeners call mAction directly, so a fragment built any other way has no action
     * to call.
     */
    public static DetailFragment newInstance(Context context,
                                             InnerDirectAction action) {
        DetailFragment detailFragment = new DetailFragment();
        detailFragment.mContext = context;
        detailFragment.mAction = action;
        return detailFragment;
    }

    /**
     * Fills the service row from the front of the list: one entry shows slot 1, two show slots 1
     * and 2, three or more show the first three and ignore the rest. Slots beyond the list size
     * are not touched, so they keep whatever visibility the layout or an earlier call gave them.
     * An empty list hides the whole row; setFeizhuService can pass one when every entry was
     * filtered out.
     */
    public void showData(List<String> serverData) {
        if (serverData.size() > 0) {
            llServerLine.setVisibility(View.VISIBLE);
            if (serverData.size() == 1) {
                llServer1.setVisibility(View.VISIBLE);
                tvServer1.setText(serverData.get(0));
            } else if (serverData.size() == 2) {
                llServer1.setVisibility(View.VISIBLE);
                tvServer1.setText(serverData.get(0));
                llServer2.setVisibility(View.VISIBLE);
                tvServer2.setText(serverData.get(1));
            } else if (serverData.size() >= 3) {
                llServer1.setVisibility(View.VISIBLE);
                tvServer1.setText(serverData.get(0));
                llServer2.setVisibility(View.VISIBLE);
                tvServer2.setText(serverData.get(1));
                llServer3.setVisibility(View.VISIBLE);
                tvServer3.setText(serverData.get(2));
            }
        } else {
            if (llServerLine.getVisibility() == View.VISIBLE) {
                llServerLine.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds all views first, because setData, handleGoodInfo and the click listeners write to
     * these fields. The login row is shown only when the session is valid and has a non-empty
     * nick. setData then has to run before handleGoodInfo so that GOOD_TYPE and mUnit are set when
     * the display is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_horizontal_detail, container,
                false);
        btnCart = (Button) rootView.findViewById(R.id.btn_car);
        llServer1 = (LinearLayout) rootView.findViewById(R.id.server1);
        tvServer1 = (TextView) rootView.findViewById(R.id.server1_tv);
        llServer2 = (LinearLayout) rootView.findViewById(R.id.server2);
        tvServer2 = (TextView) rootView.findViewById(R.id.server2_tv);
        llServer3 = (LinearLayout) rootView.findViewById(R.id.server3);
        tvServer3 = (TextView) rootView.findViewById(R.id.server3_tv);
        llServerLine = (LinearLayout) rootView.findViewById(R.id.serverline);
        tvItemSoldNum = (TextView) rootView.findViewById(R.id.txt_sold_num);
        tvItemName = (TextView) rootView.findViewById(R.id.txt_item_name);
        tvPrice = (TextView) rootView.findViewById(R.id.txt_price);
        imgItem = (ImageView) rootView.findViewById(R.id.img_item_icon);
        tvOriginPrice = (TextView) rootView.findViewById(R.id.txt_originprice);

        iv_null = (ImageView) rootView.findViewById(R.id.iv_null);

        rlContainBuyAndCart = (RelativeLayout) rootView.findViewById(R.id.relative_buy_cart);
        // Applies the strike style to whatever text the layout put in the original price view;
        // setOriginal or setFeizhuOriginal later replaces it with the real value.
        TextUtils.addStrikeSpan(tvOriginPrice, tvOriginPrice.getText().toString());
        btnBuy = (Button) rootView.findViewById(R.id.btn_buy_id);
        llUserLoginOut = (LinearLayout) rootView.findViewById(R.id.ll_userLoginOut);

        llEndTime = (LinearLayout) rootView.findViewById(R.id.ll_endTime);
        tvEndTime = (TextView) rootView.findViewById(R.id.tv_end_time);
        rlGoodDetail = (RelativeLayout) rootView.findViewById(R.id.rl_detail_main);
        rlDetailInvalidGood = (RelativeLayout) rootView.findViewById(R.id.rl_detail_invalid_good);
        tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
        btnCart.setOnClickListener(onAddBagClickListener);
        btnBuy.setOnClickListener(onBuyClickListener);
        // A background resource id of 0 means the host supplies none, so the layout's own
        // background stays.
        if (mAction != null && mAction.getFloatLayerBackground() != 0) {
            rlGoodDetail.setBackgroundResource(mAction.getFloatLayerBackground());
        }
        // 判断用户是否登录
        UTDetailAnalyUtil.utDetailLogin();
        // session有效
        if (CredentialManager.INSTANCE.isSessionValid()) {
            String nick = CredentialManager.INSTANCE.getSession().nick;
            if (!android.text.TextUtils.isEmpty(nick)) {
                // 已经登录
                llUserLoginOut.setVisibility(View.VISIBLE);
                tvUserNick = (TextView) rootView.findViewById(R.id.tv_userNick);
                tvUserNick.setText(nick);

                btnLoginOut = (LoginOutButton) rootView.findViewById(R.id.btn_LoginOut);
                // Logging out hides the nick row and moves focus to the buy button, so focus is
                // not left on the now hidden logout button. A failure is only logged and the row
                // stays visible.
                btnLoginOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 登出淘宝账号
                        AlibcLogin.getInstance().logout(null, new LogoutCallback() {
                            @Override
                            public void onSuccess() {
                                // 退出成功
                                llUserLoginOut.setVisibility(View.GONE);
                                btnBuy.requestFocus();
                            }

                            @Override
                            public void onFailure(int i, String s) {
                                Log.e(TAG, "退出失败 i = " + i + ", s = " + s);
                            }
                        });
                        SDKUtils.c();
                    }
                });
            }
        } else {
            llUserLoginOut.setVisibility(View.GONE);
        }
        setData();
        handleGoodInfo();
        return loadViewWithAnimation(rootView);
    }

    /**
     * Empties the main containers and drops them. Because these fields become null, nothing may
     * touch these containers afterwards, while the buttons and text views keep their references.
     */
    @Override
    public void destroyView() {
        if (rlContainBuyAndCart != null) {
            rlContainBuyAndCart.removeAllViews();
            rlContainBuyAndCart = null;
        }

        if (llUserLoginOut != null) {
            llUserLoginOut.removeAllViews();
            llUserLoginOut = null;
        }
        if (llEndTime != null) {
            llEndTime.removeAllViews();
            llEndTime = null;
        }
        if (rlGoodDetail != null) {
            rlGoodDetail.removeAllViews();
            rlGoodDetail = null;
        }

        if (rlDetailInvalidGood != null) {
            rlDetailInvalidGood.removeAllViews();
            rlDetailInvalidGood = null;
        }

    }

    /**
     * The host remembers which dialog code was last used. 55, the cart code from
     * onAddBagClickListener, puts focus back on the cart button; any other value, including 56
     * from the buy listener, puts it on the buy button.
     */
    @Override
    public void onResume() {
        super.onResume();
        switch (mAction.getTypeAddBagOrBuy()) {
            case 55:
                btnCart.requestFocus();
                break;
            default:
                btnBuy.requestFocus();
                break;
        }
    }

    /**
     * Cancelling the countdowns here stops their onTick and onFinish callbacks from writing to
     * views that are being torn down.
     */
    @Override
    public void onDestroyView() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
        if (timer3 != null) {
            timer3.cancel();
            timer3 = null;

        }
        super.onDestroyView();
    }

    /**
     * 设置详情页UI
     */
    public void handleGoodInfo() {
        // Picks what the panel shows. feizhu items go to the network request; for the rest, mUnit
        // is derived again if setData left it null. No detail at all returns with the views
        // unchanged, while a detail without a unit counts as off shelf. A hint banner containing
        // the off-shelf keyword, or a quantity of "0" for the sku2info entry, also shows the
        // off-shelf view; otherwise setGoodInfo fills the panel.
        TvBuyLog.d(TAG, "handleGoodInfo ");
        if (GOOD_TYPE == feizhu) {
            setFeiZhu();//飞猪接口
        } else {
            if (mUnit == null) {
                if (mAction.getSkuDetail() == null) {
                    return;
                }
                mUnit = DetailV6Utils.getUnit(mAction.getSkuDetail());
                if (mUnit == null) {
                    setSellOut();
                    return;
                }
            }
            // 根据后台下架信息来区分下架与出售
            if (mUnit != null && mUnit.getTrade() != null && mUnit.getTrade().getHintBanner() != null
                    && mUnit.getTrade().getHintBanner().getText() != null && !mUnit.getTrade().getHintBanner().getText().equals("") && mUnit.getTrade().getHintBanner().getText().contains("下架")) {
                // 下架
                setSellOut();
            } else if (mUnit != null && mUnit.getSkuCore().getSku2info().get_$0() != null && mUnit.getSkuCore().getSku2info().get_$0().getQuantity().equals("0")) {
                setSellOut();//根据库存判断商品售空
            } else {
                // 出售
                setGoodInfo();
            }
        }
    }

    /**
     * Swaps the detail area for the invalid-item view and makes both buttons unfocusable and
     * disabled, so neither listener can fire and focus cannot land on a hidden button.
     */
    private void setSellOut() {
        rlGoodDetail.setVisibility(View.INVISIBLE);
        rlDetailInvalidGood.setVisibility(View.VISIBLE);
        tvEmpty.setText("此商品已下架");

        btnBuy.setFocusable(false);
        btnCart.setFocusable(false);
        btnBuy.setEnabled(false);
        btnCart.setEnabled(false);
    }

    /**
     * 设置飞猪商品
     */
    private void setFeiZhu() {
        // Sends the request for the item id taken from the detail result. On success with a
        // non-empty body, the parsed bean is stored in feiZhuBean before display so the cart
        // listener sees it. An empty body or any error shows the host's error page instead.
        AlibcMtop mtop = AlibcMtop.getInstance();
        TvBuyLog.v(TAG, "FeiZhu request : " + mtop.toString());
        RequestFeizhu requestFeizhu = new RequestFeizhu(tbDetailResultV6.getData().getItem().getItemId());
        // 飞猪请求
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int statusCode, NetworkResponse data) {
                String jsonData = data.jsonData;
                TvBuyLog.i(TAG, "飞猪数据 :" + jsonData);
                if (!android.text.TextUtils.isEmpty(jsonData)) {
                    feiZhuBean = resolveFeiZhu(jsonData);
                    // 加载飞猪详情信息
                    onHandlerFeizhuRequest(feiZhuBean);
                } else {
                    // 显示服务端异常
                    mAction.showDetailErrorPage();
                }
            }

            @Override
            public void onError(int statusCode, NetworkResponse error) {
                Log.e(TAG, "onError" + error.errorCode + ", errorMsg = " + error.errorMsg);
                mAction.showDetailErrorPage();
            }
        }, requestFeizhu);
    }

    /**
     * Always returns a bean. The three strict parsers run in turn, and any JSONException from them
     * jumps to the fallback, which reads other paths through JsonUtil and sets price, old price,
     * sold count, buy text and services. Fields the strict parsers set before the failure stay
     * unless the fallback sets them. A failure inside the fallback is only printed, leaving the
     * bean partly filled.
     */
    private FeiZhuBean resolveFeiZhu(String data) {
        FeiZhuBean rt = new FeiZhuBean();
        try {
            resolveFeiZhuSoldNum(data, rt);
            resolveFeiZhuService(data, rt);
            JSONObject jsonObject = new JSONObject(data);
            resolveFeiZhuText(jsonObject, rt);
        } catch (JSONException e) {
            // 解析失败时按备用字段读取
            try {
                rt.setNewPrice(JsonUtil.getString(data, "jhs", "data", "started", "price"));
                rt.setOldPrice(JsonUtil.getString(data, "jhs", "data", "started", "originalPrice"));
                rt.setSoldCount(JsonUtil.getString(data, "jhs", "data", "started", "sold"));
                rt.setBuyText(JsonUtil.getString(data, "title", "data", "itemTitle"));
                rt.setService(JsonUtil.getStringList(data, "services", "data", "cells", "title"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Reads price.data: the first entry of aidedPrice.extra feeds getSoldCount, aidedPrice.price
     * becomes the old price and mainPrice.price the new price. The has checks turn an absent key
     * into an empty string, which the feizhu price setters treat as no price. A missing price,
     * data, aidedPrice or extra node throws, sending resolveFeiZhu to its fallback.
     */
    private void resolveFeiZhuSoldNum(String data, FeiZhuBean bean) throws JSONException {

        JSONObject jsonObject = new JSONObject(data);
        JSONObject jobj = jsonObject.getJSONObject("price");
        jobj = jobj.getJSONObject("data");
        JSONObject aidedPrice = jobj.getJSONObject("aidedPrice");
        JSONArray extra = aidedPrice.getJSONArray("extra");
        // An empty extra array leaves the sold count unset; onHandlerFeizhuRequest then uses 0.
        if (extra.length() != 0) {
            try {
                bean.setSoldCount(getSoldCount(((JSONObject) extra.get(0)).optString("content")));//已抢购件数
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!aidedPrice.has("price") || aidedPrice.getString("price") == null) {
            bean.setOldPrice("");
        } else {
            String oldPrice = aidedPrice.getString("price");
            if (oldPrice != null) {
                bean.setOldPrice(oldPrice);//原价 jobj.aidedPrice.price
            }
        }
        if (!jobj.has("mainPrice") || jobj.getJSONObject("mainPrice") == null) {
            bean.setNewPrice("");
        } else {
            String price = jobj.getJSONObject("mainPrice").getString("price");
            if (price != null) {
                bean.setNewPrice(price);//价格 jobj.mainPrice.price
                TvBuyLog.e("GoodType.FEIZHU price3", price);
            }
        }
    }

    /**
     * Collects services.data.cells[i].title in order. A cell without a title is skipped and the
     * rest are still kept, while a missing services, data or cells node throws to resolveFeiZhu's
     * fallback.
     */
    private void resolveFeiZhuService(String data, FeiZhuBean bean) throws JSONException {

        JSONObject jsonObject = new JSONObject(data);
        JSONObject jobj = jsonObject.getJSONObject("services");
        jobj = jobj.getJSONObject("data");
        JSONArray jarrlist = jobj.getJSONArray("cells");
        List<String> service = new ArrayList<>();
        for (int i = 0; i < jarrlist.length(); i++) {
            try {
                service.add(((JSONObject) jarrlist.get(i)).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bean.setService(service);//设置服务 花呗、栏目等
    }

    /**
     * Runs only when buyBanner is present. Empty descriptions leave the bean's buy and cart text
     * unset, and a missing data, buyButtonDesc or carDesc key throws to the fallback. The buy text
     * stored here is what onAddBagClickListener compares with "true" and "false".
     */
    private void resolveFeiZhuText(JSONObject jsonObject, FeiZhuBean bean) throws JSONException {

        if (jsonObject.has("buyBanner")) {
            JSONObject jsonO = jsonObject.getJSONObject("buyBanner");
            String buateText = "";
            String catreText = "";
            if (jsonO != null) {
                jsonO = jsonO.getJSONObject("data");
                buateText = jsonO.getString("buyButtonDesc");
                catreText = jsonO.getString("carDesc");

                if (!buateText.equals("")) {
                    bean.setBuyText(buateText);
                }
                if (!catreText.equals("")) {
                    bean.setCartText(catreText);
                }
            }
        }
    }

    /**
     * Pulls out the number between the two marker words and strips thousands separators. Example:
     * "月售1,234笔" splits on the first marker into "" and "1,234笔", then on the second into "1,234",
     * and dropping the commas gives "1234". Text without the first marker, or with nothing after
     * it, returns an empty string.
     */
    private String getSoldCount(String count) {
        String soloCount = "";
        String[] countarr = count.split("月售");
        if (countarr.length < 2) {
            return soloCount;
        }
        countarr = countarr[1].split("笔");
        if (countarr[0].contains(",")) {
            String[] str = countarr[0].split(",");
            for (int i = 0; i < str.length; i++) {
                soloCount += str[i];
            }
        } else {
            soloCount = countarr[0];
        }
        return soloCount;
    }

    /**
     * Fills the panel for a non-feizhu item in a fixed order. Prices and image come first, then
     * sales count, title and service labels. The jhs or qianggou countdown runs last, so it can
     * override the button state and price colour set earlier.
     */
    private void setGoodInfo() {
        if (tbDetailResultV6 == null) {
            tbDetailResultV6 = mAction.getSkuDetail();
        }
        if (GOOD_TYPE == preSale) {
            buyText = "立即购买";
            cartText = "加入购物车";
        }
        setNowPrice();
        setOriginal();
        setImage();
        if (mUnit == null) {
            mUnit = DetailV6Utils.getUnit(tbDetailResultV6);
        }

        // A sell count that is not a plain integer makes Integer.parseInt throw
        // NumberFormatException out of this method.
        if (mUnit.getItem().getSellCount() != null) {// 销量
            setSoldCount(Integer.parseInt(mUnit.getItem().getSellCount()));
        }
        if (tbDetailResultV6.getData().getItem().getTitle() != null) {
            tvItemName.setText(tbDetailResultV6.getData().getItem().getTitle());// 获得商品的名称
        } else {
            tvItemName.setText("");// 获得商品的名称
        }

        // Only the first three consumer protection items are examined, and those whose title
        // contains any of the three filtered keywords are dropped. For example, with four items
        // where the second is filtered, items one and three are shown and item four is never
        // considered.
        List<String> serverData = new ArrayList<>();

        if (mUnit.getConsumerProtection() != null) {
            List<Unit.ConsumerProtectionBean.ItemsBeanX> services = mUnit.getConsumerProtection().getItems();
            if (services != null && services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    if (i < 3) {
                        if (!services.get(i).getTitle().contains("蚂蚁")
                                && !services.get(i).getTitle().contains("花呗")
                                && !services.get(i).getTitle().contains("分期")) {
                            serverData.add(services.get(i).getTitle());
                        }
                    }
                }
            }
            if (serverData != null && serverData.size() > 0) {
                showData(serverData);
            }
        }

        if (GOOD_TYPE == jhs || GOOD_TYPE == qianggou) {
            setJuAndQianggou();
        }
    }

    /**
     * 设置聚划算和抢购
     */
    private void setJuAndQianggou() {
        // Start and end times are epoch milliseconds held as strings. Before the start, the
        // qianggou branch disables both buttons, colours the price green and shows the start time.
        // Between start and end it makes the buttons focusable, reveals the button container if
        // hidden and starts timer3. Both comparisons at the start are strict, so the exact start
        // millisecond matches neither branch.
        if (GOOD_TYPE == qianggou) {

            String startTime = mUnit.getVertical().getQianggou().getStartTime();
            String endTime = mUnit.getVertical().getQianggou().getEndTime();

            if (startTime != null && System.currentTimeMillis() < Long.parseLong(startTime)) {
                btnBuy.setFocusable(false);
                btnCart.setFocusable(false);
                btnBuy.setEnabled(false);
                btnCart.setEnabled(false);

                tvPrice.setTextColor(Color.parseColor("#00cc33"));
                llEndTime.setVisibility(View.VISIBLE);
                // The start time is rendered in GMT+08:00 as month, day, hour and minute joined by
                // colons, then split into those four parts so they can be rejoined with the month,
                // day and start labels.
                Date date = new Date(Long.parseLong(startTime));
                SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                String hms = sdf.format(date);
                // 月:日:时:分
                String[] split = hms.split(":");
                tvEndTime.setText(split[0] + "月" + split[1] + "日"
                        + split[2] + ":" + split[3] + " " + "开抢");
            } else if (startTime != null && endTime != null && System.currentTimeMillis() > Long.parseLong(startTime) && System.currentTimeMillis() <= Long.parseLong(endTime)) {
                btnBuy.setFocusable(true);
                btnCart.setFocusable(true);
                if (rlContainBuyAndCart.getVisibility() == View.INVISIBLE) {
                    rlContainBuyAndCart.setVisibility(View.VISIBLE);
                    btnBuy.setText("马上抢");
                    btnCart.setText("加入购物车");
                }
                if (iv_null.getVisibility() == View.VISIBLE) {
                    iv_null.setVisibility(View.INVISIBLE);
                }
                if (llEndTime.getVisibility() == View.INVISIBLE) {
                    llEndTime.setVisibility(View.VISIBLE);
                }
                // The countdown length is the end time minus now, ticking once per second.
                timer3 = new EndTimer(Long.parseLong(endTime) - System.currentTimeMillis(), 1000);
                timer3.start();
            }
        } else if (GOOD_TYPE == jhs) {
            // The jhs branch shows the same start-time text but leaves the buttons as they are.
            // Inside the sale window, it enables both buttons only when status is "1" and starts
            // timer. Outside both windows, which includes after the end and the exact start
            // millisecond, a status of "1" disables the buttons, shows the sold-out image and
            // hides the countdown row.
            String startTime = mUnit.getVertical().getJhs().getStartTime();
            String endTime = mUnit.getVertical().getJhs().getEndTime();
            if (startTime != null && System.currentTimeMillis() < Long.parseLong(startTime)) {


                TvBuyLog.e(TAG, "jhs还没开售，影藏购买按钮和架构按钮，显示开售倒计时");

                tvPrice.setTextColor(Color.parseColor("#00cc33"));
                llEndTime.setVisibility(View.VISIBLE);
                Date date = new Date(Long.parseLong(startTime));
                SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                String hms = sdf.format(date);
                String[] split = hms.split(":");
                tvEndTime.setText(split[0] + "月" + split[1] + "日" + split[2]
                        + ":" + split[3] + " " + "开抢");

            } else if (startTime != null && endTime != null && System.currentTimeMillis() > Long.parseLong(startTime) && System.currentTimeMillis() <= Long.parseLong(endTime)) {

                TvBuyLog.e(TAG, "jhs开售中，显示购买按钮和加购按钮，显示结束倒计时");

                if (mUnit.getVertical().getJhs().getStatus().equals("1")) { // 开售状态
                    btnBuy.setEnabled(true);
                    btnCart.setEnabled(true);
                    btnBuy.setFocusable(true);
                    btnCart.setFocusable(true);
                    btnBuy.setText("立即购买");
                    btnCart.setText("加入购物车");
                }
                if (iv_null.getVisibility() == View.VISIBLE) {
                    iv_null.setVisibility(View.INVISIBLE);
                }
                llEndTime.setVisibility(View.VISIBLE);
                timer = new EndTimer(Long.parseLong(endTime) - System.currentTimeMillis(), 1000);
                timer.start();

            } else {
                if (mUnit.getVertical().getJhs().getStatus().equals("1")) { // 开售状态
                    btnBuy.setEnabled(false);
                    btnCart.setEnabled(false);
                    btnBuy.setFocusable(false);
                    btnCart.setFocusable(false);
                    btnBuy.setText("立即购买");
                    btnCart.setText("加入购物车");
                    iv_null.setVisibility(View.VISIBLE);
                    iv_null.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tvtao_sale_out));
                    if (llEndTime.getVisibility() == View.VISIBLE) {
                        llEndTime.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    // 原价
    public void setOriginal() {
        // Takes the first extra price text, keeps the part before any "-" and formats it. Example:
        // "59.00-99.00" gives 59.0 and "价格: ¥59". The strike span starts at offset 5 (the
        // 4-character label plus 1), just after the currency sign, so only the number is struck
        // through. No extra price clears the view.
        String originalPrice = "";
        if (mUnit != null) {
            if (mUnit.getPrice() != null) {
                if (mUnit.getPrice().getExtraPrices() != null) {
                    if (mUnit.getPrice().getExtraPrices().size() > 0) {
                        originalPrice = mUnit.getPrice().getExtraPrices().get(0).getPriceText();// 原价格
                    }
                }
            }
        }

        if (!android.text.TextUtils.isEmpty(originalPrice)) {
            double original = Double.valueOf(originalPrice.split("-")[0]);
            String originalString = "价格: " + format.format(original);
            TextUtils.addStrikeSpanFromStart(tvOriginPrice, ("价格: ").length() + 1, originalString);
        } else {
            tvOriginPrice.setText("");
        }
    }

    // 现价
    public void setNowPrice() {
        // A price range keeps its lower bound. A price with a decimal point is formatted with
        // format while its integer part has fewer than 6 digits, so "129.90-199" shows ¥129.9, and
        // "123456.5" shows the fixed text 无价之宝. A price without a point is shown as it is, without
        // a currency sign, unless it is longer than 6 characters, in which case it gets the same
        // fixed text.
        String price = "";
        if (mUnit != null && mUnit.getPrice() != null && mUnit.getPrice().getPrice() != null) {
            price = mUnit.getPrice().getPrice().getPriceText();// 现在价格
        }
        if (price != null && price.contains("-")) {
            price = price.split("-")[0];
        }
        if (android.text.TextUtils.isEmpty(price)) {
            tvPrice.setText("");
        } else {
            if (price.contains(".")) {
                String s = price.split("\\.")[0];
                if (s.length() < 6) {
                    double actualPrice = Double.valueOf(price);
                    price = format.format(actualPrice);
                    TvBuyLog.v(TAG, "after format price = " + price);
                } else {
                    price = "无价之宝";
                }
            } else {
                if (price.length() > 6) {
                    price = "无价之宝";
                }
            }
            tvPrice.setText(price);
            // preSale prices turn green here; setJuAndQianggou uses the same colour for jhs and
            // qianggou items that have not started.
            if (GOOD_TYPE == preSale) {
                tvPrice.setTextColor(Color.parseColor("#00cc33"));
            }
        }

    }

    // 销量
    public void setSoldCount(int count) {
        // Chooses the label from GOOD_TYPE and the sale window. preSale items, and timed items
        // before their start, show a wanting count; timed items inside the window show a paid
        // count; other items show monthly sales. After a jhs window only status "1" writes a
        // label, and after a qianggou window nothing is written, so the view keeps its previous
        // text. Without a unit or vertical data, only the monthly label is set and visibility is
        // not changed.
        if (mUnit != null && mUnit.getVertical() != null) {
            // Counts above 10000 are shown in units of ten thousand: 123456 becomes 12.3456,
            // "#.000" rounds it to "12.346", and dropping the last character leaves "12.34". A
            // count of exactly 10000 stays in the plain branch.
            if (count > 10000) {
                // 以万为单位，保留两位小数
                DecimalFormat decimalFormat = new DecimalFormat("#.000");
                String format = decimalFormat.format(count / 10000.0);
                format = format.substring(0, format.length() - 1);
                if (GOOD_TYPE == preSale) {
                    tvItemSoldNum.setText("想买: " + format + "万人");

                } else if (GOOD_TYPE == jhs) {
                    String start = mUnit.getVertical().getJhs().getStartTime();
                    String end = mUnit.getVertical().getJhs().getEndTime();
                    if (start != null && System.currentTimeMillis() < Long.parseLong(start)) {
                        tvItemSoldNum.setText("想买: " + format + "万人");
                    } else if (start != null && end != null && System.currentTimeMillis() > Long.parseLong(start) && System.currentTimeMillis() <= Long.parseLong(end)) {
                        tvItemSoldNum.setText("付款: " + format + "万人");
                    } else {
                        if (mUnit.getVertical().getJhs().getStatus().equals("1")) { // 开售状态
                            tvItemSoldNum.setText("月销: " + format + "万件");
                        }
                    }
                } else if (GOOD_TYPE == qianggou) {
                    String start = mUnit.getVertical().getQianggou().getStartTime();
                    String end = mUnit.getVertical().getQianggou().getEndTime();
                    if (start != null && System.currentTimeMillis() < Long.parseLong(start)) {
                        tvItemSoldNum.setText("想买: " + format + "万人");
                    } else if (start != null && end != null && System.currentTimeMillis() > Long.parseLong(start) && System.currentTimeMillis() <= Long.parseLong(end)) {
                        tvItemSoldNum.setText("付款: " + format + "万人");
                    }
                } else {
                    tvItemSoldNum.setText("月销: " + format + "万件");
                }
            } else {
                if (GOOD_TYPE == preSale) {
                    tvItemSoldNum.setText("想买: " + count + "人");
                } else if (GOOD_TYPE == jhs) {
                    String start = null;
                    String end = null;
                    if (mUnit.getVertical().getJhs() != null)
                        start = mUnit.getVertical().getJhs().getStartTime();
                    if (mUnit.getVertical().getJhs() != null)
                        end = mUnit.getVertical().getJhs().getEndTime();
                    if (start != null && System.currentTimeMillis() < Long.parseLong(start)) {
                        tvItemSoldNum.setText("想买: " + count + "人");
                    } else if (start != null && end != null && System.currentTimeMillis() > Long.parseLong(start) && System.currentTimeMillis() <= Long.parseLong(end)) {
                        tvItemSoldNum.setText("付款: " + count + "人");
                    } else {
                        if (mUnit.getVertical().getJhs().getStatus().equals("1")) {// 开售状态
                            tvItemSoldNum.setText("月销: " + count + "件");
                        }
                    }
                } else if (GOOD_TYPE == qianggou) {
                    String start = mUnit.getVertical().getQianggou().getStartTime();
                    String end = mUnit.getVertical().getQianggou().getEndTime();
                    if (start != null && System.currentTimeMillis() < Long.parseLong(start)) {
                        tvItemSoldNum.setText("想买: " + count + "人");
                    } else if (start != null && end != null && System.currentTimeMillis() > Long.parseLong(start) && System.currentTimeMillis() <= Long.parseLong(end)) {
                        tvItemSoldNum.setText("付款: " + count + "人");
                    }
                } else {
                    tvItemSoldNum.setText("月销: " + count + "件");
                }
            }
            tvItemSoldNum.setVisibility(View.VISIBLE);
        } else {
            tvItemSoldNum.setText("月销: " + count + "件");
        }
    }

    /**
     * 商品图片的设置
     */
    private void setImage() {

        // Uses the item's first image URL and asks the loader for its "_320x320" variant. The
        // listener shows the default drawable while loading or on cancel, and on failure displays
        // the "_560x560" variant of the same base URL. No URL or no context leaves the image view
        // as it is.
        String url = null;
        if (tbDetailResultV6.getData() != null && tbDetailResultV6.getData().getItem() != null && tbDetailResultV6.getData().getItem().getImages() != null && tbDetailResultV6.getData().getItem().getImages().size() > 0) {
            url = tbDetailResultV6.getData().getItem().getImages().get(0);
        }
        if (url != null && !android.text.TextUtils.isEmpty(url) && mContext != null) {
            final String image = url;
            url = url + "_320x320.jpg_.webp";
            ImageLoaderManager.getImageLoaderManager(mContext)
                    .loadImage(url, imgItem, new ImageLoadingListener() {
                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            if (imgItem != null) {
                                imgItem.setImageResource(R.drawable.tvtao_good_moren_iv);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1,
                                                      Bitmap bitmap) {
                            if (bitmap != null && imgItem != null) {
                                imgItem.setImageBitmap(bitmap);
                                imgItem.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                                    FailReason arg2) {
                            TvBuyLog.i("loadImageError", "reason:" + arg2);
                            if (imgItem != null) {
                                // 小图失败时改用大图
                                ImageLoaderManager.getImageLoaderManager(mContext).displayImage(image + "_560x560.jpg_.webp", imgItem);
                            }
                        }

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            if (imgItem != null) {
                                imgItem.setImageResource(R.drawable.tvtao_good_moren_iv);
                            }
                        }

                    });
        }

    }

    /**
     * Countdown used for the jhs and qianggou sale windows: each tick writes the remaining time
     * into tvEndTime, and finishing hides the end-time row.
     */
    public class EndTimer extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时长
         * @param countDownInterval 倒计时每一格单位时间
         */
        public EndTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining milliseconds are formatted as a time of day in GMT+0, which turns the
            // duration into hours, minutes and seconds; for example, 3725000 ms gives 01:02:05,
            // shown with the hour, minute and second labels.
            Date date = new Date(millisUntilFinished);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            String hms = sdf.format(date);
            // 时:分:秒
            String[] split = hms.split(":");
            tvEndTime.setText("还剩: " + split[0] + "小时" + split[1] + "分" + split[2] + "秒");

        }

        @Override
        public void onFinish() {
            cancel();
            llEndTime.setVisibility(View.INVISIBLE);
            rootView.postInvalidate();
        }
    }

    /**
     * Countdown whose finish hides the sold-out image, resets both button texts and re-enables the
     * buy button; its tick only sets the time zone of dateFormat.
     */
    public class MyCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    倒计时总时长
         * @param countDownInterval 倒计时每一格单位时间
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        }

        @Override
        public void onFinish() {
            cancel();
            iv_null.setVisibility(View.INVISIBLE);

            buyText = "立即购买";
            cartText = "加入购物车";
            btnBuy.setText(buyText);
            btnCart.setText(cartText);
            btnBuy.setEnabled(true);
            btnCart.setText(cartText);
            rootView.postInvalidate();
        }
    }


    /**
     * Fills the panel from the parsed bean in the same order as setGoodInfo. A sold count that is
     * null, empty or not an integer becomes 0. setSoldCount still reads mUnit, which stays null on
     * the feizhu path, so the plain monthly label is the one that appears.
     */
    private void onHandlerFeizhuRequest(FeiZhuBean bean) {
        setFeizhuNowPrice(bean);
        setFeizhuOriginal(bean);
        setImage();
        int count = 0;
        try {
            count = Integer.parseInt(bean.getSoldCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setSoldCount(count);
        if (tbDetailResultV6.getData().getItem().getTitle() != null) {
            tvItemName.setText(tbDetailResultV6.getData().getItem().getTitle());// 获得商品的名称
        } else {
            tvItemName.setText("");// 获得商品的名称
        }
        setFeizhuService(bean);

    }

    /**
     * Drops services whose text contains any of the three filtered keywords and passes the rest to
     * showData, possibly as an empty list, in which case showData hides the service row.
     */
    private void setFeizhuService(FeiZhuBean bean) {
        List<String> prodetailFlag = new ArrayList<>();
        if (bean != null) {
            if (bean.getService() != null) {
                if (bean.getService().size() > 0) {
                    List<String> services = bean.getService();
                    for (int i = 0; i < services.size(); i++) {
                        if (services.get(i).contains("蚂蚁")
                                || services.get(i).contains("花呗")
                                || services.get(i).contains("分期")) {
                            continue;// 过滤蚂蚁、花呗、分期
                        } else {
                            prodetailFlag.add(services.get(i));
                        }
                    }
                    if (prodetailFlag != null) {
                        showData(prodetailFlag);
                    }
                }
            }
        }
    }

    /**
     * The lower bound is parsed as an integer and divided by 100 with integer division, so
     * "12950-15000" gives 129 and "价格: ¥129". The strike starts after the 5-character prefix. A
     * null old price leaves the view untouched, and an empty one hides it.
     */
    private void setFeizhuOriginal(FeiZhuBean bean) {
        if (bean.getOldPrice() != null) {
            String old = bean.getOldPrice();
            if (!old.equals("")) {
                old = "" + Integer.parseInt(old.split("-")[0].toString()) / 100;
                String originalString = "价格: ¥" + old;
                TextUtils.addStrikeSpanFromStart(tvOriginPrice, ("价格: ¥").length(), originalString);
            } else {
                tvOriginPrice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same conversion as setFeizhuOriginal, so "9999" shows ¥99. A null or empty price
     * clears the view, and a value that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void setFeizhuNowPrice(FeiZhuBean bean) {
        if (bean.getNewPrice() != null && !bean.getNewPrice().equals("")) {
            String nowprice = "" + Integer.parseInt(bean.getNewPrice().split("-")[0].toString()) / 100;
            nowprice = "¥" + nowprice;
            if (nowprice.length() >= 19) {
                nowprice = "无价之宝";
            }
            tvPrice.setText(nowprice);
        } else {
            tvPrice.setText("");
        }
    }

}
//CHECKSTYLE:ON
