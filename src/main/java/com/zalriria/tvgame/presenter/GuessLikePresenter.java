package com.zalriria.tvgame.presenter;

import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.zalriria.tvgame.interfa.IGuessLikeModel;
import com.zalriria.tvgame.interfa.IGuessLikePresenter;
import com.zalriria.tvgame.interfa.IGuessLikeView;
import com.zalriria.tvgame.listener.OnGuessLikeAddFavorite;
import com.zalriria.tvgame.model.GuessLikeModel;
import com.zalriria.tvgame.utils.TvGameLog;

import mtopsdk.mtop.global.SDKUtils;

/**
 * Presenter for the guess-you-like screen. It creates its own GuessLikeModel and forwards results
 * to the view passed in.
 */
public class GuessLikePresenter implements IGuessLikePresenter {

    private static final String TAG = "GuessLikePresenter";
    private IGuessLikeView iGuessLikeView;
    private IGuessLikeModel iGuessLikeModel;

    public GuessLikePresenter( IGuessLikeView iGuessLikeView ){
        this.iGuessLikeView = iGuessLikeView;
        iGuessLikeModel = new GuessLikeModel();
    }

    @Override
    public void addToFavorite(String item ){
        iGuessLikeModel.addToFavorite(item, new OnGuessLikeAddFavorite() {
            @Override
            public void onSuccess() {
                iGuessLikeView.addCollectSuccess();
                TvGameLog.e(TAG, "加入收藏夹成功！");
            }

            @Override
            public void onError(String errorProm) {
                // Only this exact error text counts as already collected. Any other text,
                // including null, shows the generic failure.
                if ("ALREADY_COLLECT,已经收藏".equals(errorProm)) {
                    iGuessLikeView.addAlreadyCollectFail();
                } else {
                    iGuessLikeView.addCollectFail();
                }
                TvGameLog.e(TAG, "加入收藏夹失败 ： error : " + errorProm);
            }
        });
    }

    @Override
    public void showWhetherLogin() {
        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        if (alibcLogin.isLogin()) {
            TvGameLog.e(TAG, "猜你喜欢 ，用户已登录");
            Session session = alibcLogin.getSession();
            // A logged-in state with no session still shows the login view, with an empty nick.
            iGuessLikeView.showLogin(session == null ? "" : session.nick);
        } else {
            TvGameLog.e(TAG, "猜你喜欢，用户未登录");
            iGuessLikeView.loginOut();
        }
    }

    @Override
    public void loginOut() {
        // The view switches to logged out only when logout succeeds. On failure it keeps its
        // current state.
        AlibcLogin.getInstance().logout(null, new LogoutCallback() {
            @Override
            public void onSuccess() {
                iGuessLikeView.loginOut();
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
        // This runs whatever the logout outcome is.
        SDKUtils.c();
    }

}
