/*
 * Tracks outstanding work with lockers and declares the process idle after a quiet period. Each
 * acquireLocker cancels the pending idle runnable. When the last locker is released, the runnable
 * is rescheduled 10 s out and threads blocked in waitForIdle are woken. When it fires on the main
 * thread, onIdle marks the guard idle and runs callbacks queued by runWhenIdle; later ones are
 * posted directly. init must create the singleton before getInstance is used.
 */
package com.solvetra.jsview.loader.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class IdleGuard {

    private static IdleGuard instance = null;
    /**
     * Static counter appended to locker names, so the first two AsyncApi lockers are AsyncApi_1
     * and AsyncApi_2.
     */
    private static int lockerCount = 1;
    private int idleDelayMs = 10 * 1000;
    private Handler handler;
    private final Object lock = new Object();
    private ArrayList<IdleLocker> lockers = new ArrayList<>();
    private final ArrayList<Runnable> idleCallbacks = new ArrayList<>();
    private boolean idle = false;
    private Runnable idleRunnable = () -> {
        onIdle();
    };

    private IdleGuard()
    {
        handler = new Handler(Looper.getMainLooper());

        // Schedules the first idle check, so if no locker is ever taken the guard goes idle 10 s
        // after creation.
        handler.postDelayed(idleRunnable, idleDelayMs);
    }

    private void onIdle()
    {
        synchronized(idleCallbacks) {

            idle = true;
            Iterator<Runnable> cbList = idleCallbacks.iterator();
            while(cbList.hasNext()) {
                Runnable cb = cbList.next();
                cb.run();
            }
            idleCallbacks.clear();
        }
    }

    public static void init()
    {
        if (instance == null) {
            instance = new IdleGuard();
        }
        else {
            Log.d("IdleGuard", "Warning: Already inited");
        }
    }

    public static IdleGuard getInstance()
    {
        if (instance == null) {
            // Logs but still returns null, so a caller that dereferences the result fails with
            // NullPointerException.
            Log.e("IdleGuard", "Error: NOT inited");
        }
        return instance;
    }

    public class IdleLocker {
        String name;
        IdleLocker(String name)
        {
            this.name = name + "_" + lockerCount++;
        }

        public void release()
        {
            synchronized(lock) {
                Log.d("IdleGuard", "Locker done:" + this.name);
                lockers.remove(this);

                if (lockers.isEmpty()) {
                    handler.postDelayed(idleRunnable, idleDelayMs);
                    lock.notifyAll();
                }
            }
        }
    }

    IdleLocker acquireLocker( @NotNull String name)
    {
        IdleLocker locker = new IdleLocker(name);

        synchronized(lock) {
            Log.d("IdleGuard", "Locker created:" + locker.name);
            lockers.add(locker);
            handler.removeCallbacks(idleRunnable);
        }

        return locker;
    }

    void waitForIdle()
    {
        synchronized(lock)
        {
            if (!lockers.isEmpty()) {
                try {
                    // Waits only while lockers exist, until notifyAll fires when the last one is
                    // released. An interrupt is logged and ends the wait early.
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.e("IdleGuard", "Error: waitForIdle,", e);
                }
            }
        }
    }

    void runWhenIdle(Runnable runnable)
    {
        synchronized(idleCallbacks) {
            if (idle) {
                handler.post(runnable);
            }
            else {
                idleCallbacks.add(runnable);
            }
        }
    }

}
