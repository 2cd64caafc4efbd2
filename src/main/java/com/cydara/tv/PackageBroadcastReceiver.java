/*
 * Reports an install of a distributed app. When the broadcast's package matches the one saved in
 * "DistributionApp" and that save happened less than five minutes ago, it sends an "install_s" log
 * and records the package as installed.
 */
package com.cydara.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.InstalledListManager;

public class PackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        SharedPreferences sp = context.getSharedPreferences("DistributionApp", Context.MODE_PRIVATE);
        String downloadPackage = sp.getString("package", null);
        long downloadTimeStamp = sp.getLong("timeStamp", 0);
        String position = sp.getString("position", null);
        // 5 * 60 * 1000 is 300000 ms. With no saved timestamp, the default 0 makes the difference
        // far larger than that, so nothing is reported.
        if(System.currentTimeMillis() - downloadTimeStamp < 5 * 60 * 1000 && packageName.equals(downloadPackage)) {
            DistributionLog.sendPushLog(position, packageName, null, "install_s");
            InstalledListManager.addInstalledPackage(context, packageName);
        }
    }
}
