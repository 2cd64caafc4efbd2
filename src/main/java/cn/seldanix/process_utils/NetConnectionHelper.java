/*
 * Tracks the device's active network in one shared instance, sorting it into ethernet, mobile,
 * wifi or none, and runs queued one-shot callbacks once a suitable link appears. doInit must run
 * first: it builds the instance and reads the current status. onResume and onPause then register
 * and unregister a connectivity broadcast receiver whose onReceive re-reads the status. Each
 * re-read runs any now-eligible connected callbacks and then every status listener. Callbacks
 * registered while a suitable link is already up run at once on the caller's thread instead of
 * being queued.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

public class NetConnectionHelper {
    private static final String TAG = "NetConnectionHelper";
    private static int STATUS_NO_CONNECTION = 0;
    private static int STATUS_CONNECTED = 1;
    private static int STATUS_CONNECT_BUT_NO_INTERNET = 2;
    /**
     * Starts true so the constructor does not register a receiver before onResume; if onResume
     * already ran before doInit, the constructor registers it.
     */
    private static boolean sIsActivityPaused = true;
    private static NetConnectionHelper sInstance = null;
    public static final String LINK_TYPE_NAME_NONE = "none";
    public static final String LINK_TYPE_NAME_ETHERNET = "ethernet";
    public static final String LINK_TYPE_NAME_WIFI = "wifi";
    public static final String LINK_TYPE_NAME_MOBILE = "mobile";
    private static final String CONDITION_ANY = "any";

    private Context mContext = null;
    private NetworkChangeReceiver mNetworkChangeReceiver = null;
    private int mConnectStatus = STATUS_NO_CONNECTION;
    private String mLinkTypeName = LINK_TYPE_NAME_NONE;
    /**
     * Pending one-shot callbacks, each with its mobile permission; setConnectedCallback removes an
     * earlier entry for the same Runnable, so each appears at most once.
     */
    private ArrayList<CallbackStruct> mConnectedCallbacks = new ArrayList<CallbackStruct>();
    /**
     * Listeners run after every status refresh, whether or not the link is up; duplicates are
     * prevented by identity in changeNetStatusListener.
     */
    private ArrayList<Runnable> mNetStatusListeners = new ArrayList<Runnable>();

    private NetConnectionHelper(Context context) {
        mContext = context;
        // Reading the status here makes isConnected and getLinkTypeName valid before any broadcast
        // has arrived.
        updateConnectionStatus();
        if (!sIsActivityPaused) {
            registerReceiver();
        }
    }

    /**
     * Defaults to waiting for a non-mobile link.
     */
    public static void callWhenNetworkConnected(Runnable r) {
        callWhenNetworkConnected(r, false);
    }

    /**
     * When allowMobile is true, the callback may also run on a mobile link. Otherwise it waits
     * for a non-mobile connection.
     */
    public static void callWhenNetworkConnected(Runnable r,
            boolean allowMobile) {
        if (null == r) {
            SentryLogcatAdapter.d(TAG,
                    "callWhenNetworkConnected(): callback is NULL");
            return;
        }
        // registerConnectedCallback repeats the null check and also returns without effect when
        // doInit has not run.
        registerConnectedCallback(r, allowMobile);
    }

    private static class CallbackStruct {
        public CallbackStruct(Runnable r, boolean support) {
            callback_ = r;
            supportMobile_ = support;
        }

        public Runnable callback_;
        public boolean supportMobile_;
    }

    /**
     * Matches by reference, not equals. Adding a present listener or removing an absent one does
     * nothing, so the list holds each listener at most once.
     */
    private void changeNetStatusListener(Runnable r, boolean add) {
        for (int i = 0; i < mNetStatusListeners.size(); ++i) {
            if (mNetStatusListeners.get(i) == r) {
                if (!add) {
                    mNetStatusListeners.remove(i);
                }
                return;
            }
        }
        if (add) {
            mNetStatusListeners.add(r);
        }
    }

    /**
     * Later calls are ignored even with a different context; the application context is kept so no
     * activity is held by the static instance.
     */
    public static void doInit(Context context) {
        if (null == sInstance) {
            sInstance = new NetConnectionHelper(context.getApplicationContext());
        }
    }

    public static String getLinkTypeName() {
        return sInstance.mLinkTypeName;
    }

    public static boolean isConnected() {
        return sInstance.isConnectedInternal();
    }

    /**
     * Any link counts, including mobile; the mobile restriction is applied only to connected
     * callbacks.
     */
    private boolean isConnectedInternal() {
        return mConnectStatus != STATUS_NO_CONNECTION;
    }

    public static void onPause() {
        // The flag is set even before doInit so the constructor can honour it.
        sIsActivityPaused = true;
        if (null != sInstance) {
            sInstance.unregisterReceiver();
        }
    }

    public static void onResume() {
        sIsActivityPaused = false;
        if (null != sInstance) {
            sInstance.registerReceiver();
        }
    }

    public static void registerConnectedCallback(Runnable r) {
        registerConnectedCallback(r, false);
    }

    public static void registerConnectedCallback(Runnable r,
            boolean allowMobile) {
        if (null == sInstance) {
            SentryLogcatAdapter.d(TAG, "NOT inited on register");
            return;
        }
        if (null == r) {
            SentryLogcatAdapter.d(TAG,
                    "registerConnectedCallback(): callback is NULL");
            return;
        }
        sInstance.setConnectedCallback(r, allowMobile);
    }

    public static void registerNetStatusListener(Runnable r) {
        sInstance.changeNetStatusListener(r, true);
    }

    private void registerReceiver() {
        // Makes repeated onResume calls harmless; without it a second receiver would be registered
        // and the first one's reference lost.
        if (null != mNetworkChangeReceiver) {
            android.util.Log.i(TAG, "registerReceiver(): already registered");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        mContext.registerReceiver(mNetworkChangeReceiver, filter);
    }

    /**
     * Example: on a mobile link with supportMobile false the callback is queued; on wifi it runs
     * immediately and is not stored.
     */
    private void setConnectedCallback(Runnable r, boolean supportMobile) {
        if (isConnectedInternal()
                && (supportMobile || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))) {
            r.run();
            return;
        }
        // Re-registering replaces the old entry, so the latest allowMobile flag applies and the
        // callback still runs only once.
        tryRemoveOldCallback(r);
        mConnectedCallbacks.add(new CallbackStruct(r, supportMobile));
    }

    private void tryRemoveOldCallback(Runnable r) {
        // Removes only the first entry with the same reference; the at-most-once rule makes that
        // the only one.
        for (int i = 0; i < mConnectedCallbacks.size(); ++i) {
            if (mConnectedCallbacks.get(i).callback_ == r) {
                mConnectedCallbacks.remove(i);
                break;
            }
        }
    }

    public static void unregisterConnectedCallbacks(Runnable r) {
        if (null == sInstance) {
            SentryLogcatAdapter.d(TAG, "NOT inited on unregister");
            return;
        }
        if (null == r) {
            SentryLogcatAdapter
                    .d(TAG, "unregisterConnectedCallbacks(): callback is NULL");
            return;
        }
        sInstance.unsetConnectedCallback(r);
    }

    public static void unregisterNetStatusListener(Runnable r) {
        sInstance.changeNetStatusListener(r, false);
    }

    private void unregisterReceiver() {
        // Lets onPause run before any onResume, or twice; clearing the field allows a later
        // registerReceiver to register again.
        if (null == mNetworkChangeReceiver) {
            return;
        }
        mContext.unregisterReceiver(mNetworkChangeReceiver);
        mNetworkChangeReceiver = null;
    }

    private void unsetConnectedCallback(Runnable r) {
        tryRemoveOldCallback(r);
    }

    private void updateConnectionStatus() {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            mConnectStatus = STATUS_CONNECTED;
            // Type names compare case-insensitively; any type other than ethernet or mobile is
            // recorded as wifi.
            if (activeInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET)) {
                mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
            } else if (activeInfo.getTypeName().equalsIgnoreCase(
                    LINK_TYPE_NAME_MOBILE)) {
                mLinkTypeName = LINK_TYPE_NAME_MOBILE;
            } else {
                mLinkTypeName = LINK_TYPE_NAME_WIFI;
            }
        } else {
            mConnectStatus = STATUS_NO_CONNECTION;
            mLinkTypeName = LINK_TYPE_NAME_NONE;
        }
        android.util.Log.i(TAG, "current net status: connected="
                + isConnectedInternal() + " type_name=" + mLinkTypeName
                + " ConnectedCallbackSize=" + mConnectedCallbacks.size());
        // Callbacks that refuse mobile stay queued while the link is mobile and run on a later
        // refresh.
        if (isConnectedInternal() && mConnectedCallbacks.size() > 0) {
            ArrayList<Runnable> runList = new ArrayList<Runnable>();
            // Walks backwards so remove(i) never shifts an index still to be visited. Example on a
            // mobile link with queue [A allows mobile, B does not, C allows mobile]: C is taken, B
            // kept, A taken, giving runList [C, A].
            for (int i = mConnectedCallbacks.size() - 1; i >= 0; --i) {
                CallbackStruct callback = mConnectedCallbacks.get(i);
                if (!callback.supportMobile_
                        && mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE)) {
                    continue;
                }
                android.util.Log.i(TAG, "Connect callback invoke index=" + i
                        + " Runner=" + callback.callback_);
                runList.add(callback.callback_);
                // All eligible entries leave the queue before any of them runs.
                mConnectedCallbacks.remove(i);
            }
            // Runs runList backwards, restoring registration order: in the example, A then C.
            for (int i = runList.size() - 1; i >= 0; --i) {
                Runnable r = runList.get(i);
                android.util.Log.i(TAG, "Run runner=" + r);
                r.run();
            }
        }
        // Listeners get no arguments; they read the new state through isConnected and
        // getLinkTypeName.
        for (int i = 0; i < mNetStatusListeners.size(); ++i) {
            mNetStatusListeners.get(i).run();
        }
    }

    /**
     * Inner class so onReceive refreshes the instance that registered it.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionStatus();
        }
    }
}
