/*
 * Binds a callback to one native acknowledgement event identified by view id, event id and name.
 * The constructor registers this object with the core proxy together with the reflected
 * onEventFromCore method, the core calls that method with a Bundle, and recycle removes the same
 * registration using the stored identifiers.
 */
package com.solvetra.jsview;

import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 收听一个原生事件回调的类，通过 jsview.listenerToAckEvent() 创建，构造时向内核 JsViewCoreProxy 注册自己，
 * 内核通过反射调用 onEventFromCore() 回传事件
 */
public class AckEventListener {
    public interface AckEventCallback {
        void onEvent(Bundle payload);
    }

    private JsViewCoreProxy coreProxy;
    private AckEventCallback callback;
    private int viewId;
    private int eventId;
    private String eventName;

    AckEventListener(JsViewCoreProxy proxy, int viewId, int eventId, String eventName, AckEventCallback callback) {
        coreProxy = proxy;
        this.callback = callback;
        this.viewId = viewId;
        this.eventId = eventId;
        this.eventName = eventName;
        proxy.addAckEventListener(viewId, eventId, eventName, this, getCallbackMethod());
    }

    private static Method callbackMethod;

    /**
     * Looks up onEventFromCore once and caches it in a static field; if the lookup fails it logs
     * and returns null, and a later call tries the lookup again.
     */
    private static Method getCallbackMethod() {
        if (callbackMethod == null) {
            try {
                callbackMethod = AckEventListener.class.getDeclaredMethod("onEventFromCore", Bundle.class);
                callbackMethod.setAccessible(true);
            } catch(NoSuchMethodException e) {
                Log.e("EventListener", "Error: failed get method, may cause by minify");
            }
        }
        return callbackMethod;
    }

    // 被反射调用，不能被 proguard
    void onEventFromCore(Bundle arg) {
        if (callback != null) {
            callback.onEvent(arg);
        }
    }

    public void recycle() {
        coreProxy.removeAckEventListener(viewId, eventId, eventName, this);
    }
}
