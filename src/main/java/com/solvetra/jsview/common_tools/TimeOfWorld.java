/*
 * Supplies a wall-clock time in milliseconds that still works when the device clock is unset.
 * getWorldTime uses System.currentTimeMillis when it is above min_system_time; otherwise it
 * extrapolates from a base pair of world time and elapsedRealtime. That pair is restored from
 * SharedPreferences if it was saved recently in the same boot; otherwise a one-time background
 * sync polls the local clock and then reads an HTTP Date header, saves the result and wakes
 * threads blocked in waitForTime. updateContext must provide a context first, or the saved pair
 * and debug logs are skipped.
 */
package com.solvetra.jsview.common_tools;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeOfWorld
{
    /**
     * Tries the "EEE, dd MMM yyyy HH:mm:ss z" form first and falls back to parseDateString.
     */
    private static long parseHttpDate(String timeString) {
        long time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        try {
            time = sdf.parse(timeString).getTime();
        } catch (ParseException e) {
            time = parseDateString(timeString);
        }
        return time;
    }

    /**
     * Returns 0 and writes a debug log entry when the string matches neither format.
     */
    private static long parseDateString(String timeString) {
        long time;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        try {
            time = sdf.parse(timeString).getTime();
        } catch (ParseException e) {
            time = 0;
            DebugLog debug = new DebugLog("NetTimePErr", true, context);
            debug.putError("time", timeString);
            debug.commit();

            SentryLogcatAdapter.e("TimeOfWorld", "Parse error.", e);
        }
        return time;
    }

    /**
     * baseWorldTime is the world time at the moment elapsedRealtime read baseElapsedTime; 0 means
     * no base is known.
     */
    private static long baseWorldTime = 0;
    private static long baseElapsedTime = 0;
    private static Object lock = new Object();
    private  static Context context = null;
    private static Thread timeThread = null;

    /**
     * Example: a base of 1,000,000 taken at elapsed 5,000, read at elapsed 65,000, gives
     * 1,060,000.
     */
    private static long getElapsedWorldTime() {
        synchronized (lock) {
            if (baseWorldTime == 0) {
                if (context != null) {
                    SharedPreferences sp = context.getSharedPreferences("TimeOfWorld", Context.MODE_PRIVATE);
                    long oldWorldTime = sp.getLong("baseWorldTime", 0);
                    long oldSystemTime = sp.getLong("baseSystemElapsed", 0);
                    Log.d("TimeOfWorld", "Time from sp:"+oldWorldTime+"("+oldSystemTime+")");
                    if (oldWorldTime != 0 && oldSystemTime != 0) {
                        long systemTime = SystemClock.elapsedRealtime();

                        // NOTE: must more than 3 mins
                        if (systemTime > 3 * 60 * 1000 && systemTime > oldSystemTime && (systemTime - oldSystemTime < 10 * 60 * 1000)) {
                            baseWorldTime = oldWorldTime;
                            baseElapsedTime = oldSystemTime;
                        }
                    }
                }

                // timeThreadStarted is checked and set under lock, so at most one sync thread is
                // ever started.
                if (baseWorldTime == 0 && TimeOfWorld.timeThread == null && !timeThreadStarted) {
                    new Thread(() -> {
                        startTimeSync();
                    }).start();
                    timeThreadStarted = true;
                }
            }

            if (baseWorldTime == 0) {
                return 0;
            }

            return baseWorldTime + (SystemClock.elapsedRealtime() - baseElapsedTime);
        }
    }

    // NOTE: 为了可靠性，这里过滤掉错误的时间
    static final long min_system_time = 1548950400000L;
    private static boolean systemTimeDisabled = false;

    /**
     * A clock at or below min_system_time is treated as unset and returns 0.
     */
    private static long getSystemWorldTime() {
        if (systemTimeDisabled) {
            return 0;
        }

        long systemTime = System.currentTimeMillis();
        if (systemTime > min_system_time) {
            return systemTime;
        }

        return 0;
    }

    public static long getWorldTime() {
        long time = getSystemWorldTime();
        if (time == 0) {
            time = getElapsedWorldTime();
        }

        return time;
    }

    private static boolean timeThreadStarted = false;

    // 通过http获取网络时间
    private static long fetchNetTime() {
        // Stays 0 when there is no connection, both attempts fail, or the response is rejected.
        long time_from_net = 0;

        if (!NetConnectionHelper.isNetworkConnected()) {
            return time_from_net;
        }

        URL url = null;
        int tryCount = 2;
        // Two attempts at most; a response of any status ends the loop, while an exception waits
        // 15 seconds before the second attempt.
        while (tryCount > 0) {
            tryCount--;
            try {
                url = new URL("http://www.163.com/favicon.ico");
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestMethod("HEAD");

                urlConn.setConnectTimeout(5 * 1000);
                urlConn.setReadTimeout(5 * 1000);
                // Only a 200 or 206 response is parsed; any other status leaves the result at 0.
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK || urlConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    String time = urlConn.getHeaderField("Date");
                    time_from_net = parseHttpDate(time);

                    DebugLog debug = new DebugLog("NetTime", true, context);
                    debug.put("time", "" + time_from_net);
                    debug.commit();

                    // Network times at or below the same threshold are discarded.
                    if (time_from_net < min_system_time) {
                        time_from_net = 0;
                    }
                }
                break;
            } catch (Exception e) {
                SentryLogcatAdapter.e("TimeOfWorld", "get net time failed.", e);
                DebugLog debug = new DebugLog("NetTimeErr", true, context);
                debug.putError("time", e.getMessage());
                debug.commit();

                SystemClock.sleep(15 * 1000);
            }
        }
        return time_from_net;
    }

    public static void updateContext(Context TContext) {
        // Activity and Service contexts are replaced by their Application; any other context is
        // stored as given.
        if (TContext instanceof Activity) {
            TContext = ((Activity)TContext).getApplication();
        }
        else if (TContext instanceof Service) {
            TContext = ((Service)TContext).getApplication();
        }

        context = TContext;
    }

    private static boolean timeSynced = false;

    /**
     * Runs on the background thread; ten minutes later the main looper starts a new thread for the
     * retry, so the network fetch never runs on the main thread.
     */
    private static void startTimeSync() {
        boolean result = syncTime(true);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            scheduleRetry(result);
        }, 10 * 60 * 1000);
    }

    /**
     * A retry happens only when the first sync reported false.
     */
    private static void retryNetSync(boolean success) {
        if (!success) {
            syncTime(false);
        }
    }

    private static void scheduleRetry(boolean success) {
        new Thread(() -> {
            retryNetSync(success);
        }).start();
    }

    /**
     * With queryLocal it polls the local clock once a second, up to 10 times. Only that path
     * returns true; the network path always returns false, so the delayed retry runs one more
     * network fetch.
     */
    private static boolean syncTime(boolean queryLocal) {
        if (queryLocal) {
            int tryCount = 10;
            while (tryCount > 0) {
                long systemWorldTime = getSystemWorldTime();
                if (systemWorldTime != 0) {
                    baseWorldTime = systemWorldTime;
                    baseElapsedTime = SystemClock.elapsedRealtime();

                    timeSynced = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }

                    return true;
                }

                SystemClock.sleep(1000);
                tryCount--;
            }
        }

        long time_from_net = fetchNetTime();
        Log.d("TimeOfWorld", "time_from_net=" + time_from_net + " time now=" + System.currentTimeMillis());

        synchronized(lock) {
            if (context == null) {
                SentryLogcatAdapter.d("TimeOfWorld", "Error: context is null");
            }

            // A successful fetch is saved with commit; a failed one clears the saved pair, so a
            // later process never reuses an old base.
            if (time_from_net > 0) {
                baseWorldTime = time_from_net;
                baseElapsedTime = SystemClock.elapsedRealtime();
                Log.d("TimeOfWorld", "Save time to sp:"+baseWorldTime+"("+baseElapsedTime+")");
                if (context != null) {
                    context.getSharedPreferences("TimeOfWorld", Context.MODE_PRIVATE).edit().putLong("baseWorldTime", baseWorldTime).putLong("baseSystemElapsed", baseElapsedTime).commit();
                }
            }
            else {
                Log.d("TimeOfWorld", "Clear time in sp, for getting net time failed");
                if (context != null) {
                    context.getSharedPreferences("TimeOfWorld", Context.MODE_PRIVATE).edit().putLong("baseWorldTime", 0).putLong("baseSystemElapsed", 0).commit();
                }
            }

            // Set even after a failed fetch, so waiters wake and later waitForTime calls return at
            // once.
            timeSynced = true;
            lock.notifyAll();
        }

        return false;
    }

    /**
     * Blocks for at most timeout ms, and only when no time is known and no sync has finished;
     * getWorldTime here may itself start the sync thread, and wait releases the lock so syncTime
     * can notify.
     */
    public static void waitForTime(long timeout) {
        synchronized (lock) {
            if (getWorldTime() == 0 && !timeSynced) {
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    SentryLogcatAdapter.e("TimeOfWorld", "wait error:", e);
                }
            }
        }
    }

}
