/*
 * Screen callbacks for the guess-like view: login prompt, logout, content loading and three
 * favorite outcomes.
 */
package com.zalriria.tvgame.interfa;

/**
 * @Description: $view层接口
 */

public interface IGuessLikeView {

    void showLogin(String msg);

    void loginOut();

    void showZTC();

    void loadWebView();

    void addCollectSuccess();

    void addCollectFail();

    void addAlreadyCollectFail();
}
