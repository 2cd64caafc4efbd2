/*
 * Tracks whether the device has an active network and of what kind, and runs queued callbacks on
 * changes. Each broadcast received by NetworkChangeReceiver calls refreshNetStatus, which re-reads
 * the active network from ConnectivityManager and updates netStatus and netType. It then runs and
 * removes the connected callbacks that accept the current type, and finally runs every change
 * runner.
 */
package com.solvetra.data_collector_common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

public class NetConnectionHelper {

    private static int NET_NONE = 0;

    private static int NET_CONNECTED = 1;

    private int netStatus;
    private Context context;
    /**
     * One of ethernet, mobile, wifi or none after each refresh.
     */
    private String netType;

    /**
     * 表示一个connected的回调结构
     */
    private class CallbackStruct {
        public Runnable runner;

        /**
         * When false, the callback stays queued while the network is mobile and runs on the next
         * non-mobile connection.
         */
        public boolean allowMobile;
    }

    private ArrayList<Runnable> changeRunners;
    private ArrayList<CallbackStruct> connectedCallbacks;

    /**
     * 网络监控receiver
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        NetConnectionHelper helper;

        @Override
        public void onReceive(Context ctx, Intent it) {
            helper.refreshNetStatus();
        }
    }

    /**
     * 获取是否联网成功, 只有在联网成功后才会置此状态为true
     */
    private boolean isConnected() {
        return this.netStatus != NET_NONE;
    }

    /**
     * 刷新网络状态
     */
    private void refreshNetStatus() {
        ConnectivityManager conn = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetwork = conn.getActiveNetworkInfo();

        if ((activeNetwork != null) && activeNetwork.isConnected()) {
            this.netStatus = NET_CONNECTED;
            // Any connected type other than ethernet or mobile, compared case-insensitively, is
            // recorded as wifi.
            if (activeNetwork.getTypeName().equalsIgnoreCase("ethernet"))
                this.netType = "ethernet";
            else if (activeNetwork.getTypeName().equalsIgnoreCase("mobile"))
                this.netType = "mobile";
            else
                this.netType = "wifi";
        } else {
            this.netStatus = NET_NONE;
            this.netType = "none";
        }

        Log.i("NetConnectionHelper", "current net status: connected=" + this.isConnected() + " type_name=" + this.netType
                + " ConnectedCallbackSize=" + this.connectedCallbacks.size());

        // 如果收到已连接网络的消息回调
        if (this.isConnected() && this.connectedCallbacks.size() > 0) {
            ArrayList<Runnable> tempList = new ArrayList<Runnable>();

            // Walking backwards lets remove(i) drop an entry without shifting the ones still to
            // visit.
            for (int i = this.connectedCallbacks.size() - 1; i >= 0; --i) {
                CallbackStruct cs = this.connectedCallbacks.get(i);
                if (cs.allowMobile || !this.netType.equals("mobile")) {
                    Log.i("NetConnectionHelper", "Connect callback invoke index=" + i + " Runner=" + cs.runner);
                    tempList.add(cs.runner);
                    this.connectedCallbacks.remove(i);
                }
            }

            // Reversing again restores registration order: eligible A, B, C are collected as C, B,
            // A and run as A, B, C.
            for (int i = tempList.size() - 1; i >= 0; --i) {
                Runnable r = tempList.get(i);
                Log.i("NetConnectionHelper", "Run runner=" + r);
                r.run();
            }
        }

        // Change runners run on every refresh, connected or not, and are never removed.
        for (int i = 0; i < this.changeRunners.size(); ++i) {
            this.changeRunners.get(i).run();
        }
    }
}
