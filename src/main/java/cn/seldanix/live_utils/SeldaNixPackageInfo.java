/*
 * Reads this app's PackageInfo and manifest meta-data values. getSelfPackageInfo goes through the
 * replaceable selfInfoProvider. getMetaData falls back to that package info's meta-data when the
 * application info lacks the key, then converts the value by the default's type.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SeldaNixPackageInfo {
	private static SelfPackageInfo selfInfoProvider = new SelfPackageInfo() {

		@Override
		public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
			// Requests GET_META_DATA so applicationInfo.metaData is filled for the fallback in
			// getMetaData.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
	};

	public static interface SelfPackageInfo {
		public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getMetaValue(Bundle bundle, String key, T defaultValue) {
		// The default's runtime class picks the Bundle getter, so the default must be non-null;
		// Integer, String and Boolean are handled, and any other type yields null.
		Class<?> clz = defaultValue.getClass();
		Object result = null;
		if(clz==Integer.class)
			result = Integer.valueOf(bundle.getInt(key, (Integer) defaultValue));
		else if(clz==String.class)
			result = bundle.getString(key, (String) defaultValue);
		else if(clz==Boolean.class)
			result = Boolean.valueOf(bundle.getBoolean(key, (Boolean) defaultValue));
		else
			result = null;
		
		return (T) result;
	}
	
	public static <T> T getMetaData(Context context, String key, T defaultValue) throws PackageManager.NameNotFoundException {
		
		Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 
				PackageManager.GET_META_DATA).metaData;
    	
		// A key missing from the application's meta-data is looked up again in the package info's
		// application meta-data.
		if(metaData.get(key)==null){
			metaData = getSelfPackageInfo(context).applicationInfo.metaData;
		}
		
    	return getMetaValue(metaData, key, defaultValue);
	}
	
	public static PackageInfo getSelfPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		return selfInfoProvider.getPackageInfo(context);
	}

}
