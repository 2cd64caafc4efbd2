package com.zalriria.tvgame.presenter;

import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.zalriria.tvgame.entity.GameDetail;
import com.zalriria.tvgame.entity.ZTCItem;
import com.zalriria.tvgame.interfa.IPlayGameModel;
import com.zalriria.tvgame.interfa.IPlayGameView;
import com.zalriria.tvgame.interfa.IPlayGamepresenter;
import com.zalriria.tvgame.listener.OnPlayGameCouponListener;
import com.zalriria.tvgame.listener.OnPlayGameLotteryListener;
import com.zalriria.tvgame.model.PlayGameModel;

import mtopsdk.mtop.global.SDKUtils;

/**
 * Presenter for the play-game screen. It owns a PlayGameModel and passes coupon, lottery and login
 * results on to the view.
 */
public class PlayGamePresenter implements IPlayGamepresenter {

    private IPlayGameView playGameView;
    private IPlayGameModel playGameModel;

    public PlayGamePresenter(IPlayGameView playGameView) {
        this.playGameView = playGameView;
        playGameModel = new PlayGameModel();
    }

    @Override
    public void getCouponList(String id) {
        playGameModel.doCouponList(id,new OnPlayGameCouponListener() {
            @Override
            public void onSuccess(GameDetail mGameDetail) {
                playGameView.initCouponList(mGameDetail);
            }

            @Override
            public void onError() {
                // A failed coupon request falls back to the local view rather than showing an
                // error.
                playGameView.showLocalView();
            }
        });
    }

    @Override
    public void getLotteryDraw(String type, String uuid, String asac) {
        playGameModel.lotteryDraw(type, uuid, asac, new OnPlayGameLotteryListener() {
            @Override
            public void showGuessView(String type, ZTCItem mCurItem, String obtainDesc) {
                playGameView.showGuessView(type, mCurItem, obtainDesc);
            }

            @Override
            public void notWin() {
                // A losing draw is reported through the list view with the fixed tag "unlucky".
                playGameView.notWinList("unlucky");
            }
        });
    }

    @Override
    public void showWhetherLogin() {
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        // If no login instance is available, the view is left unchanged.
        if (alibcLogin != null) {
            if (alibcLogin.isLogin()) {
                Session session = alibcLogin.getSession();
                // A logged-in state with no session shows an empty nick.
                playGameView.showLogin(session == null ? "" : session.nick);
            } else {
                playGameView.loginOut();
            }
        }
    }

    @Override
    public void loginOut() {
        // The view switches to logged out only when logout succeeds. A failure is ignored.
        AlibcLogin.getInstance().logout(null, new LogoutCallback() {
            @Override
            public void onSuccess() {
                playGameView.loginOut();
            }

            @Override
            public void onFailure(int i, String s) {
            }
        });
        // This runs whatever the logout outcome is.
        SDKUtils.c();

    }
}
