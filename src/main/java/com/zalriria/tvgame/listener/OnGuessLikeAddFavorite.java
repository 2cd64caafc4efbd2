package com.zalriria.tvgame.listener;

/*
 **@PackageName: com.zalriria.tvgame.listener
 **@Description: $收藏监听
 */

public interface OnGuessLikeAddFavorite {

    void onSuccess();

    /**
     * GuessLikeModel formats msg as errorCode, a comma, then errorMsg.
     */
    void onError(String msg);
}
