/*
 * Sends tracking requests through AlibcMtop for detail views, logins and a push event; responses
 * are only logged. Login reports are throttled by a timestamp kept in SharePreUtil.
 * taoKeFirstLoginAnalysis sends unconditionally and stores now plus seven days. taoKeLoginAnalysis
 * sends only once the current time has reached that stored value. Because taoKeLoginAnalysis does
 * not rewrite the stamp, once the stamp is reached it sends on every call until
 * taoKeFirstLoginAnalysis runs again.
 */
package com.yunos.tvbuyview.util;

import android.content.Context;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.service.impl.CredentialManager;
import com.ali.auth.third.login.LoginService;
import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.yunos.tvbuyview.request.RequestTaoKeDetailAnalysis;
import com.yunos.tvbuyview.request.RequestTaoKeJHSAnalysis;
import com.yunos.tvbuyview.request.RequestTaoKeLoginAnalysis;

/**
 * @类描述 淘客埋点工具类
 */
public class TaoKeAnalysisUtil {
	private static final String	TAG	= "TaoKeAnalysisUtil";
	
	/**
	 * 登陆后详情的埋点
	 * 
	 * @param context
	 *            上下文
	 * @param tid
	 *            淘客ID
	 */
	public static void taoKeDetailAnalysis(Context context, String tid) {
		TvBuyLog.d(TAG, "detail tid ：" + tid);
		// With no valid session in CredentialManager, nothing is sent or logged beyond the line
		// above.
		if (CredentialManager.INSTANCE.isSessionValid()) {
			AlibcMtop alibcMtop = AlibcMtop.getInstance();
			// The value passed as the user id is read from the entry under KEY_USERNAME, and is
			// "nothing" if that entry was never saved.
			String userId = SharePreUtil.getString(context, SharePreUtil.KEY_USERNAME);
			RequestTaoKeDetailAnalysis taoKeDetailAnalysis = new RequestTaoKeDetailAnalysis(DeviceUtil.getStbID(),
					userId,
					tid, null, null);
			NetworkClient.NetworkRequestListener listener = new NetworkClient.NetworkRequestListener() {
				
				@Override
				public void onSuccess(int requestType, NetworkResponse response) {
					TvBuyLog.d(TAG, "onSuccess:" + response.jsonData);
				}
				
				@Override
				public void onError(int requestType, NetworkResponse response) {
					TvBuyLog.d(TAG, "onError:" + response.jsonData);
				}
			};
			alibcMtop.sendRequest(listener, taoKeDetailAnalysis);
		}
	}
	
	/**
	 * 淘客登陆了的埋点
	 * 
	 * @param context
	 *            上下文
	 * @param userId
	 *            用户ID
	 * @param utdid 
	 * 			  utdid
	 */
	public static void taoKeLoginAnalysis(Context context, String userId, String utdid) {
		TvBuyLog.d(TAG, "login tid ：" + utdid);
		// This method checks the session through LoginService, not through CredentialManager as
		// the detail method does.
		if (MemberSDK.getService(LoginService.class).checkSessionValid()) {
			long taoketime = SharePreUtil.getTaoKeLogin(context);
			long nowtime = System.currentTimeMillis();
			// For example, a stored value of 1000 with a current time of 900 skips the send. The
			// default of -1, when nothing was stored, lets it through.
			if (nowtime >= taoketime) {
				AlibcMtop alibcMtop = AlibcMtop.getInstance();
				RequestTaoKeLoginAnalysis taoKeLoginAnalysis = new RequestTaoKeLoginAnalysis(userId, utdid);
				NetworkClient.NetworkRequestListener listener = new NetworkClient.NetworkRequestListener() {
					public void onSuccess(int requestType, NetworkResponse response) {
						TvBuyLog.d(TAG, "onSuccess : " + response.jsonData);
					}
					
					public void onError(int requestType, NetworkResponse response) {
						TvBuyLog.d(TAG, "onError : " + response.jsonData);
					}
				};
				alibcMtop.sendRequest(listener, taoKeLoginAnalysis);
			}
		}
	}
	
	/**
	 * 第一次登陆的时候所发送的埋点
	 * 
	 * @param context
	 *            上下文
	 * @param userId
	 *            用户ID
	 * @param utdid
	 *            utdid
	 */
	public static void taoKeFirstLoginAnalysis(Context context, String userId, String utdid) {
		TvBuyLog.d(TAG, "login tid ：" + utdid);
		// 1000*60*60*24*7 = 604,800,000 ms, or seven days. The cast on the first factor makes the
		// whole product long arithmetic.
		long nexttime = System.currentTimeMillis() + (long) 1000 * 60 * 60 * 24 * 7;
		// The next allowed time is saved before the request goes out, so the seven-day window
		// starts even if the request fails.
		SharePreUtil.saveTvBuyTaoKe(context, nexttime);
		AlibcMtop alibcMtop = AlibcMtop.getInstance();
		RequestTaoKeLoginAnalysis taoKeLoginAnalysis = new RequestTaoKeLoginAnalysis(userId, utdid);
		NetworkClient.NetworkRequestListener listener = new NetworkClient.NetworkRequestListener() {
			public void onSuccess(int requestType, NetworkResponse response) {
				TvBuyLog.d(TAG, "onSuccess : " + response.jsonData);
			}
			
			public void onError(int requestType, NetworkResponse response) {
				TvBuyLog.d(TAG, "onError : " + response.jsonData);
			}
		};
		alibcMtop.sendRequest(listener, taoKeLoginAnalysis);
	}
	
	/**
	 * 淘客推送埋点
	 * 
	 * @param context
	 *            上下文
	 */
	public static void taoKeJHSAnalysis(Context context) {
		// A null context returns before any logging or session check.
		if (context == null)
			return;
		if (MemberSDK.getService(LoginService.class).checkSessionValid()) {
			// The utdid sent here comes from DeviceUtil.initMacAddress. Note that this request
			// takes (utdid, userId), the reverse order of the login request's (userId, utdid).
			String utdid = DeviceUtil.initMacAddress(context);
			String userId = SharePreUtil.getString(context, SharePreUtil.KEY_USERNAME);
			AlibcMtop alibcMtop = AlibcMtop.getInstance();
			RequestTaoKeJHSAnalysis taoKeJHSAnalysis = new RequestTaoKeJHSAnalysis(utdid, userId);
			NetworkClient.NetworkRequestListener networkRequestListener = new NetworkClient.NetworkRequestListener() {
				@Override
				public void onSuccess(int requestType, NetworkResponse response) {
					TvBuyLog.d(TAG, "onSuccess : " + response.jsonData);
				}
				
				@Override
				public void onError(int requestType, NetworkResponse response) {
					TvBuyLog.d(TAG, "onError :  " + response.jsonData);
				}
			};
			alibcMtop.sendRequest(networkRequestListener, taoKeJHSAnalysis);
		}
	}
	
}
