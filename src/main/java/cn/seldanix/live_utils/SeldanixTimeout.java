/*
 * Holds one timeout's settings, which same-package code sets directly. A Waiter run on a separate
 * thread sleeps timeoutMs, then posts onTimeout(payload) to its handler unless cancelled is set.
 */
package cn.seldanix.live_utils;

import android.os.Handler;

/**
 * 超时器状态：超时时间、取消标记、超时回调及回调参数
 */
public class SeldanixTimeout {
    boolean cancelled;
    SeldanixTimeoutCallback callback;
    int timeoutMs;
    Object payload;

    static class Waiter implements Runnable {

        Handler handler;
        SeldanixTimeout timeout;

        @Override
        public void run() {
            try {
                Thread.sleep(timeout.timeoutMs);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // Cancellation is seen only after the full sleep; setting it after this check does not
            // stop the callback.
            if (timeout.cancelled) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    timeout.callback.onTimeout(timeout.payload);
                }
            });
        }
    }
}
