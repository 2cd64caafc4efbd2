/*
 * Lets callers wait for a package to be installed or replaced: setLogger queues a callback with a
 * timeout under the package name, and a broadcast receiver runs every queued callback for that
 * name when ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REPLACED arrives. The static mInstance routes
 * the static setLogger to the live instance. Callbacks whose timeout fires first are dropped
 * without being run.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ApkInstallStatusLogger {

	private final static String TAG = "ApkInstallStatusLogger";
	
	private static ApkInstallStatusLogger mInstance = null;
	private Context mContext = null;
	private ApkChangeReceiver mApkChangeReceiver = null;
	private HashMap<String, Logger> mLoggers = new HashMap<String, Logger>();
	private PackageManager mPackageManager;
	
	Handler mMainThreadHandler = null;
	
	public ApkInstallStatusLogger(Context context) {
		mContext = context;
		// new Handler() binds to the constructing thread's Looper, so the constructor must run on
		// a thread that has one, such as the main thread.
		mMainThreadHandler = new Handler();
		mPackageManager = mContext.getPackageManager();
		registerReceiver();
		// Only an instance created while no other is set is reachable through setLogger. Later
		// instances still register their own receivers.
		if (mInstance == null) {
			mInstance = this;
		}
		else {
			Log.e(TAG, "ApkInstallStatusLogger(): initial twice");
		}
		Log.i(TAG, "ApkInstallStatusLogger(): created");
	}
	
	public void onTearDown() {
		unregisterReceiver();
		// Clears the static only if it points here, so tearing down a later duplicate leaves the
		// first instance reachable.
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	public static void setLogger(final String pname, int time, final Runnable callback) {
		Log.i(TAG, "setLogger(): package name=" + pname);
		if (mInstance != null) {
			mInstance.setLoggerInternal(pname, time, callback);
		}
		else {
			Log.e(TAG, "setLogger(): not initialized...");
		}
	}
	
	private void setLoggerInternal(final String pname, final int time, final Runnable callback) {
		if (callback == null) {
			return;
		}
		if (pname == null) {
			Log.e(TAG, "setLoggerInternal(): package name is NULL");
			return;
		}
		// Map changes are posted to the handler so they happen on the same thread as the timeout
		// tasks.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger logger = mLoggers.get(pname);
				if (logger == null) {
					// Each package name gets one Logger, which collects every callback waiting on
					// it; time is in milliseconds, as passed to postDelayed.
					logger = new Logger(pname, mMainThreadHandler);
					mLoggers.put(pname, logger);
				}
				logger.addCallback(callback, time);
			}			
		});
		
	}	
	
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		mApkChangeReceiver = new ApkChangeReceiver();
		mContext.registerReceiver(mApkChangeReceiver, filter);
	}
	
	private void unregisterReceiver() {
		if (mApkChangeReceiver != null) {
			mContext.unregisterReceiver(mApkChangeReceiver);
			mApkChangeReceiver = null;
		}
	}
	
	private static class Logger {
		public ArrayList<LoggerCallback> callbacks = new ArrayList<LoggerCallback>();
		private Handler taskHandler = null;
		private String pname = null;
		
		public Logger(String pname, Handler handler) {
			this.pname = pname;
			taskHandler = handler;			
		}
		
		public void invokeAll(){
			for(LoggerCallback item:callbacks) {
				taskHandler.removeCallbacks(item.timeoutFunc); 
				item.timeoutFunc = null;
				item.callback.run();
				item.callback = null;
			}
			callbacks.clear();
		}
		
		public void addCallback(Runnable callback, int time) {
			//check for duplicate function items.
			removeCallback(callback);
			final LoggerCallback logger_callback = new LoggerCallback();
			logger_callback.callback = callback;
			logger_callback.timeoutFunc = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "package name=[" + pname + "] timeout fired time=" + logger_callback.timeout);
					// On timeout the entry is dropped without running its callback; the Logger
					// itself stays in the map.
					callbacks.remove(logger_callback);
				}				
			};
			logger_callback.timeout = time;
			taskHandler.postDelayed(logger_callback.timeoutFunc, time);
			callbacks.add(logger_callback);
		}	
		
		private void removeCallback(Runnable callback) {
			for(LoggerCallback item:callbacks) {
				if (item.callback == callback) {
					taskHandler.removeCallbacks(item.timeoutFunc); 
					callbacks.remove(item);
					// Stopping after the first match avoids iterating on over a list just
					// modified, and a second match cannot exist because addCallback removes any
					// earlier entry first.
					break;
				}
			}
		}
		
		private class LoggerCallback{
			Runnable callback;
			int timeout;
			Runnable timeoutFunc;
		}
	}

	private class ApkChangeReceiver extends BroadcastReceiver {
		public ApkChangeReceiver() {
	       
	    }

		@Override
		public void onReceive(Context context, Intent intent) {
			/*if has no item to watch, will skip all unimport events */
			if (mLoggers.isEmpty()) {
				return;
			}
			Log.i(TAG, "ApkChangeReceiver(): detect apk changed action=" + intent.getAction());
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
					|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// Get the package name
				String installedPackageName = intent.getData().getSchemeSpecificPart();
				if (installedPackageName == null) {
					Log.e(TAG, "ApkChangeReceiver getSchemeSpecificPart package name is NULL");
				}
				else {
					// Keys are copied to an array so entries can be removed from the map inside
					// the loop. Example: with loggers for a.b and c.d, an install of c.d runs only
					// the callbacks for c.d and removes its Logger, leaving a.b waiting.
					Object[] list = mLoggers.keySet().toArray();
					for (int i = list.length - 1; i >= 0; --i) {						
						if (list[i].equals(installedPackageName)) {
							//found it, this package is installed.
							Log.i(TAG, "ApkChangeReceiver(): found waiting item, package name=" + list[i]);
							Logger logger = mLoggers.remove(list[i]);
							logger.invokeAll();
						}
					}
				}
			}
		}
	}
}
