package com.zalriria.tvgame.listener;

import com.zalriria.tvgame.entity.ZTCItem;

/*
 **@PackageName: com.zalriria.tvgame.listener
 **@Description: $请求抽奖回调
 */

public interface OnPlayGameLotteryListener {

    void showGuessView(String type,ZTCItem ztcItem, String malingAmount);

    /**
     * Called when the request fails or its success response has no JSON data. A result whose type
     * is not ztcItem still goes to showGuessView.
     */
    void notWin();
}
