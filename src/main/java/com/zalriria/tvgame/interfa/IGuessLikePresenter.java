/*
 * Presenter actions for the guess-like screen: login checks, logout and adding favorites.
 */
package com.zalriria.tvgame.interfa;

/**
 * @Description: $presenter层接口
 */

public interface IGuessLikePresenter {

    void loginOut();

    void showWhetherLogin();

    void addToFavorite(final String eruid);
}
