/*
 * Model contract: add the item with the given eruid to favorites, reporting the result to a
 * callback.
 */
package com.zalriria.tvgame.interfa;

import com.zalriria.tvgame.listener.OnGuessLikeAddFavorite;

/*
 **@PackageName: com.zalriria.tvgame.interfa
 **@Description: $model层接口
 */

public interface IGuessLikeModel {

    void addToFavorite(final String eruid, final OnGuessLikeAddFavorite onGuessLikeAddFavorite);
}
