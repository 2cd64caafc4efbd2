package com.zalriria.tvgame.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestManageFav extends NetworkRequest {
    public RequestManageFav(String item) {
        this.apiName = "mtop.taobao.mercury.addcollect";
        this.apiVersion = "1.0";

        needLogin = false;
        isPost = true;
        needAuth = true;

        paramMap = new HashMap<>();
        paramMap.put("itemId", item);
        // appName is always "detail". Only the item id changes between requests.
        paramMap.put("appName", "detail");
        requestType = this.hashCode();
    }
}
