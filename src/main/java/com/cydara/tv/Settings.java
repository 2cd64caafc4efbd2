package com.cydara.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The user's play settings, kept in the "SeldanixLiveSave" preferences: source priority (0 default,
 * 1 HD first, 2 SD first), decode type (1 default, 2 hard, 3 soft) and AI recommendations.
 */
public class Settings {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceSortMode {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DecodeType {

    }

    private static Settings instance;
    private final SharedPreferences prefs;

    private Settings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
    }

    public static synchronized Settings getInstance(Context context) {
        if (instance == null) {
            instance = new Settings(context);
        }
        return instance;
    }

    @SourceSortMode
    public int getSourcePriority() {
        return prefs.getInt("SourcePriority", 0);
    }

    /** The source priority under the name the source controller uses. */
    @SourceSortMode
    public int getSourceMode() {
        return getSourcePriority();
    }

    public void setSourcePriority(@SourceSortMode int mode) {
        prefs.edit().putInt("SourcePriority", mode).apply();
    }

    @DecodeType
    public int getDecodeType() {
        return prefs.getInt("DecodeType", 1);
    }

    public void setDecodeType(@DecodeType int type) {
        prefs.edit().putInt("DecodeType", type).apply();
    }

    public boolean isAiRecommendEnabled() {
        return prefs.getBoolean("AiRecommend", true);
    }

    public void setAiRecommendEnabled(boolean enabled) {
        prefs.edit().putBoolean("AiRecommend", enabled).apply();
    }
}
