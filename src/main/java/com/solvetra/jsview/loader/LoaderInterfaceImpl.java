/*
 * Keeps one process-wide Binder stub that hands AIDL calls and service lifecycle events to a
 * CoreProxy bridge. The service calls init first, then the static notify and registerMethod
 * helpers, which do nothing while no instance exists. Remote clients reach the same instance
 * through getBinder, and each registerBinder, sendCommand or sendEvent call is forwarded to the
 * bridge unchanged.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.solvetra.jsview.loader.intf.ILoaderInterface;

import java.lang.reflect.Method;

import jsv.proxy.CoreProxy;

public class LoaderInterfaceImpl extends ILoaderInterface.Stub {

    SdkBridge bridge;
    private LoaderInterfaceImpl(Context context) {
        bridge = new CoreProxy(context);
    }

    /**
     * Created by the first init call only; later calls keep the bridge built from that first
     * context.
     */
    static LoaderInterfaceImpl instance = null;
    
    public static void init(Context context) {
        if(null==instance) {
            instance = new LoaderInterfaceImpl(context);
        }
    }

    /**
     * The notify helpers and registerMethod silently do nothing before init, so calls made too
     * early are lost.
     */
    public static void notifyDestroy() {
        if(null!=instance) {
            instance.bridgeDestroy();
        }
    }

    public static void notifyUnbind() {
        if(null!=instance) {
            instance.bridgeUnbind();
        }
    }

    public static void notifyBind() {
        if(null!=instance) {
            instance.bridgeBind();
        }
    }
    
    public static void notifyRebind() {
        if(null!=instance) {
            instance.bridgeRebind();
        }
    }
    
    public static void registerMethod(String name,Object instOrClass,Method method) {
        if(null!=instance) {
            instance.bridgeRegisterMethod(name, instOrClass, method);
        }
    }
    
    /**
     * Calls init first, so the returned binder is never taken from a null instance.
     */
    public static IBinder getBinder(Context context) {
        init(context);

        return instance.asBinder();
    }

    private void bridgeDestroy() {
        bridge.onDestroy();
    }
    
    private void bridgeUnbind() {
        bridge.onUnbind();
    }
    
    private void bridgeBind() {
        bridge.onBind();
    }
    
    private void bridgeRebind() {
        bridge.onRebind();
    }

    private void bridgeRegisterMethod(String name,Object instOrClass,Method method) {
        bridge.registerMethod(name, instOrClass, method);
    }
    
    
    /**
     * The three AIDL methods pass their arguments straight to the bridge with no checks or
     * translation.
     */
    @Override
    public void registerBinder(String name, IBinder binder) {
        bridge.registerBinder(name, binder);
    }

    @Override
    public Bundle sendCommand(String cmd, Bundle params) {
        return bridge.handleCommand(cmd, params);
    }

    @Override
    public void sendEvent(String eventName, Bundle params, String appId, int viewIndex) {
        bridge.sendEvent(eventName, params, appId, viewIndex);
    }
}
