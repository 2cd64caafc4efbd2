package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

// Time Gap Controller, manager the time of operate
// implementation: recordTime after do things if finish ok
// while we wait, we query if out of gap, if so, do things then record time again
// or, we can do something with waitForTime()
public class TimeGapControlBase {
    protected static String logTag = "TimeGapControlBase";

    private static Object lock = new Object();

    private static class GapGroup {
        public SharedPreferences prefs = null;
        public String name = null;
    }

    protected static class GapStatus {
        protected SharedPreferences prefs = null;
        // set by user
        public final long gapDuration;
        public final long maxRetry;
        // set by TimeGapControlBase
        public long finishTime = 0;
        public long lastRetryTime = 0;
        public long retryCount = 0;
        public String retryInfo = "";

        public GapStatus(long gapDuration, long maxRetry) {
            this.gapDuration = gapDuration;
            this.maxRetry = maxRetry;
        }
    }

    // its control with 3 dimensions: group, item, status
    // one group with some items in a sp, one item without or with status
    private static HashMap<String, GapGroup> gapGroups = new HashMap<String, GapGroup>();
    private static HashMap<String, GapStatus> gapStatuses = new HashMap<>();
    private static int randomValue = 0;

    // return value: whether is out of gap and ability to retry
    public static boolean isOutOfGap(String item) {
        // Reports false whenever offline, regardless of the stored times.
        if (!NetConnectionHelper.isNetworkConnected()) {
            Log.d(logTag, "Net is not connected");
            return false;
        } else {
            // May block up to 30s when called off the main thread.
            waitForTime();

            long nowTime = TimeOfWorld.getWorldTime();
            // Without a reliable clock, a per-process random value 1..9 decides, so about one
            // process in nine proceeds.
            if (nowTime == 0) {
                return isRandomSelected();
            }

            synchronized (lock) {
                if (!gapStatuses.containsKey(item)) {
                    SentryLogcatAdapter.d(logTag, "Error(ifOutGap): not found key="+item);
                    // Unknown items are allowed through, so a typo in an item name disables the
                    // gap.
                    return true;
                } else {
                    nowTime = new Date().getTime();
                    GapStatus status = gapStatuses.get(item);
                    if (status == null) {
                        throw new RuntimeException("No contain key=" + item);
                    }

                    // Example: with a 600000 ms gap and finishTime 1000, the item is out of gap
                    // only after nowTime exceeds 601000.
                    if (nowTime - status.finishTime > status.gapDuration) {
                        if (status.retryCount != 0) {
                            if (nowTime - status.lastRetryTime > status.gapDuration) {
                                // retry timeOut
                                return true;
                            } else if (status.retryCount < status.maxRetry) {
                                return true;
                            } else {   // retry count over
                                return false;
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    // Loads the saved state of each item of the group, under lock
    protected static void registerGapGroup(Context context, String group, HashMap<String, TimeGapControlBase.GapStatus> items) {
        synchronized (lock) {
            TimeOfWorld.updateContext(context);

            GapGroup g = null;
            if (gapGroups.containsKey(group)) {
                g = gapGroups.get(group);
            } else {
                g = new GapGroup();
                gapGroups.put(group, g);
                g.prefs = context.getSharedPreferences(group + "_GapControl_v3", Context.MODE_PRIVATE );
                g.name = group;
            }

            Set<String> keys = items.keySet();
            for (String item : keys) {
                GapStatus status = items.get(item);
                // The item's saved state is loaded into the passed object even when the item is a
                // duplicate and gets dropped below.
                status.finishTime = g.prefs.getLong(item + "_onFinish", 0);
                status.retryCount = g.prefs.getLong(item + "_retry", 0);
                status.lastRetryTime = g.prefs.getLong(item + "_onRetry", 0);
                status.retryInfo  = g.prefs.getString(item + "_onRetry", "");

                // The first registration of an item wins; later groups cannot redefine it.
                if (gapStatuses.containsKey(item)) {
                    SentryLogcatAdapter.d(logTag, "Error: Duplicate item! will remain origin set");
                } else {
                    status.prefs = g.prefs;
                    gapStatuses.put(item, status);
                }
            }
        }
    }

    private static boolean isRandomSelected() {
        // Zero marks "not chosen yet"; nextInt(9) plus 1 keeps the value in 1..9, so it is never
        // reset.
        if (randomValue == 0) {
            Random random = new Random();
            randomValue = 1 + random.nextInt(9);
            Log.d(logTag, "Random = " + randomValue);
        }
        return randomValue == 5;
    }

    // call after some event
    public static void recordTime(String item) {
        synchronized (lock) {
            if (!gapStatuses.containsKey(item)) {
                SentryLogcatAdapter.d(logTag, "Error(recordTime): not found key="+item);
                return;
            }

            long t = new Date().getTime();
            GapStatus status = gapStatuses.get(item);
            status.finishTime = t;
            // A success clears the retry count both in memory and in preferences.
            status.retryCount = 0;
            status.prefs.edit().putLong(item + "_onFinish", t).putLong(item + "_retry", 0).apply();
        }
    }

    // waits up to 30s for the world time to become available, must not be called in main thread
    public static void waitForTime() {
        // Blocking on the main thread would stall the UI, so there it only logs and returns
        // immediately.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            SentryLogcatAdapter.d(logTag, "Error: Can not call in main thread");
        } else {
            TimeOfWorld.waitForTime(30 * 1000);
        }
    }
}
