/*
 * Keeps a single process-wide record of whether the device has a network connection and of what
 * type, and runs callbacks when that changes. init builds the instance and reads the current
 * state; startMonitoring registers a CONNECTIVITY_ACTION receiver, and each broadcast calls
 * updateNetworkStatus. That refresh sorts the active network into "ethernet", "mobile", "wifi" or
 * "none", runs and drops the queued connected callbacks whose mobile rule now passes, then runs
 * every status callback. init must come first, since the static getters and the status-callback
 * methods dereference instance without a null check.
 */
package com.solvetra.jsview.common_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

public class NetConnectionHelper
{
    private static NetConnectionHelper instance = null;
    /**
     * Starts true so building the instance does not register the receiver; once startMonitoring
     * clears it, a later init registers during construction.
     */
    private static boolean delayReceiver = true;
    private static int NOT_CONNECTED = 0;
    private static int CONNECTED = 1;

    private Context context = null;
    private NetworkChangeReceiver receiver = null;
    private int connectionStatus = NOT_CONNECTED;
    /**
     * Set only by updateNetworkStatus; any connected type that is neither ethernet nor mobile is
     * reported as "wifi".
     */
    private String networkType = "none";

    private class CallbackStruct
    {
        public Runnable runnable = null;
        public boolean allowMobile = false;

        public CallbackStruct(Runnable r, boolean allow) {
            this.runnable = r;
            this.allowMobile = allow;
        }
    }

    /**
     * Runnables waiting for a suitable network; runOrQueueCallback removes an earlier entry for
     * the same runnable (by reference) before adding, so each runnable is queued at most once.
     */
    private ArrayList<CallbackStruct> connectedCallbacks = new ArrayList<CallbackStruct>();
    /**
     * Runnables called after every status refresh, whether connected or not; kept free of
     * duplicates by reference comparison.
     */
    private ArrayList<Runnable> statusCallbacks = new ArrayList<Runnable>();

    /**
     * The callback lists are still empty here, so this first refresh only sets connectionStatus
     * and networkType.
     */
    private NetConnectionHelper(Context context) {
        this.context = context;
        updateNetworkStatus();

        if (!delayReceiver) {
            registerReceiver();
        }
    }

    /**
     * Same as callWhenNetworkConnected with allowMobile false, so the callback waits for a
     * non-mobile connection.
     */
    public static void callWhenNetworkConnected3(Runnable callback) {
        callWhenNetworkConnected(callback, false);
    }

    public static void callWhenNetworkConnected(Runnable callback, boolean allowMobile) {
        if (callback == null) {
            SentryLogcatAdapter.d("NetConnectionHelper", "callWhenNetworkConnected(): callback is NULL");
            return;
        }

        registerConnectedCallback(callback, allowMobile);
    }

    /**
     * Matches by reference; adding a runnable already present or removing one that is absent does
     * nothing.
     */
    private void updateStatusCallback(Runnable action, boolean bAdd) {
        for (int i = 0;i < statusCallbacks.size();i++) {
            if (statusCallbacks.get(i) == action) {
                if (bAdd) {
                    return;
                }

                statusCallbacks.remove(i);
                return;
            }
        }
        if (bAdd) {
            statusCallbacks.add(action);
        }
    }

    /**
     * Only the first call creates the instance; later contexts are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new NetConnectionHelper(context);
        }
    }

    public static String getNetworkType() {
        return instance.networkType;
    }

    public static boolean isNetworkConnected() {
        return instance.isConnected();
    }

    private boolean isConnected() {
        return this.connectionStatus != NOT_CONNECTED;
    }

    /**
     * Calling this before init only clears delayReceiver; calling it again refreshes the status,
     * and registerReceiver returns early.
     */
    public static void startMonitoring() {
        delayReceiver = false;
        if (instance != null) {
            // refresh the status before listening for changes
            instance.updateNetworkStatus();
            instance.registerReceiver();
        }
    }

    // if allowMobile is true, the callback runs on any connected network
    // if allowMobile is false, the callback runs only on a connected network which is not mobile
    public static void registerConnectedCallback(Runnable callback, boolean allowMobile)
    {
        if (instance == null) {
            SentryLogcatAdapter.d("NetConnectionHelper", "NOT inited on register");
            return;
        }

        if (callback == null) {
            SentryLogcatAdapter.d("NetConnectionHelper", "registerConnectedCallback(): callback is NULL");
            return;
        }

        instance.runOrQueueCallback(callback, allowMobile);
    }

    public static void addStatusCallback(Runnable callback) {
        instance.updateStatusCallback(callback, true);
    }

    public static void removeStatusCallback(Runnable callback) {
        instance.updateStatusCallback(callback, false);
    }

    private void registerReceiver() {
        if (this.receiver != null) {
            Log.i("NetConnectionHelper", "registerReceiver(): already registered");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.receiver = new NetworkChangeReceiver();
        this.context.registerReceiver(this.receiver, filter);
    }

    /**
     * Example: connected on "mobile" with allowMobile false, the callback is queued; a later
     * broadcast reporting "wifi" runs it from updateNetworkStatus.
     */
    private void runOrQueueCallback(Runnable callback, boolean allowMobile) {
        if (isConnected() && (allowMobile || !this.networkType.equals("mobile"))) {
            // connected, and either the callback accepts mobile or the current network is not mobile,
            // run the runnable immediately
            callback.run();
        }
        else {
            // drop an earlier registration of the same callback before queueing it
            removeConnectedCallback(callback);
            connectedCallbacks.add(new CallbackStruct(callback, allowMobile));
        }
    }

    /**
     * Removes only the first entry holding this exact runnable.
     */
    private void removeConnectedCallback(Runnable callback) {
        for (int i = 0;i < this.connectedCallbacks.size();i++) {
            if (connectedCallbacks.get(i).runnable == callback) {
                this.connectedCallbacks.remove(i);
                break;
            }
        }
    }

    public static void unregisterConnectedCallback(Runnable callback)
    {
        if (instance == null) {
            SentryLogcatAdapter.d("NetConnectionHelper", "NOT inited on unregister");
            return;
        }

        if (callback == null) {
            SentryLogcatAdapter.d("NetConnectionHelper", "unregisterConnectedCallbacks(): callback is NULL");
            return;
        }

        instance.removeCallback(callback);
    }

    private void removeCallback(Runnable callback) {
        removeConnectedCallback(callback);
    }

    /**
     * Reads the active network from ConnectivityManager and compares its type name
     * case-insensitively.
     */
    private void updateNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            connectionStatus = CONNECTED;
            if (networkInfo.getTypeName().equalsIgnoreCase("ethernet")) {
                networkType = "ethernet";
            } else if (networkInfo.getTypeName().equalsIgnoreCase("mobile")) {
                networkType = "mobile";
            } else {
                networkType = "wifi";
            }
        }
        else {
            connectionStatus = NOT_CONNECTED;
            networkType = "none";
        }
        Log.i("NetConnectionHelper", "current net status: connected="+isConnected() + " type_name="+networkType+" ConnectedCallbackSize="+connectedCallbacks.size());

        if (isConnected() && connectedCallbacks.size() > 0)
        {
            ArrayList<Runnable> runCallbacks = new ArrayList<Runnable>();

            // Walks backwards so removing index i does not shift entries not yet visited;
            // runnables are collected first and run afterwards, so a callback that re-registers
            // cannot change the list mid-scan.
            for (int i = connectedCallbacks.size() - 1;i >= 0;i--) {
                CallbackStruct callback = connectedCallbacks.get(i);
                if (callback.allowMobile || !this.networkType.equals("mobile")) {
                    Log.i("NetConnectionHelper", "Connect callback invoke index="+i+" Runner=" + callback.runnable);
                    runCallbacks.add(callback.runnable);
                    connectedCallbacks.remove(i);
                }
            }

            // runCallbacks was filled from the end, so running it backwards restores queue order:
            // queue [A,B,C] gives runCallbacks [C,B,A], and they run A, B, C.
            for (int i = runCallbacks.size() - 1;i >= 0;i--) {
                Runnable cb = runCallbacks.get(i);
                Log.i("NetConnectionHelper", "Run runner="+cb);
                cb.run();
            }
        }

        // Runs after the connected callbacks on every refresh; size is re-read each pass.
        for (int i = 0; i < statusCallbacks.size(); i++) {
            statusCallbacks.get(i).run();
        }
    }

    /**
     * Its onReceive runs updateNetworkStatus on the outer instance for every connectivity
     * broadcast.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkStatus();
        }
    }
}
