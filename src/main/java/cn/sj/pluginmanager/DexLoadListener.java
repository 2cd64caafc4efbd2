/*
 * Receives a plugin load's outcome per package and preload flag: the loaded class loader, an error
 * code, or a progress code with details.
 */
package cn.sj.pluginmanager;

import dalvik.system.DexClassLoader;

import org.json.JSONObject;

public interface DexLoadListener {
    void onDexLoaded(String packageName, boolean isPreload, String version, DexClassLoader dexClassLoader);
    void onDexLoadError(String packageName, boolean isPreload, int errorCode);
    void onDexLoadProgress(String packageName, boolean isPreload, int code, JSONObject progressInfo);
}
