/*
 * A bound service that logs its creation and destruction and returns a new Binder on each bind.
 * When it is destroyed, killProcess ends the whole hosting process, which stops every other
 * component running in that process too.
 */
package com.pelravo.js_view_app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

public class DataService extends Service {

    private Binder binder;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Binder();
        Log.d("DataService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DataService", "onDestroy");
        Process.killProcess(Process.myPid());
    }
}
