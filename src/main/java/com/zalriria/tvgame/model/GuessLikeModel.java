/*
 * Sends a favorite request for the eruid through AlibcMtop and forwards the outcome to the
 * callback; any network success counts as success, since the response body is never read.
 */
package com.zalriria.tvgame.model;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.zalriria.tvgame.interfa.IGuessLikeModel;
import com.zalriria.tvgame.listener.OnGuessLikeAddFavorite;
import com.zalriria.tvgame.request.RequestManageFav;

/*
 **@PackageName: com.zalriria.tvgame.model
 **@Description: $执行收藏
 */

public class GuessLikeModel implements IGuessLikeModel {

    @Override
    public void addToFavorite(String eruid, final OnGuessLikeAddFavorite onGuessLikeAddFavorite) {
        RequestManageFav requestManageFav = new RequestManageFav(eruid);
        AlibcMtop.getInstance().sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestType, NetworkResponse response) {
                if (onGuessLikeAddFavorite != null) {
                    onGuessLikeAddFavorite.onSuccess();
                }
            }

            @Override
            public void onError(int requestType, NetworkResponse response) {
                if (onGuessLikeAddFavorite != null) {
                    // A null callback is allowed on both paths; errors arrive as code and message
                    // joined by a comma, so code 4 with message timeout gives "4,timeout".
                    onGuessLikeAddFavorite.onError(response.errorCode + "," + response.errorMsg);
                }
            }
        }, requestManageFav);
    }
}
