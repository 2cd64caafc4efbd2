/*
 * Page and event tracking for UT analytics, built on mutable static state. Type, ProgramName and
 * Model describe the current page and are put into the map of every control and custom hit.
 * utUpdatePage sets that state and registers a composed page name with the tracker. Control and
 * custom hits read the tracker's current page name and fall back to "bkbmSDK" when it is empty. An
 * optional listener is called for each page update and hit, before the three state keys are added
 * to the map.
 */
package com.yunos.tvbuyview.util;

import android.content.Context;

import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTPageHitHelper;

import java.util.Map;

/**
 * @类描述 ut分析的工具类
 */
public class UTAnalyUtils {
	
	public static final String PageNameTAG = "bkbmSDK";
	public static final String ZalriRia = "zalriria";
	//直播
	public static final String ZalriRiaLive = "zalririaLive";
	//拍立淘
	public static final String PaiLiTao = "tvsearch";
	//customer
	public static final String Customer = "customer";
	
	public static String ProgramName = "";
	public static String CurrentEpisode = "";

	/**
	 * Defaults to "zalriria" until utUpdatePage sets a type.
	 */
	public static String Type = ZalriRia;
	
	/**
	 * Stays "model" until setModel is called, and is part of every page name built by
	 * utUpdatePage.
	 */
	public static String Model="model";
	
	public static  void setModel(String model){
		Model=model;
	}
	
    /**
     * Only one listener is kept. The setter replaces it, and null stops notifications.
     */
    public static OnUTNotifyListener mOnUTNotifyListener;
	
	public static void setOnUTNotifyListener(OnUTNotifyListener notifyListener){
        mOnUTNotifyListener = notifyListener;
    }
	
	/**
	 * 更新页面
	 * @param context 当前页面
	 * @param type 当前的类型
	 * @param programName 当前节目的名字
	 * @param currentEpisode 获取的当前节目的最新一集
	 */
	public static void utUpdatePage(Context context,String type,String programName,String currentEpisode){
        // Type and ProgramName are overwritten even with null or empty values. CurrentEpisode
        // changes only when a non-empty episode is given, so an empty one keeps the previous
        // episode.
        Type = type;
        ProgramName = programName;
		
        // E.g. type "zalririaLive", model "model", program "News", episode "12" gives
        // "bkbmSDK_zalririaLive_model_News_12". A null type appears as "null".
        String pageName=PageNameTAG+"_"+Type+"_"+Model;
		if (!android.text.TextUtils.isEmpty(programName)) {
			pageName+="_"+programName;
			ProgramName = programName;
		}
		if (!android.text.TextUtils.isEmpty(currentEpisode)) {
			CurrentEpisode = currentEpisode;
			pageName+="_"+currentEpisode;
		}
		
		 if(mOnUTNotifyListener !=null){
	        	mOnUTNotifyListener.utNotifyResult(pageName, null, null);
	        }
		 
		// With a null context, the static state and the listener are still updated, but the
		// tracker's page name is not.
		if (context != null) {
			UTAnalytics.getInstance().getDefaultTracker().updatePageName(context, pageName);
		}
	}
	
	/**
	 * 将控件的点击事件放入UT中
	 * @param controlName 控件的名字
	 */
	public static void utbcContronl(String controlName,Map<String, String> map) {
        String pageName=UTPageHitHelper.getInstance().getCurrentPageName();
        if(android.text.TextUtils.isEmpty(pageName)){
            pageName= PageNameTAG;
        }
        // No separator is used here, unlike utCustomHit: page "bkbmSDK" plus control "list" gives
        // "bkbmSDKlist". This name goes only to the listener; the hit itself is built from
        // controlName.
        String eventName = pageName + controlName;

        if(mOnUTNotifyListener !=null){
        	mOnUTNotifyListener.utNotifyResult(pageName, eventName, map);
        }
        
		UTHitBuilders.UTControlHitBuilder builder = new UTHitBuilders.UTControlHitBuilder(controlName);
		// map must be non-null and mutable. These three keys overwrite any caller values of the
		// same name, and the listener above sees the same map object.
		map.put("type", Type);
		map.put("programName", ProgramName);
		map.put("model", Model);
		builder.setProperties(map);
		UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
	}
	
	/**
	 * 用户的登陆接口
	 * @param userId 用户的Id
	 * @param nickName 用户的昵称
	 */
	public static void userLogin(String userId,String nickName){
		UTAnalytics.getInstance().updateUserAccount(userId, nickName);
	}
	
	/**
	 * 自定义信息上传
	 * @param name 上传Map中的key
	 * @param map 上传的值
	 */
	public static void utCustomHit(String name,Map<String, String>	map){
        String pageName=UTPageHitHelper.getInstance().getCurrentPageName();
        if(android.text.TextUtils.isEmpty(pageName)){
            pageName= PageNameTAG;
        }
        // Unlike control hits, the event name joins with "_", e.g. "bkbmSDK_login"; the listener
        // receives the bare name instead.
        String eventName = pageName+"_"+name;
		
		if(mOnUTNotifyListener !=null){
			mOnUTNotifyListener.utNotifyResult(pageName, name, map);
		}
		
		map.put("type", Type);
		map.put("programName", ProgramName);
		map.put("model", Model);
        UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(eventName);
        
        builder.setEventPage(pageName);
        builder.setDurationOnEvent(2341);
        builder.setProperty("curent_time", System.currentTimeMillis() + "");
        builder.setProperty("curent_thread", Thread.currentThread().getId() + "");
        
        builder.setProperties(map);

        UTAnalytics.getInstance().getDefaultTracker().send(builder.build());

	}
	
	/**
	 * 当某个Activity消失时要调用此接口
	 */
	public static void pageDisAppear(){
		String tempPageName = UTPageHitHelper.getInstance().getCurrentPageName();
		// Uses the same "bkbmSDK" fallback as the hit methods when no page name is current.
		String pageName = android.text.TextUtils.isEmpty(tempPageName) ? PageNameTAG : tempPageName;
		UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(pageName);
	}
	
	/**
	 * For page updates from utUpdatePage, eventName and map are null.
	 */
	public interface OnUTNotifyListener{
		public void utNotifyResult(String currentPageName, String eventName, Map<String, String> map);
	}
}
