/*
 * Static helpers that read and write one private SharedPreferences file, holding string entries
 * under caller-chosen keys plus a long timestamp under a fixed key. Each call reopens the file
 * from the given Context and keeps it in the static sp field. Writes use commit, so they block
 * until the data is written. A missing string reads as "nothing" and a missing timestamp as -1.
 */
package com.yunos.tvbuyview.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreUtil {
	private static final String	USER_INFO	= "zalriria_user_info";
	public static final String KEY_USEID = "userid";
	public static final String KEY_USERNAME = "username";
	public static final String RECORDS_KEY_DEFAULT	= "nothing";
	private static SharedPreferences	sp;
	private static final String RECORDS_TAOKE_TIME	= "taoketime";
	private static final long RECORDS_TAOKE_TIME_DEFAULT	= -1;
	
	public static void saveString(Context context, String key, String value) {
        sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }
	
	public static long getTaoKeLogin(Context context) {
		sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		// The -1 default makes a check such as now >= stored pass when no timestamp was ever
		// saved, which is what TaoKeAnalysisUtil.taoKeLoginAnalysis relies on.
		return sp.getLong(RECORDS_TAOKE_TIME, RECORDS_TAOKE_TIME_DEFAULT);
	}
	
	public static void saveTvBuyTaoKe(Context context, long time) {
		sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
		sp.edit().putLong(RECORDS_TAOKE_TIME, time).commit();
	}

    public static String getString(Context context, String key) {
        sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        return sp.getString(key, RECORDS_KEY_DEFAULT);
    }
    
    /**
     * 清除存储的文件
     */
    public static void clearInfo(Context context) {
    	sp = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
    	// Removes every key in the file, including the stored user name and the timestamp.
    	sp.edit().clear().commit();
    }
}
