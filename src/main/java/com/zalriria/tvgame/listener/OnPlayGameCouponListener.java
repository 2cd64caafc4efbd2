/*
 * Receives the parsed GameDetail of a coupon request, or an error without details.
 */
package com.zalriria.tvgame.listener;

import com.zalriria.tvgame.entity.GameDetail;

/*
 **@PackageName: com.zalriria.tvgame.listener
 **@Description: $请求获得抽奖信息回调
 */

public interface OnPlayGameCouponListener {

    void onSuccess(GameDetail data);

    void onError();
}
