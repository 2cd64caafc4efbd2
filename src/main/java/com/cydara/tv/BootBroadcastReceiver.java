/*
 * Starts MainActivity after device boot when "Start_With_Boot" in the "SeldanixLiveSave"
 * preferences is true, passing the extra isBoot.
 */
package com.cydara.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.seldanix.live_utils.CurrentAppVersion;

public class BootBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("boot", "boot completed：" + intent.getAction());
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            CurrentAppVersion.getMarketCode(context);
            // Defaults to false, so nothing is launched unless the flag was saved.
            boolean isBootStart = context.getSharedPreferences("SeldanixLiveSave",
                    context.MODE_PRIVATE).getBoolean("Start_With_Boot", false);
            Log.d("boot", "boot completed");

            if(isBootStart){
                try {
                    // Blocks the receiver's thread for 2 seconds before launching.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent activityIntent = new Intent(context, MainActivity.class);
                activityIntent.putExtra("isBoot", true);
                activityIntent.setAction("android.intent.action.MAIN");
                activityIntent.addCategory("android.intent.category.LAUNCHER");
                // NEW_TASK is required to start an activity from a non-activity context such as
                // this receiver's.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d("boot", "boot completed start！");
                context.startActivity(activityIntent);

            }
        }
    }
}
