/*
 * One-call setup for the libraries this module uses. It selects the online trade environment,
 * applies the debug flag to the log classes, and initializes the default ImageLoader. It then
 * starts the trade SDK asynchronously, whose outcome only reaches the logging callback. Next it
 * turns on UT debug mode when debugging and gathers system info through DeviceJudge. Last, it
 * registers the uploader dependency that getUploaderManager's UploaderCreator works against.
 */
package com.yunos.tvbuyview.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.trade.common.AlibcTradeCommon;
import com.alibaba.baichuan.trade.common.Environment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalriria.tvgame.utils.TvGameLog;
import com.uploader.export.IUploaderManager;
import com.uploader.export.UploaderCreator;
import com.uploader.export.UploaderGlobal;
import com.uploader.portal.UploaderDependencyImpl;
import com.uploader.portal.UploaderEnvironmentImpl2;
import com.uploader.portal.UploaderLogImpl;
import com.uploader.portal.UploaderStatisticsImpl;
import com.ut.mini.UTAnalytics;

import mtopsdk.common.util.TBSdkLog;

public class TvBuyInit {
	private static String TAG = "TvBuyInit";
	/**
	 * Holds the uploader environment created by initUploader. Each call to initUploader replaces
	 * it.
	 */
	private static UploaderEnvironmentImpl2 environment = null;
	
	public static void init(Context context, String appkey, boolean isDebug) { 
		AlibcTradeCommon.setEnvironment(Environment.ONLINE);
		TBSdkLog.a(isDebug);
		TBSdkLog.b(false);
		TBSdkLog.a(isDebug);
		TvBuyLog.setTAG(isDebug);
		TvGameLog.setTAG(isDebug);
		
		// Uses the library's default configuration built from the given context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		
		//初始化sdk
		AlibcTradeSDK.asyncInit(context, new AlibcTradeInitCallback() {
			
			@Override
			public void onSuccess() {
				Log.v(TAG, "初始化成功");
			}
			
			@Override
			public void onFailure(int code, String msg) {
				Log.e(TAG, "初始化失败 错误码 = " + code + " / 错误消息=" + msg);
			}
		});
		
		if (isDebug) {
            UTAnalytics.getInstance().turnOnDebug();
        }
		
		DeviceJudge.initSystemInfo(context);

		// Runs synchronously right after asyncInit returns, so it does not wait for the trade SDK
		// callback.
		initUploader(context, appkey);
	}
	
	/**
	 * 初始化uploader
	 * @param mContext
	 * @param appkey
	 */
	public static void initUploader(Context mContext,
            String appkey) {
		UploaderGlobal.setContext(mContext);
		// 0 号元素存放appkey
		UploaderGlobal.putElement(0, appkey);
		
		// Built from the same context that was just handed to UploaderGlobal.
		environment = new UploaderEnvironmentImpl2(mContext);
		
		
		UploaderLogImpl log = new UploaderLogImpl();
		// TLog output is turned off for the uploader's logger.
		log.setEnableTLog(false);
		UploaderStatisticsImpl statistics = new UploaderStatisticsImpl();
		UploaderDependencyImpl dependency = new UploaderDependencyImpl(mContext, environment, log, statistics);
		
		// Registers one dependency bundling context, environment, log and statistics. A later
		// initUploader call replaces it.
		UploaderGlobal.putDependency(dependency);
		
	}
    
    public static IUploaderManager getUploaderManager(){
    	return UploaderCreator.get();
    }
	
}
