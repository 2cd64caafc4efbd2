/*
 * Builds a POST request for the speech.pailitao.search API, version 1.0, passing searchimg,
 * appKey, n and m unchanged.
 */
package com.yunos.tvbuyview.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;

public class RequestTvTaoSearch extends NetworkRequest {

	public RequestTvTaoSearch(String m, String searchimg, String appKey,
			String n) {
		this.apiName = "mtop.taobao.tvtao.speech.pailitao.search";
		this.apiVersion = "1.0";
		this.needLogin = false;// 用户是否登陆后才能请求
		this.needAuth = true;
		this.needWua = false;
		this.isPost = true;

		this.paramMap = new HashMap<String, Object>();
		paramMap.put("searchimg", searchimg);
		paramMap.put("appKey", appKey);
		paramMap.put("n", n);
		paramMap.put("m", m);
		// A request parameter fixed at the Integer 2, separate from apiVersion.
		paramMap.put("version", 2);
	}
}
