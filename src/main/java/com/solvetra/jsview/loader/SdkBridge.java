/*
 * Defines the contract between the loader's Binder layer and the SDK implementation, grouping
 * lifecycle, command, event and method-registration calls.
 */
package com.solvetra.jsview.loader;

import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;

public interface SdkBridge {
    
    //Lifetime
    void onBind();
    void onRebind();
    void onUnbind();
    void onDestroy();
    
    //Sdk control
    Bundle handleCommand(String cmd,Bundle params);
    /**
     * Stores a client-supplied binder under a name.
     */
    void registerBinder(String name,IBinder binder);
    
    //Event dispatcher
    void sendEvent(String eventName,Bundle params,String appId,int viewIndex);
    
    //Method access
    void registerMethod(String name,Object instOrClass,Method method);
}
