/*
 * Reads this app's version name, version code and the integer "MarketCode" manifest meta-data
 * through SeldaNixPackageInfo, and turns each failed lookup into a fixed fallback value instead of
 * an exception.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.content.pm.PackageManager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.locks.ReentrantLock;

/**
 * APP当前版本信息和市场信息
 * 
 */
public class CurrentAppVersion {
	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Returns 0 when the package cannot be found, and also when the key is absent, because 0 is
	 * passed as the default.
	 */
	public static int getMarketCode(Context context) {
		int marketCode = 0;
		try {
			marketCode = SeldaNixPackageInfo.getMetaData(context, "MarketCode", 0);
		} catch (PackageManager.NameNotFoundException e) {
			SentryLogcatAdapter.d("CurrentAppVersion", "getMarketCode(): NameNotFoundException");
			e.printStackTrace();
		} 
		
		return marketCode;
	}

	/**
	 * 获取本应用的版本名
	 */
	public static String getVersionName(Context context) {
		// Stays null if the package lookup fails, so callers must handle a null name.
		String versionName = null;
		try {
			versionName = SeldaNixPackageInfo.getSelfPackageInfo(context).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SentryLogcatAdapter.d("CurrentAppVersion", "getRealVerName(): NameNotFoundException");
		}

		return versionName;
	}
	
	public static int getVersionCode(Context context){
		// Any exception, not only a missing package, yields -1.
		int versionCode = -1;
		try{
			versionCode = SeldaNixPackageInfo.getSelfPackageInfo(context).versionCode;
		}catch(Exception e){
			SentryLogcatAdapter.d("CurrentAppVersion", " " + e.getMessage());
		}
		return versionCode;
	}

}
