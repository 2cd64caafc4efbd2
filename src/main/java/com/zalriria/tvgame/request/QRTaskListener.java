package com.zalriria.tvgame.request;

import com.ali.auth.third.core.model.Session;
import com.zalriria.tvgame.utils.TvGameLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Static registry of QR login listeners, held through weak references so that registering does not
 * keep a listener alive.
 */
public class QRTaskListener {

    /**
     * The key is the listener's hash code as a string. Two listeners with equal hash codes replace
     * each other, and registering the same one twice leaves a single entry.
     */
    private static  HashMap<String, WeakReference<QRResultListener>> listeners = new HashMap<>();

    /**
     * Callbacks run under the class lock while the map is being iterated, so a callback must not
     * register or unregister.
     */
    public static synchronized void notifyQRLoginSuccess(Session session){
        // Listeners that have been collected are skipped, but their entries stay in the map until
        // unregistered.
        for(WeakReference<QRResultListener> listener : listeners.values()){
            TvGameLog.e("QRTaskListener","notifyQRLoginSuccess");
            if(listener.get() != null) {
                listener.get().onQRLoginSuccess(session);
            }
        }
    }

    public static synchronized void notifyQRScanCodeSuccess(int result , String msg){
        for(WeakReference<QRResultListener> listener : listeners.values()){
            if(listener.get() != null) {
                listener.get().onQRScanCodeSuccess(result, msg);
            }
        }
    }

    public static synchronized void notifyQRLoginFail(int result , String msg){
        for(WeakReference<QRResultListener> listener : listeners.values()){
            if(listener.get() != null) {
                listener.get().onQRLoginFailure(result, msg);
            }
        }
    }

    public static synchronized void notifyRefreshQRCode(int result,String msg){
        for(WeakReference<QRResultListener> listener : listeners.values()) {
            if (listener.get() != null) {
                listener.get().onRefreshQRCode(result, msg);
            }
        }
    }


    public static synchronized void registerQRListener(QRResultListener listener){
        listeners.put(""+listener.hashCode(),new WeakReference<>(listener));
    }

    public static synchronized void unregisterQRListener(QRResultListener listener){
        listeners.remove(""+listener.hashCode());
    }

    public interface QRResultListener {

        public void onQRLoginSuccess(Session session);

        public void onQRScanCodeSuccess(int result, String msg);

        public void onQRLoginFailure(int result,String msg);

        public void onRefreshQRCode(int result , String msg);

    }
}
