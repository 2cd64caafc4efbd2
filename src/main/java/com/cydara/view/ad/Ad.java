/*
 * Base for splash ads that forwards start and end events to an optional AdListener. Each dispatch
 * method does nothing when the listener is null. Otherwise it posts the callback on the handler,
 * creating one on the main looper if no subclass has set it, so the listener runs later on that
 * handler's thread.
 */
package com.cydara.view.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * 一个开屏广告的抽象
 */
public abstract class Ad {
    protected Handler handler;

    protected AdListener listener;

    protected void dispatchStart() {
        if (listener != null) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdStart();
                }
            });
        }

    }

    protected void dispatchEnd() {
        if (listener != null) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdEnd();
                }
            });
        }
    }

    public interface AdListener {
        void onAdStart();

        void onAdEnd();
    }

}
