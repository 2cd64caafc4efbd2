/*
 * Keeps a status code for one activity, updated by an application-wide lifecycle callback that
 * ignores every other activity, so isForeground can be polled at any time. The status starts at
 * ACTIVITY_CREATED, so isForeground is false until the first resume event arrives.
 */
package cn.seldanix.process_utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Tracks the lifecycle state of one activity through application-wide callbacks. The callback is
 * unregistered when the activity is destroyed.
 */
public class ActivityStatusObserver {
	public final static int ACTIVITY_CREATED = 100;
	public final static int ACTIVITY_RESUMED = 101;
	public final static int ACTIVITY_PAUSED  = 102;
	public final static int ACTIVITY_STOPPED = 103;
	
	private final static String TAG = "ActivityStatusObserver";
	private final Activity mActivity;
	private int mActivityStatus = ACTIVITY_CREATED;
	
	/**
	 * The context must be an Activity; any other Context fails this cast with a
	 * ClassCastException.
	 */
	public ActivityStatusObserver(Context context) {
		mActivity = (Activity)context;
		initObserver();
	}
	
	public boolean isForeground() {
		return mActivityStatus == ACTIVITY_RESUMED;
	}
	
	private void initObserver() {
		Log.d(TAG, "initialize");
		mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){

			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				// The observed activity already exists when the constructor runs, so this event is
				// not expected; it still resets the status and is logged at error level.
				if (activity == mActivity) {
					mActivityStatus = ACTIVITY_CREATED;
					Log.e(TAG, "ActivityStatusObserver(): shall not get target acitivity create event");					
				}
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (activity == mActivity) {
					// The status keeps its last value after this, normally ACTIVITY_STOPPED.
					mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				if (activity == mActivity) {
					mActivityStatus = ACTIVITY_PAUSED;
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				if (activity == mActivity) {
					mActivityStatus = ACTIVITY_RESUMED;
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle bundle) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (activity == mActivity) {
					mActivityStatus = ACTIVITY_STOPPED;				
				}
			}			
		});
	}
}
