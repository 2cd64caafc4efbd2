package com.cydara.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.cydara.tv.METV;

/**
 * Singleton over the "SeldanixLiveSave" preferences, which also hold the EPG version and location
 * keys.
 */
public class CacheData {

    private SharedPreferences prefs;
    private static CacheData instance;
    private int startTimes=-1;

    private CacheData() {
        prefs = METV.context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }

    public static synchronized CacheData getInstance() {
        if (instance == null) {
            instance = new CacheData();
        }
        return instance;
    }

    /**
     * Does nothing until saveStartTimes has run once, since startTimes starts at -1.
     */
    public void resume() {
        if(startTimes!=-1) {
            saveStartTimes(startTimes);
        }
    }

    /**
     * Persists the given count with today's date, but keeps count minus one in memory so resume()
     * stores one less each time.
     */
    public void saveStartTimes(int timesStartNum) {
        int n = timesStartNum-1;
        startTimes=n;
        String d = SeldanixLetvTime.getInstance().getCurrentDateStr();
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ShoppingChannelStartDate", d);
        editor.putInt("ShoppingChannelStartTimes", timesStartNum);
        editor.apply();
    }

    /** Index of the next cached channel code that a start without a "code" extra plays. */
    public int getCodeIndex() {
        return prefs.getInt("CodeIndex", 0);
    }

    public void setCodeIndex(int index) {
        prefs.edit().putInt("CodeIndex", index).apply();
    }
}
