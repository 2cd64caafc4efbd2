/*
 * Registry of client Messengers keyed by client name, used to push messages to clients.
 * sendAsyncAck sends one client a what=2 message carrying id, seq and data, which matches what
 * LoaderClient's handler reads. fireEvent sends every client a what=1 message with name and
 * params. A failed delivery is logged and the client stays registered.
 */
package com.solvetra.jsview.loader.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class MessengerManager {
    /**
     * A later addClient with the same name replaces the earlier Messenger.
     */
    HashMap<String, Messenger> messengers = new HashMap<>();

    public MessengerManager() {
    }

    public void sendAsyncAck(AsyncCallDispatcher.AsyncCallRequest requestInfo, Bundle result)
    {
        Messenger target = messengers.get(requestInfo.clientName);
        Log.d("MessengerManager", "sendAsyncCallAck: reply ack client_name=" + requestInfo.clientName);
        // An ack for a client name with no Messenger is logged and dropped, with no retry.
        if (target == null) {
            Log.d("MessengerManager", "Lost messenger for name=" + requestInfo.clientName);
        }
        else {
            Bundle outBundle = new Bundle();
            outBundle.putString("id", requestInfo.cmdId);
            outBundle.putInt("seq", requestInfo.seq);
            outBundle.putBundle("data", result);

            Message msg = new Message();
            msg.what = 2;
            msg.setData(outBundle);
            try {
                target.send(msg);
            }
            catch (RemoteException e) {
                Log.e("MessengerManager", "Lost connection warning:", e);
            }
        }
    }

    public void fireEvent(String name, Bundle params)
    {
        // With no clients, the event is dropped before any bundle is built.
        if (messengers.isEmpty()) {
            Log.d("MessengerManager", "no target to fire event.");
            return;
        }

        Log.d("MessengerManager", "fireEvent name=" + name);

        Bundle outBundle = new Bundle();
        outBundle.putString("name", name);
        outBundle.putBundle("params", params);

        Message msg = new Message();
        msg.what = 1;
        msg.setData(outBundle);

        // A RemoteException from one client is logged and the loop goes on to the remaining
        // clients.
        Iterator<String> items = messengers.keySet().iterator();
        while(items.hasNext()) {
            String clientName = items.next();
            Messenger client = messengers.get(clientName);
            try {
                client.send(msg);
            } catch (RemoteException e) {
                Log.d("MessengerManager", "Lost connect for client=" + clientName);
            }
        }
    }

    public void addClient(String clientName, IBinder stub)
    {
        // Rejected when the binder is null; a null client name is still stored.
        if (stub == null) {
            Log.e("MessengerManager", "Invalid params client_name=" + clientName + " binder=" + stub);
            return;
        }

        boolean empty = messengers.isEmpty();
        messengers.put(clientName, new Messenger(stub));
    }
}
