/*
 * Declares the calls a host offers to plugin code: string getters, root view access, a JavaScript
 * bridge and function call, event emission, and named listener registration.
 */
package com.solvetra.pluginbase;

import android.os.Bundle;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public interface PluginBaseInterface {
	void addJsvBridge(String name, Object obj);

	String getReferrer();

	String getMarketCode();

	String getEthMac();

	String getWifiMac();

	String getUUID();

	void emitEvent(String event, String data);

	String getEnvironment();

	FrameLayout getRootView(boolean background);

	boolean checkSignKey(String key);

	Object getExternalObject(String name);

	boolean isUseTexture();

	void releaseFocus();

	boolean isDebugMode();

	/**
	 * Each listener is given as a reflective Method plus the Object to call it on, stored under a
	 * name; the matching unregister call takes only that name, so the name serves as the key.
	 */
	void registerMiniAppReleaseListener(String name, Method method, Object object);

	void unregisterMiniAppReleaseListener(String name);

	void registerNetStateChange(String name, Method method, Object object);

	void unregisterNetStateChange(String name);

	void registerHoleStyleChange(String name, Method method, Object object);

	void unregisterHoleStyleChange(String name);

	Bundle getMiniAppConfig();

	void evaluateJsFunction(String funcName, String value);
}
