/*
 * Runs the loader as a sticky, bound Android service that owns the LoaderInterfaceImpl singleton.
 * onCreate initializes the singleton and registers two EmbeddedSdkManager methods under string
 * names through reflection. On Android O and later it then promotes itself to the foreground.
 * Bind, unbind, rebind and destroy callbacks are forwarded to the bridge, and destroy ends the
 * whole process.
 */
package com.solvetra.jsview.loader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class LoaderService extends Service {

    private EmbeddedSdkManager sdkManager;
    
    /**
     * Only on API 26+ is a channel created and the service moved to the foreground; older versions
     * skip both.
     */
    private void startForegroundNotification(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel foregroundChannel = new NotificationChannel("com.solvetra.jsview.loader", "JsViewService",NotificationManager.IMPORTANCE_NONE);
            foregroundChannel.setLightColor(Color.BLUE);
            foregroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert nManager != null;
            nManager.createNotificationChannel(foregroundChannel);
            Notification.Builder builder = new Notification.Builder(this,"com.solvetra.jsview.loader");
            Notification notification = builder.setContentTitle("H5引擎服务").setContentText("运行中...")
                    .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.logo_notify_min)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo_notify_large))
                    .build();
            startForeground(1,notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LoaderService", "Received start id " + startId + ": " + intent);
        
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d("LoaderService", "onCreate()'ed");
        super.onCreate();
        // Must run before registerMethod, which is a no-op while the singleton is still null.
        LoaderInterfaceImpl.init(this);

        sdkManager = new EmbeddedSdkManager(this);
        try {
            // getMethod finds only public methods; if either lookup fails, the remaining
            // registrations are skipped and only the error is logged.
            Method mGetVersion = EmbeddedSdkManager.class.getMethod("getVersion");
            mGetVersion.setAccessible(true);
            LoaderInterfaceImpl.registerMethod("EmbeddedSdkGetVersion", sdkManager, mGetVersion);

            Method mExtractSdk = EmbeddedSdkManager.class.getMethod("extractSdk");
            mExtractSdk.setAccessible(true);
            LoaderInterfaceImpl.registerMethod("EmbeddedSdkExtract", sdkManager, mExtractSdk);
        } catch (NoSuchMethodException e) {
            Log.e("LoaderService","Error:",e);
        }

        startForegroundNotification();
    };

    @Override
    public void onDestroy() {
        Log.d("LoaderService", "onDestroy()'ed");
        // The bridge hears about destruction before the framework teardown runs.
        LoaderInterfaceImpl.notifyDestroy();
        super.onDestroy();
        
        // Exiting the process also discards the static singleton, so a restarted service builds a
        // fresh bridge.
        System.exit(0);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("LoaderService", "onBind()'ed");
        // The bridge is notified before the binder is handed back to the client.
        LoaderInterfaceImpl.notifyBind();
        return LoaderInterfaceImpl.getBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("LoaderService", "onUnbind()'ed");
        LoaderInterfaceImpl.notifyUnbind();
        super.onUnbind(intent);
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("LoaderService", "onRebind()'ed");
        LoaderInterfaceImpl.notifyRebind();
        super.onRebind(intent);
    }
}
