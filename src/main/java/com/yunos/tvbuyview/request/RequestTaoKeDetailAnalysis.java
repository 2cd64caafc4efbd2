/*
 * Describes one POST call to the taokeservice.info API, version 1.0, which the NetworkRequest base
 * sends. Only non-empty values among name, login, sourceType, tid and sellerId go into paramMap,
 * so the server never receives empty or null values. sourceType is sent under the key source_type.
 */
package com.yunos.tvbuyview.request;

import android.text.TextUtils;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestTaoKeDetailAnalysis extends NetworkRequest {

    public RequestTaoKeDetailAnalysis(String login, String name, String tid, String sourceType, String sellerId) {
        apiName = "mtop.taobao.tvtao.taokeservice.info";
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
        if (!TextUtils.isEmpty(sourceType)) {
            paramMap.put("source_type", sourceType);
        }

        if (!TextUtils.isEmpty(tid)) {
            paramMap.put("tid", tid);
        }

        if (!TextUtils.isEmpty(sellerId)) {
            paramMap.put("sellerId", sellerId);
        }

        // Uses this instance's identity hash as its request type, so separate instances normally
        // get different values.
        requestType = this.hashCode();
    }
}
