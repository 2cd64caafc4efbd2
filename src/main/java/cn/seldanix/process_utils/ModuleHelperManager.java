package cn.seldanix.process_utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers share one ModuleHub, so a module put by one helper is visible to all helpers and to the
 * manager's getter.
 */
public class ModuleHelperManager {
	private static String TAG = "ModuleHelperManager";
	public ModuleHub mGlobalModuleHub = new ModuleHub();
	public ModuleGetter mGlobalModuleGetter = null;
	
	private HashMap<String, ModuleHelperBase> mHelpersMap = new HashMap<String, ModuleHelperBase>();
	private ArrayList<ModuleHelperBase> mHelpersInOrder = new ArrayList<ModuleHelperBase>();
	
	public void addHelper(ModuleHelperBase inhelper) {
		inhelper.mModuleHub = mGlobalModuleHub;
		inhelper.mHelpers = this;
		// Helpers keep their insertion order for size() and get(i); adding the same helper twice
		// lists it twice.
		mHelpersInOrder.add(inhelper);
	}
	
	public void addHelper(String key, ModuleHelperBase inhelper) {
		// A repeated key replaces the earlier map entry, but both helpers stay in the ordered
		// list.
		mHelpersMap.put(key, inhelper);
		addHelper(inhelper);
	}
	
	public void putGlobalModule(Object Object) {
		mGlobalModuleHub.putModule(Object);
	}
	
	public <T> void putGlobalModule(Class<T> T, Object Object) {
		mGlobalModuleHub.putModule(T, Object);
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
	
	/**
	 * Created lazily without locking; concurrent first calls may build separate getters that share
	 * the same hub.
	 */
	public ModuleGetter moduleGetter() {
		if (mGlobalModuleGetter == null) {
			mGlobalModuleGetter = new ModuleGetter(this);
		}
		return mGlobalModuleGetter;
	}

	public static class ModuleHub {
		
		/**
		 * Modules are keyed by class name, so two classes with the same name from different
		 * loaders overwrite each other.
		 */
		private HashMap<String, Object> mModuleList = new HashMap<String, Object>();
		
		protected <T> T getModule(Class<T> T) {
			if (mModuleList.containsKey(T.getName()) == false)
				return null;
			
			return (T)mModuleList.get(T.getName());
		}
		
		protected <T> T quickGet(Class<T> T) {
			return getModule(T);
		}
		
		/**
		 * Registers under the object's runtime class, so it can only be fetched by that exact
		 * class, not by a supertype or interface; use the two-argument form for that.
		 */
		protected void putModule(Object Object) {
			String ObjectName = Object.getClass().getName();
			Log.i(TAG, "putModule(): Object name=" + ObjectName);
			mModuleList.put(ObjectName, Object);
		}
		
		protected <T> void putModule(Class<T> T, Object Object) {
			String ObjectName = T.getName();
			Log.i(TAG, "putModule(): Object name=" + ObjectName);
			mModuleList.put(ObjectName, Object);
		}
		
		
		public <T> boolean hasModule(Class<T> T) {
			return mModuleList.containsKey(T.getName());
		}
	};
	
	public static class ModuleGetter {
		ModuleHelperManager mManager;
		
		public ModuleGetter(ModuleHelperManager mgr) {
			mManager = mgr;
		}
		
		public <T> T quickGet(Class<T> T) {
			return mManager.mGlobalModuleHub.quickGet(T);
		}
	};
	
	public static class ModuleHelperBase {
		/**
		 * Set only by ModuleHelperManager.addHelper; calling these methods before the helper is
		 * added throws NullPointerException.
		 */
		private ModuleHub mModuleHub = null;
		protected ModuleHelperManager mHelpers = null;
		
		public void putModule(Object Object) {
			mModuleHub.putModule(Object);
		}
		
		public <T> void putModule(Class<T> T, Object Object) {
			mModuleHub.putModule(T, Object);
		}
		
		public <T> T getModule(Class<T> T) {
			return mModuleHub.quickGet(T);
		}
	}
}
