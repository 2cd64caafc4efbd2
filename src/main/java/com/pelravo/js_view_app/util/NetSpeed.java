/*
 * Samples the device's total received bytes on a main-looper handler and turns each delta into a
 * KB-per-second figure. A runnable that reposts itself calls updateSpeed one second after schedule
 * and then every two seconds. Each sample is stored under the lock for getSpeed and pushed, on the
 * main thread, to up to four registered listeners.
 */
package com.pelravo.js_view_app.util;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

public class NetSpeed {

    private static NetSpeed instance;

    /**
     * Four fixed slots, where a null slot is free.
     */
    private int maxListeners = 4;
    private OnNetSpeedRefreshListener[] listeners = new OnNetSpeedRefreshListener[]{
            null, null, null, null
    };

    private Handler handler = new Handler(Looper.getMainLooper());
    private long totalBytes = 0L;
    private long lastTotalBytes = 0L;
    private float speedKb = 0;
    private final Object lock = new Object();

    public static NetSpeed getInstance(){
        if( instance == null )
            instance = new NetSpeed();
        return instance;
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            updateSpeed();
            handler.postDelayed(refreshTask, 2000);
        }
    };

    private void updateSpeed(){
        totalBytes = TrafficStats.getTotalRxBytes();
        // The first sample compares against zero, so its delta is every byte received since boot;
        // the size check drops it when that exceeds 100000000.
        long spread = totalBytes - lastTotalBytes;
        lastTotalBytes = totalBytes;
        // Integer division by 2 KB over the two-second interval: e.g. 10240 bytes gives 10240 /
        // 2048 = 5, and any remainder is truncated.
        final long k = 2 * 1024;
        // ignore implausibly large deltas
        if( spread > 100000000 )
            return;
        synchronized (lock){
            // bytes received over the 2 second interval, as KB per second
            speedKb = spread / k;
        }
        for(int i=0;i<maxListeners;++i) {
            OnNetSpeedRefreshListener listener = listeners[i];
            if( listener != null )
                listener.onSpeedRefresh(speedKb);
        }
    }

    public NetSpeed(){
        initFields();
        schedule();
    }

    private void initFields() {
    }

    public float getSpeed(){
        synchronized (lock){
            return speedKb;
        }
    }

    public void schedule() {
        // Removing first keeps repeated calls from stacking parallel polling loops.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }

    /**
     * Fills the first free slot. With all four taken the listener is silently dropped, and
     * registering the same one twice uses two slots.
     */
    public void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener){
        for(int i=0;i<maxListeners;++i) {
            OnNetSpeedRefreshListener l = listeners[i];
            if( l == null ){
                listeners[i] = listener;
                break;
            }
        }
    }

    public void removeOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener){
        for(int i=0;i<maxListeners;++i){
            if( listeners[i] == listener ){
                listeners[i] = null;
                break;
            }
        }
    }

    public interface OnNetSpeedRefreshListener{
        void onSpeedRefresh(float kb);
    }
}
