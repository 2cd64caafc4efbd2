package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects key/value pairs of one debug record and writes them to the log on commit().
 */
public class DebugLog {
    private final String name;
    private final boolean enabled;
    private final JSONObject record = new JSONObject();
    private boolean hasError = false;

    public DebugLog(String name, boolean enabled, Context context) {
        this.name = name;
        this.enabled = enabled;
    }

    public void put(String key, String value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            Log.e("DebugLog", "bad key " + key);
        }
    }

    public void putError(String key, String value) {
        hasError = true;
        put(key, value);
    }

    public void commit() {
        if (!enabled) return;
        if (hasError) {
            Log.e("DebugLog", name + " " + record);
        } else {
            Log.d("DebugLog", name + " " + record);
        }
    }
}
