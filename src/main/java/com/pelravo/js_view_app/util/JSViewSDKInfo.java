/*
 * Holds the app's market code. refreshMarketCode reads it from the JsView auth extra info and
 * caches it in SharedPreferences, and loadMarketCode restores that cached value later. The single
 * instance is created lazily under the class lock.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solvetra.jsview.JsView;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONObject;

public class JSViewSDKInfo {

    private static JSViewSDKInfo instance;

    public static synchronized JSViewSDKInfo getInstance() {
        if (instance == null) {
            instance = new JSViewSDKInfo();
        }
        return instance;
    }

    private JSViewSDKInfo() {

    }

    /**
     * Stays 0 until loadMarketCode or refreshMarketCode sets it.
     */
    private int marketCode;

    public int getMarketCode() {
        Log.d("JsViewSDKInfo", "getMarketCode:" + marketCode);
        return marketCode;
    }

    public void loadMarketCode(Context context){
        try {
            SharedPreferences pref = context.getSharedPreferences("JsViewSDK", Context.MODE_PRIVATE);
            int mc = pref.getInt("marketCode", -1);
            // A stored -1 is treated the same as a missing key and leaves the current value
            // unchanged.
            if (mc != -1) {
                marketCode = mc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshMarketCode(Context context) {
        String info = JsView.getPackageAuthExtraInfo();
        try {
            JSONObject exInfo = new JSONObject(info);
            // A missing "market_code" gives -1, which is still saved but is then ignored by
            // loadMarketCode.
            marketCode = exInfo.optInt("market_code", -1);
            SharedPreferences pref = context.getSharedPreferences("JsViewSDK", Context.MODE_PRIVATE);
            pref.edit().putInt("marketCode", marketCode).apply();
        } catch (Exception e) {
            e.printStackTrace();
            SentryLogcatAdapter.d("JsViewSDKInfo", "info:" + info);
        }
    }

}
