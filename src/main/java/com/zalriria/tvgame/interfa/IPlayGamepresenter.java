/*
 * Presenter actions for the game screen: coupon list, lottery draw, logout and login check.
 */
package com.zalriria.tvgame.interfa;

public interface IPlayGamepresenter {

    void getCouponList(String eruid);

    void getLotteryDraw(final String eruid, final String token, final String session);

    void loginOut();

    void showWhetherLogin();

}
