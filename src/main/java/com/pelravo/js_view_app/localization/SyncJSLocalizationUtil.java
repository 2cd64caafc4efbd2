/*
 * Holds one shared binding state for the ISyncJSLocalization service: the bound interface, a
 * connecting flag and a queue of tasks to run once the service is bound. When the binder arrives,
 * Connection stores the service, runs the queued tasks in insertion order and then empties the
 * queue. On disconnect it clears the service.
 */
package com.pelravo.js_view_app.localization;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class SyncJSLocalizationUtil {
    public static final SyncJSLocalizationUtil instance = new SyncJSLocalizationUtil();
    ISyncJSLocalization service;
    boolean connecting;
    /**
     * Filled while no service is bound and drained by onServiceConnected; each task runs at most
     * once per connection.
     */
    final List<Runnable> pendingTasks = new ArrayList<>();


    private SyncJSLocalizationUtil() {
    }

    static class Connection implements ServiceConnection {
        SyncJSLocalizationUtil owner;

        Connection(SyncJSLocalizationUtil owner) {
            this.owner = owner;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            owner.service = ISyncJSLocalization.Stub.asInterface(iBinder);
            owner.connecting = false;

            // run the tasks queued while the service was not bound yet
            for (Runnable task : owner.pendingTasks) {
                task.run();
            }
            owner.pendingTasks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the service is cleared here, and connecting keeps its value.
            owner.service = null;
        }
    }
}
