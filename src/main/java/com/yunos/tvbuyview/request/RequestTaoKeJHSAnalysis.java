/*
 * Describes a POST call to the taokeservice.btoc API, version 1.0, that needs no login but is
 * flagged for auth. Name and login are added only when non-empty, so either may be missing from
 * the parameters.
 */
package com.yunos.tvbuyview.request;

import android.text.TextUtils;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestTaoKeJHSAnalysis extends NetworkRequest{

    public RequestTaoKeJHSAnalysis(String login, String name)
    {
        apiName = "mtop.taobao.tvtao.taokeservice.btoc";
        apiVersion = "1.0";
        needLogin = false; // 用户是否登陆后才能请求
        isPost = true; // 是否使用post提交方式
        needWua = false; // 是否需要wua校验
        needAuth = true;
        paramMap = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(name)) {
            paramMap.put("name", name);
        }
        if (!TextUtils.isEmpty(login)) {
            paramMap.put("login", login);
        }
        requestType = this.hashCode();
    }

}
