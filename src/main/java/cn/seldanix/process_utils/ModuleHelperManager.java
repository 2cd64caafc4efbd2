/*
 * Keeps helpers in the order added, optionally also under a string key, plus one ModuleHub shared
 * by all of them that stores modules by class name. addHelper gives each helper the shared hub and
 * a back reference to the manager. As a result, a module put through one helper or through
 * putGlobalModule can be read by every other helper or through moduleGetter.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleHelperManager {
	private static String TAG = "ModuleHelperManager";
	public ModuleHub mGlobalModuleHub = new ModuleHub();
	public ModuleGetter mGlobalModuleGetter = null;
	
	private HashMap<String, ModuleHelperBase> mHelpersMap = new HashMap<String, ModuleHelperBase>();
	private ArrayList<ModuleHelperBase> mHelpersInOrder = new ArrayList<ModuleHelperBase>();
	
	public void addHelper(ModuleHelperBase inhelper) {
		inhelper.mModuleHub = mGlobalModuleHub;
		inhelper.mHelpers = this;
		mHelpersInOrder.add(inhelper);
	}
	
	/**
	 * A second helper under an existing key replaces the map entry, but both helpers stay in the
	 * ordered list.
	 */
	public void addHelper(String key, ModuleHelperBase inhelper) {
		mHelpersMap.put(key, inhelper);
		addHelper(inhelper);
	}
	
	public void putGlobalModule(Object module) {
		mGlobalModuleHub.putModule(module);
	}
	
	public <T> void putGlobalModule(Class<T> type, Object module) {
		mGlobalModuleHub.putModule(type, module);
	}
	
	public int size() {
		return mHelpersInOrder.size();
	}
	
	public ModuleHelperBase get(int i) {
		return mHelpersInOrder.get(i);
	}
	
	public ModuleHelperBase getHelper(String key) {
		return mHelpersMap.get(key);
	}
	
	public ModuleGetter moduleGetter() {
		// Created on the first call and reused on every later one.
		if (mGlobalModuleGetter == null) {
			mGlobalModuleGetter = new ModuleGetter(this);
		}
		return mGlobalModuleGetter;
	}

	public static class ModuleHub {
		
		private HashMap<String, Object> mModuleList = new HashMap<String, Object>();
		
		/**
		 * Returns null when nothing is stored under the name. The cast is unchecked, so a module
		 * stored under a class it does not belong to fails only where the caller uses the result.
		 */
		protected <T> T getModule(Class<T> type) {
			if (mModuleList.containsKey(type.getName()) == false)
				return null;
			
			return (T)mModuleList.get(type.getName());
		}
		
		protected <T> T quickGet(Class<T> type) {
			return getModule(type);
		}
		
		/**
		 * This keys by the runtime class, so the module is found only by its exact class and not
		 * by an interface or superclass; the typed overload covers those.
		 */
		protected void putModule(Object module) {
			String moduleName = module.getClass().getName();
			Log.i(TAG, "putModule(): Object name=" + moduleName);
			mModuleList.put(moduleName, module);
		}
		
		protected <T> void putModule(Class<T> type, Object module) {
			String moduleName = type.getName();
			Log.i(TAG, "putModule(): Object name=" + moduleName);
			mModuleList.put(moduleName, module);
		}
		
		
		public <T> boolean hasModule(Class<T> type) {
			return mModuleList.containsKey(type.getName());
		}
	};
	
	public static class ModuleGetter {
		ModuleHelperManager mManager;
		
		public ModuleGetter(ModuleHelperManager mgr) {
			mManager = mgr;
		}
		
		public <T> T quickGet(Class<T> type) {
			return mManager.mGlobalModuleHub.quickGet(type);
		}
	};
	
	public static class ModuleHelperBase {
		/**
		 * Stays null until the helper is passed to addHelper, so putModule and getModule throw
		 * NullPointerException before then.
		 */
		private ModuleHub mModuleHub = null;
		protected ModuleHelperManager mHelpers = null;
		
		public void putModule(Object module) {
			mModuleHub.putModule(module);
		}
		
		public <T> void putModule(Class<T> type, Object module) {
			mModuleHub.putModule(type, module);
		}
		
		public <T> T getModule(Class<T> type) {
			return mModuleHub.quickGet(type);
		}
	}
}
