/*
 * Sends a single run report per process, with the app package, version code, module and core
 * versions and encrypted device info. The static sent flag makes report act only on its first
 * call, and not at all while GlobalFlags.enabled is true. The send waits for network, then runs on
 * a new thread that sleeps 20 s, sets up the collector once and posts the report, logging any
 * failure.
 */
package com.solvetra.jsview;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.solvetra.data_collector_common.DataCollectorBase;
import com.solvetra.data_collector_http.DataCollector;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.common_tools.SystemInfo;

public class DataReporter {
    private static boolean sent = false;
    private static boolean initialized = false;

    private static void initDataCollector(Context context) {
        if (initialized)
            return;

        try {
            //数据收集器的初始化
            DataCollector.getInstance().init(context,
                    "jsview",
                    SystemInfo.getWifiMac(context),
                    SystemInfo.getWireMac(context),
                    SystemInfo.getDeviceInfo(),
                    SystemInfo.getUniqueId(context));
        } catch (Exception e) {
            Log.e("BLS", "init bi log error",e);
        }

        // Set even when init throws, so a failed init is never retried.
        initialized = true;
    }

    private static void sendAsync(Context context, String moduleVersion, String coreVersion) {
        new Thread(() -> sendReport(context, moduleVersion, coreVersion)).start();
    }

    private static void sendReport(Context context, String moduleVersion, String coreVersion) {
        // This blocks only the worker thread created by sendAsync.
        SystemClock.sleep(20 * 1000);   // 等20秒

        try {
            initDataCollector(context);
            DataCollector.getInstance().reportJsViewRun(context.getPackageName(), SystemInfo.getVersionCode(context), null,
                        moduleVersion, coreVersion, DataCollectorBase.encrypt(SystemInfo.packInfoJson(context)));
            Log.d("BLS","BLS OK");
        } catch (Exception e) {
            Log.e("BLS","BLS failed");
        }
}

    public static void report(Context context, String moduleVersion, String coreVersion) {
        if (GlobalFlags.enabled)
            return;

        if (sent)
            return;

        // The flag is set before the network wait, so later calls are dropped even if this send
        // fails.
        sent = true;

        NetConnectionHelper.callWhenNetworkConnected3(() -> sendAsync(context, moduleVersion, coreVersion));
    }
}
