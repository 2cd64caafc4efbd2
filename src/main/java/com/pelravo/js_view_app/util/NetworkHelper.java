/*
 * Tracks connectivity through a CONNECTIVITY_ACTION broadcast receiver and defers work until a
 * network is available. runWhenConnected runs a task at once when the active network is available
 * and otherwise queues it. Once the receiver is registered, it drains the queue in insertion order
 * whenever a broadcast finds the network available, then notifies the optional listener.
 */
package com.pelravo.js_view_app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class NetworkHelper {
    /**
     * 判断有无网络 。
     * @param context
     * @return true 有网, false 没有网络.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Availability is judged only from the active network's info, so no active network counts
        // as offline.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            Log.d("net", "有网络");
            return true;
        }
        Log.d("net", "无网络");
        return false;
    }

    private NetworkListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * 这里监听网络状态发生该表时调用
             */
            if(isNetworkAvailable(context)){
                try {
                    // Tasks run on the receiver's thread, which is the main thread by default.
                    // Each task is removed before it runs, so a task that throws is not retried
                    // and the tasks after it stay queued.
                    while (!pendingTasks.isEmpty()) {
                        pendingTasks.removeFirst().run();
                    }
                } catch (NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if(listener != null)
                listener.onNetworkChanged();
        }
    };

    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    public interface NetworkListener{
        void onNetworkChanged();
    }


    /**
     * Queued tasks run only after registerNetworkReceiver has been called and a later broadcast
     * finds a network available.
     */
    public void runWhenConnected(Context context, Runnable runnable){
        if(isNetworkAvailable(context)){
            runnable.run();
        }else{
            pendingTasks.add(runnable);
        }
    }

    public void registerNetworkReceiver(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregisterNetworkReceiver(Context context){
        context.unregisterReceiver(receiver);
    }
}
