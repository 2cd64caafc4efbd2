/*
 * Builds a request for the same gettimeline API as RequestTimeLine, but keyed by a live channel
 * instead of a program. The channel argument is sent as channelName, and all three values go in
 * unchecked, nulls included.
 */
package com.yunos.tvbuyview.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestTimeLineFromLive extends NetworkRequest {

	public RequestTimeLineFromLive(String appKey, String channel, String channelNo) {
		this.apiName = "mtop.taobao.tvtao.tvbuyvodservice.gettimeline";
		this.apiVersion = "1.0";

		this.needLogin = false;// 用户是否登陆后才能请求
		this.isPost = true;// 是否使用post提交方式
		this.needWua = false;// 是否需要wua校验
		this.needAuth = true;

		this.paramMap = new HashMap<String, Object>();
		paramMap.put("appKey", appKey);
		paramMap.put("channelName", channel);
		paramMap.put("channelNo", channelNo);
		requestType = this.hashCode();
	}

}
