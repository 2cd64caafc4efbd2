package com.zalriria.tvgame.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestLottery extends NetworkRequest {
    public RequestLottery(String type, String uuid, String asac) {
        this.apiName = "mtop.taobao.tvtao.lottery.draw";
        this.apiVersion = "1.0";

        // Drawing requires a logged-in user, unlike the detail and favorite requests.
        needLogin = true;
        isPost = true;
        needAuth = true;

        paramMap = new HashMap<>();
        paramMap.put("type", type);
        paramMap.put("uuid", uuid);
        paramMap.put("asac", asac);

        requestType = this.hashCode();
    }
}
