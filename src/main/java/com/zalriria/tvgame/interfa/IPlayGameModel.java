/*
 * Model contract for the game's requests: the coupon list by eruid, and a lottery draw with eruid,
 * token and session, each answered through a listener.
 */
package com.zalriria.tvgame.interfa;

import com.zalriria.tvgame.listener.OnPlayGameCouponListener;
import com.zalriria.tvgame.listener.OnPlayGameLotteryListener;

public interface IPlayGameModel {

    void doCouponList(String eruid, OnPlayGameCouponListener onPlayGameCouponListener) ;

    void lotteryDraw(String eruid, String token, String session, OnPlayGameLotteryListener onPlayGameLotteryListener) ;
}
