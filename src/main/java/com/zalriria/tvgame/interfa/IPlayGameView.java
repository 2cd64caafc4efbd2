/*
 * Game screen callbacks: coupon data, local view, draw result, login prompt, logout and a no-win
 * message.
 */
package com.zalriria.tvgame.interfa;

import com.zalriria.tvgame.entity.GameDetail;
import com.zalriria.tvgame.entity.ZTCItem;

public interface IPlayGameView {

    void initCouponList(GameDetail data);

    void showLocalView();

    void showGuessView(String type,ZTCItem ztcItem,String malingAmount);

    void showLogin(String msg);

    void loginOut();

    void notWinList(String msg);

}
