/*
 * Reads a version limit from the private_config.json asset once per process and tells whether the
 * running app version is at or below it.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PrivateConfig {
	int mBrowserCleanupMaxver = 0;
	private Context mContext = null;
	private static PrivateConfig mCurrentConfig = null;
	public final static String CONFIG_FILE = "private_config.json";
	private final static String TAG = "PrivateConfig";
	
	private PrivateConfig(Context c) {
		mContext = c;
		
		
		// If the asset is missing, is not valid JSON, or lacks browser_cleanup_maxver, the failure
		// is only logged and the limit stays 0.
		try {
			String json = loadStringFromAsset(c);
			JSONObject j = new JSONObject(json);
			mBrowserCleanupMaxver = j.getInt("browser_cleanup_maxver");
		} catch (Exception e) {
			Log.e(TAG, "Read configure failed.");
			e.printStackTrace();
		}
	}
	
	public static PrivateConfig getConfig(Context c) {
		// Only the first Context is used; later calls return the same instance whatever they pass.
		if (mCurrentConfig == null) mCurrentConfig = new PrivateConfig(c);
		return mCurrentConfig;
	}
	
	public boolean needCleanupBrowserData() {
		int verNum = CurrentAppVersion.getNumberFromVerName(mContext);
		// With a limit of 5, version numbers of 5 or lower give true and 6 gives false.
		return (verNum <= mBrowserCleanupMaxver);
	}
	
    private String loadStringFromAsset(Context c) throws IOException {
    	AssetManager am = c.getAssets();
    	InputStream is = am.open(CONFIG_FILE);
    	int size = is.available();
    	byte [] buffer = new byte[size];
    	is.read(buffer);
    	is.close();
    	return new String(buffer, "UTF-8");
    }
}
