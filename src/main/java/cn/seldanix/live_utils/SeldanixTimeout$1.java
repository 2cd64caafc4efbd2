package cn.seldanix.live_utils;

import android.os.Handler;

class SeldanixTimeout$1 implements Runnable {

	Handler handler;
    SeldanixTimeout timeout;

    @Override
    public void run() {
        try {
            Thread.sleep(timeout.timeoutMs);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Checked once, after the sleep. Cancelling after the post still lets onTimeout run.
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
