package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Keeps, in the updater's data folder, when each core version that this service holds was last
 * used, as the client reports it.
 */
public class CoreUseTracker {
    private final String useFile;

    public CoreUseTracker(Context context, String dataDir) {
        this.useFile = dataDir + "core-use-time.json";
    }

    /**
     * @param versions the client's core versions, a JSON array
     * @param useTimes their last use times, a JSON array in the same order; a version without one
     *                 is taken as used now
     */
    public void recordUse(Context context, Set<String> coreVersions, long now, String versions, String useTimes) {
        try {
            String saved = FileUtils.exists(useFile) ? FileUtils.readFile(useFile) : null;
            JSONObject record = saved != null ? new JSONObject(saved) : new JSONObject();
            JSONArray vers = new JSONArray(versions);
            JSONArray times = new JSONArray(useTimes);
            for (int i = 0; i < vers.length(); i++) {
                String version = vers.getString(i);
                if (coreVersions.contains(version)) {
                    record.put(version, Math.max(record.optLong(version), times.optLong(i, now)));
                }
            }
            FileUtils.writeFile(useFile, record.toString());
        } catch (JSONException e) {
            Log.e("JsViewCoreUpdater", "Error: record core use failed", e);
        }
    }
}
