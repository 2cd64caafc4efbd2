/*
 * Process-wide singleton that, after a 60-second countdown, hands shutdown to
 * IdleGuard.runWhenIdle, which stops LoaderService through an explicit intent and kills the
 * current process. init() must run first and on the main thread, and getInstance() returns null
 * until it has. pause() cancels any pending countdown and resume() restarts it from the full
 * timeout. The constructor posts nothing and paused starts false, so no countdown runs until
 * pause() and then resume() have been called.
 */
package com.solvetra.jsview.loader.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ServiceTerminator {
    private static ServiceTerminator instance;
    private Runnable terminateTask;
    private Context context;
    private Handler handler;
    /**
     * Delay between resume() and the termination attempt: 60*1000 = 60000 ms, one minute.
     */
    private int timeoutMillis = 60*1000;
    private boolean paused = false;

    // Must be called in UI thread
    private ServiceTerminator(Context context) {
        this.context = context;
        // A no-argument Handler binds to the current thread's Looper, so the countdown runs on the
        // thread that called init().
        handler = new Handler();
        terminateTask = () -> stopOnWorker();
    }

    public static void init(Context context){
        // Repeated calls keep the first instance and its context.
        if(instance != null){
            return;
        }

        // This only logs; construction still goes ahead, and the Handler binds to the caller's
        // Looper or throws if that thread has none.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("SST", "ERROR: should int in main thread");
        }
        instance = new ServiceTerminator(context);
    }

    /**
     * Returns null and logs if init() was never called, so callers must check.
     */
    public static ServiceTerminator getInstance(){
        if(instance == null){
            Log.e("SST","Need init()");
        }
        return instance;
    }

    private void stopOnWorker() {
        // 等到所有任务执行完毕（空闲）时再关闭服务
        IdleGuard.getInstance().runWhenIdle(()->{onTerminate();});
    }

    private void onTerminate() {
        stopServiceAndKill();
    }

    private void stopServiceAndKill() {
        Log.d("SST", "Stopping self...");

        final Intent intent = new Intent();
        // The service is named by package and class, so this stops LoaderService whichever
        // component triggered the countdown.
        ComponentName componentName = new ComponentName(
                "com.solvetra.jsview.loader",
                "com.solvetra.jsview.loader.LoaderService");
        intent.setComponent(componentName);
        context.stopService(intent);

        // 直接结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void pause() {
        if (!paused) {
            Log.d("SST", "Pause terminator");
            paused = true;

            // 移除定时终止任务，resume()时重新post
            handler.removeCallbacks(terminateTask);
        }
    }

    public void resume() {
        if (paused) {
            Log.d("SST", "Resume terminator");
            paused = false;

            // 重新计时，超时后终止
            handler.postDelayed(terminateTask, timeoutMillis);
        }
    }
}
