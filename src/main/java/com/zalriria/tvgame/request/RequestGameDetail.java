package com.zalriria.tvgame.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestGameDetail extends NetworkRequest {

    public RequestGameDetail(String id) {
        this.apiName = "mtop.taobao.tvtao.gameinfo.getgamedetail";
        this.apiVersion = "1.0";

        // Game details can be fetched without login.
        needLogin = false;
        isPost = true;
        needAuth = true;

         paramMap = new HashMap<>();
         paramMap.put("id", id);

        // requestType comes from this object's hash code, so separate instances usually carry
        // different values.
        requestType = this.hashCode();
    }
}
