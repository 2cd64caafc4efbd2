/*
 * Issues the game's two AlibcMtop requests and turns their JSON answers into listener calls.
 * doCouponList parses the reply into a GameDetail. lotteryDraw parses a Lottery, and when it is a
 * ztcItem win it copies the first item into a ZTCItem with display-ready price, sales and postage
 * text. A missing JSON body or a network error ends in onError or notWin. Every listener call is
 * skipped when the listener is null, so callers may pass none.
 */
package com.zalriria.tvgame.model;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.google.gson.Gson;
import com.zalriria.tvgame.entity.GameDetail;
import com.zalriria.tvgame.entity.Lottery;
import com.zalriria.tvgame.entity.ZTCItem;
import com.zalriria.tvgame.interfa.IPlayGameModel;
import com.zalriria.tvgame.listener.OnPlayGameCouponListener;
import com.zalriria.tvgame.listener.OnPlayGameLotteryListener;
import com.zalriria.tvgame.request.RequestGameDetail;
import com.zalriria.tvgame.request.RequestLottery;
import com.zalriria.tvgame.utils.TvGameLog;

import java.text.DecimalFormat;

/*
 **@PackageName: com.zalriria.tvgame.model
 **@Description: $游戏请求类
 */

public class PlayGameModel implements IPlayGameModel {

    /**
     * Shared parser for coupon replies; lotteryDraw builds its own instance instead.
     */
    private Gson gson = new Gson();
    /**
     * Prefixes a yen sign and keeps at most two decimals with no trailing zeros: 25.80 gives
     * ¥25.8, 12 gives ¥12 and 3.456 gives ¥3.46.
     */
    private DecimalFormat format = new DecimalFormat("¥#.##");
    private static final String TAG = "PlayGameModel";

    @Override
    public void doCouponList(String eruid, final OnPlayGameCouponListener onPlayGameCouponListener) {
        AlibcMtop.getInstance().sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestType, NetworkResponse response) {
                // A success without a JSON body is still reported as a failure.
                if (response.jsonData != null) {
                    TvGameLog.e(TAG, "请求优惠券列表 : " + response.jsonData);
                    GameDetail gameDetail = gson.fromJson(response.jsonData, GameDetail.class);
                    if (onPlayGameCouponListener != null) {
                        onPlayGameCouponListener.onSuccess(gameDetail);
                    }
                } else {
                    if (onPlayGameCouponListener != null) {
                        onPlayGameCouponListener.onError();
                    }
                }
            }

            @Override
            public void onError(int requestType, NetworkResponse response) {
                // Error details are only logged; the listener's onError receives none of them.
                TvGameLog.e(TAG, "请求优惠券列表 ： " + response.errorCode + " , " + response.errorMsg);
                if (onPlayGameCouponListener != null) {
                    onPlayGameCouponListener.onError();
                }
            }
        }, new RequestGameDetail(eruid));
    }

    @Override
    public void lotteryDraw(String eruid, final String token, final String session, final OnPlayGameLotteryListener onPlayGameLotteryListener) {
        TvGameLog.e(TAG, "start requestLottery");
        AlibcMtop.getInstance().sendRequest(new NetworkClient.NetworkRequestListener() {
                                                @Override
                                                public void onSuccess(int requestType, NetworkResponse response) {
                                                    String result = response.jsonData;
                                                    // A success without JSON is reported as no win.
                                                    if (result == null) {
                                                        if (onPlayGameLotteryListener != null) {
                                                            onPlayGameLotteryListener.notWin();
                                                        }
                                                        return;
                                                    }
                                                    Lottery lottery = new Gson().fromJson(result.toString(), Lottery.class);
                                                    TvGameLog.e(TAG, "responseLottery 中奖接口返回： " + result);
                                                    // Only a ztcItem result whose item list has a
                                                    // non-null first entry gets item details, and later
                                                    // items are ignored. Every other result, including a
                                                    // ztcItem with no usable item, goes to showGuessView
                                                    // with a null item.
                                                    if (lottery.getType().equals("ztcItem") && lottery.getItems() != null && !lottery.getItems().isEmpty() && lottery.getItems().get(0) != null) {
                                                        Lottery.ItemsBean ztcData = (Lottery.ItemsBean) lottery.getItems().get(0);
                                                        // Price and discount strings pass through
                                                        // Float.valueOf and the yen format, so "25.80"
                                                        // becomes "¥25.8"; a non-numeric string throws
                                                        // NumberFormatException.
                                                        String price = format.format(Float.valueOf(ztcData.getPrice()));
                                                        String discountPrice = format.format(Float.valueOf(ztcData.getDiscount()));
                                                        // The sales count gets the unit suffix 件, so 120
                                                        // becomes "120件".
                                                        String sold = ztcData.getSold() + "件";
                                                        String title = ztcData.getTitle();
                                                        String pic = ztcData.getEurl();
                                                        String postMoney = ztcData.getPost();
                                                        // Only the exact text "0.0" is swapped for the
                                                        // free-shipping label 包邮; "0", "0.00" or "5.0" pass
                                                        // through unchanged.
                                                        postMoney = postMoney.equals("0.0") ? "包邮" : postMoney;
                                                        String url = "";
                                                        ZTCItem data = new ZTCItem();//保存由ztcItem 转化成为的data 数据
                                                        url = ztcData.getTbgoodslink();
                                                        data.setPrice(price);
                                                        data.setDiscount(discountPrice);
                                                        data.setSold(sold);
                                                        data.setTitle(title);
                                                        data.setEurl(pic);
                                                        data.setPost(postMoney);
                                                        data.setTbgoodslink(url);
                                                        if (onPlayGameLotteryListener != null) {
                                                            // The lottery amount is passed along unchanged on
                                                            // both branches.
                                                            onPlayGameLotteryListener.showGuessView(lottery.getType(), data, lottery.getAmount());
                                                        }
                                                    } else {
                                                        if (onPlayGameLotteryListener != null) {
                                                            onPlayGameLotteryListener.showGuessView(lottery.getType(), null, lottery.getAmount());
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(int requestType, NetworkResponse response) {
                                                    TvGameLog.e(TAG, "responseLottery 中奖接口返回： " + response.errorCode + " errorMsg :" + response.errorMsg);
                                                    if (onPlayGameLotteryListener != null) {
                                                        // A network error is logged and then reported as
                                                        // notWin, the same as a missing body.
                                                        onPlayGameLotteryListener.notWin();
                                                    }
                                                }
                                            }, new RequestLottery(eruid, token, session)
        );
    }
}
