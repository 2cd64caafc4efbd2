/*
 * Client side of a loader service reached through a binder. onBinderConnected wraps the binder and
 * registers a Messenger so the service can push messages back. syncCall blocks for a result
 * bundle. asyncCall sends a numbered request and keeps its callback until a what=2 message with
 * the same seq arrives. what=1 messages go to the single EventListener, and reconnecting or
 * disconnecting resets the pending callbacks.
 */
package com.solvetra.jsview.loader.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.solvetra.jsview.loader.intf.ILoaderInterface;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Iterator;

public class LoaderClient
{
    public interface AsyncCallback
    {
        void onResult(AckInfo info);
    }

    public interface EventListener
    {
        void onEvent(String name, Bundle params);
    }

    /**
     * Decoded ack. status comes from ack_status (Bundle.getInt gives 0 when the key is absent) and
     * data from ack_data. With a null bundle, status stays -1 and data stays null.
     */
    public static class AckInfo
    {
        public AckInfo(Bundle bundle)
        {
            if (bundle != null) {
                status = bundle.getInt("ack_status");
                data = bundle.getBundle("ack_data");
            }
        }

        public int status = -1;
        public Bundle data = null;
    }

    /**
     * Built locally with status -3 when a call to the service throws; the service itself never
     * returns it.
     */
    public static class LostConnectAckInfo extends AckInfo {

        public LostConnectAckInfo() {
            super(null);
            status = -3;
        }
    }

    /**
     * Static, so sequence numbers keep rising across every LoaderClient in the process; the first
     * request uses 1.
     */
    private static int requestSeq = 0;
    private ILoaderInterface loaderInterface = null;
    /**
     * Built through the no-argument Handler constructor during field initialization. Replies are
     * therefore handled on the thread that created this client, and that thread must have a
     * Looper.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    private EventListener eventListener = null;
    /**
     * Maps request seq to its waiting callback; an entry leaves when its ack arrives or when the
     * binder changes.
     */
    private HashMap<Integer, AsyncCallback> callbacks = new HashMap<>();
    String clientName = "" + android.os.Process.myPid();

    public LoaderClient(Context context)
    {
    }

    /**
     * An ack whose seq has no stored callback is dropped, for example one already answered or one
     * sent with a null callback.
     */
    private void handleAck(int seq, String id, Bundle bundle)
    {
        AsyncCallback callback = callbacks.get(Integer.valueOf(seq));
        if (callback != null) {
            callbacks.remove(Integer.valueOf(seq));
            AckInfo ack = new AckInfo(bundle);
            callback.onResult(ack);
        }
    }

    private void dispatchEvent(String name, Bundle params)
    {
        if (eventListener != null)
            eventListener.onEvent(name, params);
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    {
                        Bundle bundle = msg.peekData();
                        String eventName = bundle.getString("name");
                        Bundle params = bundle.getBundle("params");
                        dispatchEvent(eventName, params);
                        break;
                    }

                case 2:
                    {
                        Bundle bundle = msg.peekData();
                        String id = bundle.getString("id");
                        Bundle data = bundle.getBundle("data");
                        int seq = bundle.getInt("seq");
                        handleAck(seq, id, data);
                        break;
                    }
            }
        }
    }

    /**
     * Increments the counter, sends the request, then stores the callback under that seq. Any
     * exception skips the store and reports LostConnectAckInfo at once, including the
     * NullPointerException raised before a binder is connected.
     */
    public void asyncCall(String apiName, Bundle argsBundle, AsyncCallback callback)
    {
        ++requestSeq;
        try {
            Log.d("LoaderClient", "asyncCall cmd-id=" + apiName);
            loaderInterface.sendEvent(apiName, argsBundle, clientName, requestSeq);
            callbacks.put(requestSeq, callback);
        }
        catch (Exception e) {
            SentryLogcatAdapter.e("LoaderClient", "asyncCall Error:", e);
            if (callback != null)
                callback.onResult(new LostConnectAckInfo());
        }
    }

    public void setEventListener(EventListener listener)
    {
        eventListener = listener;
    }

    public void onBinderConnected(IBinder binder)
    {
        if (binder != null) {
            loaderInterface = ILoaderInterface.Stub.asInterface(binder);
            try {
                loaderInterface.registerBinder(clientName, messenger.getBinder());
            } catch (RemoteException e) {
                SentryLogcatAdapter.e("LoaderClient", "Error:", e);
            }
        }
        else {
            loaderInterface = null;
        }

        // Calls pending on the previous connection get an empty ack
        if (!callbacks.isEmpty()) {
            // A fresh map is swapped in before the callbacks run. An asyncCall made from inside a
            // callback then lands in the new map, not in the map being iterated and cleared.
            HashMap<Integer, AsyncCallback> tmp = callbacks;
            callbacks = new HashMap<>();

            Iterator<AsyncCallback> items = tmp.values().iterator();
            while (items.hasNext()) {
                AsyncCallback callback = items.next();
                callback.onResult(new AckInfo(null));
            }

            tmp.clear();
        }
    }

    /**
     * A null reply becomes status -1; any exception, including a missing binder, becomes status
     * -3.
     */
    public AckInfo syncCall(String apiName, Bundle argsBundle)
    {
        AckInfo ack;
        try {
            Log.d("LoaderClient", "syncCall cmd-id=" + apiName);
            Bundle res = loaderInterface.sendCommand(apiName, argsBundle);
            ack = new AckInfo(res);
        }
        catch (Exception e) {
            SentryLogcatAdapter.e("LoaderClient", "syncCall Error:", e);
            ack = new LostConnectAckInfo();
        }

        return ack;
    }
}
