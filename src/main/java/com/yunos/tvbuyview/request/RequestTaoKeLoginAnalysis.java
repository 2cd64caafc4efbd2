/*
 * Builds a POST request for the taokeservice.login API, version 1.0. Unlike
 * RequestTaoKeJHSAnalysis, this constructor takes name before login, so callers must pass them in
 * that order. Each value is sent only when non-empty.
 */
package com.yunos.tvbuyview.request;

import android.text.TextUtils;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestTaoKeLoginAnalysis extends NetworkRequest {

    public RequestTaoKeLoginAnalysis(String name, String login) {
        super();
        this.apiName = "mtop.taobao.tvtao.taokeservice.login";
        this.apiVersion = "1.0";
        this.needLogin = false;// 用户是否登陆后才能请求
        this.isPost = true;// 是否使用post提交方式
        this.needWua = false;// 是否需要wua校验
        this.needAuth = true;

        this.paramMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(name)) {
            paramMap.put("name", name);
        }

        if (!TextUtils.isEmpty(login)) {
            paramMap.put("login", login);
        }
        // Identity hash of this instance, as in the other request classes.
        requestType = this.hashCode();
    }
}
