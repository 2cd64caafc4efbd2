/*
 * Builds the POST request for the tvbuyvodservice.gettimeline API from a program and episode
 * description. Every argument goes into paramMap as given, nulls included, and duration is stored
 * as an Integer. actorName is the only optional entry.
 */
package com.yunos.tvbuyview.request;

import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkRequest;

import java.util.HashMap;
import java.util.List;

public class RequestTimeLine extends NetworkRequest {

	public RequestTimeLine(String appKey, String outerProgramId, String programName, String publishAge, String genre,
			String episodeCount, String outerEpisodeId,
			String episodeName, String currentEpisode,
			int duration, String ip, List<String> actorNameList) {
		this.apiName = "mtop.taobao.tvtao.tvbuyvodservice.gettimeline";
		this.apiVersion = "1.0";

		this.needLogin = false;// 用户是否登陆后才能请求
		this.isPost = true;// 是否使用post提交方式
		this.needWua = false;// 是否需要wua校验
		this.needAuth = true;

		this.paramMap = new HashMap<String, Object>();
		paramMap.put("appKey", appKey);
		paramMap.put("outerProgramId", outerProgramId);
		paramMap.put("programName", programName);
		paramMap.put("publishAge", publishAge);
		paramMap.put("genre", genre);
		paramMap.put("episodeCount", episodeCount);

		paramMap.put("outerEpisodeId", outerEpisodeId);
		paramMap.put("episodeName", episodeName);
		paramMap.put("currentEpisode", currentEpisode);

		paramMap.put("duration", duration);
		paramMap.put("ip", ip);
		// A null or empty list leaves the actorName key out entirely.
		if (actorNameList != null && actorNameList.size() != 0) {
			// 拼成 JSON 数组形式的字符串
			String actorName = "";
			// Each name is wrapped in double quotes and followed by a comma; the last comma is
			// then cut and brackets are added. Example: Li and Wang become "Li","Wang", and then
			// ["Li","Wang"].
			for (int i = 0; i < actorNameList.size(); i++) {
				String tmpName = "\"" + actorNameList.get(i) + "\"";
				actorName += tmpName + ",";
			}
			if (!actorName.equals("")) {
				actorName = "["+actorName.substring(0,actorName.length()-1)+"]";
				paramMap.put("actorName", actorName);
			}


		}
		requestType = this.hashCode();

	}



}
