/*
 * Serves a localization interface to bound clients. Each call on the static stub goes to
 * JSLocalizationUtil.instance along with the Application that onCreate captured, and wraps the
 * caller's ILocalizationCallback so results travel back across the binder. onCreate must run
 * before any call, because it sets that Application and starts the util's executor; onDestroy
 * shuts the executor down. The stub and the Application are both static, so every client shares
 * them.
 */
package com.pelravo.js_view_app.services;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.ISyncJSLocalization;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;

public class JSLocalizationService extends Service {

    /**
     * Null until onCreate runs, so any stub call made before then passes null to the util.
     */
    public static Application application;
    /**
     * Created once with the class, so every onBind hands out this same instance; each method only
     * adapts its arguments and delegates.
     */
    public static final ISyncJSLocalization localizationStub = new ISyncJSLocalization.Stub() {

        @Override
        public void requestParams(MiniAppParams miniAppParams, ILocalizationCallback callback) throws RemoteException {
            // Each request gets its own wrapper, which keeps different callers' callbacks apart.
            JSLocalizationUtil.instance.requestParams(application, miniAppParams, new CallbackWrapper(callback));
        }

        @Override
        public void clearCache(String appId) throws RemoteException {
            JSLocalizationUtil.instance.clearCache(application, appId);
        }

        @Override
        public void getLastParams(String appId, ILocalizationCallback callback) throws RemoteException {
            JSLocalizationUtil.instance.getLastParams(application, appId, new CallbackWrapper(callback));
        }

        @Override
        public void loadLocalization(MiniAppParams param, ILocalizationCallback callback) throws RemoteException {
            JSLocalizationUtil.instance.loadLocalization(application, param, new CallbackWrapper(callback));
        }

        @Override
        public void getLocalizedParams(String appId, ILocalizationCallback callback) throws RemoteException {
            JSLocalizationUtil.instance.getLocalizedParams(application, appId, new CallbackWrapper(callback));
        }
    };

    public JSLocalizationService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("JSLocalizationService", "onBind");
        // The generated Stub extends Binder, so this cast succeeds.
        return (IBinder) localizationStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this.getApplication();
        // Pairs with shutdownExecutor in onDestroy.
        JSLocalizationUtil.instance.initExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JSLocalizationUtil.instance.shutdownExecutor();
    }

    /**
     * Adapts util callbacks to the remote interface, but the names do not match one to one:
     * onLoaded reports onParamsReady, onParamsReady reports onParamsUpdated, and onFinished
     * reports onComplete.
     */
    static class CallbackWrapper implements JSLocalizationUtil.LocalizationCallback {
        ILocalizationCallback callback;
        public CallbackWrapper(ILocalizationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int errCode, Exception error) {
            try {
                // With a null remote callback, every notification does nothing.
                if (this.callback == null)return;
                // Only the exception's toString text reaches the client, so its type and stack
                // trace are lost.
                this.callback.onError(errCode, error.toString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoaded(MiniAppParams params) {
            try {
                if (this.callback == null)return;
                this.callback.onParamsReady(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onParamsReady(MiniAppParams params) {
            try {
                if (this.callback == null)return;
                this.callback.onParamsUpdated(params);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFinished() {
            try {
                if (this.callback == null)return;
                this.callback.onComplete();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
