/*
 * Wraps an object that exposes invokeFunc(Object[]) and calls that method reflectively. The Method
 * is cached per invoker class in static fields under a lock on JsPromise.class, so wrappers of the
 * same class reuse one lookup.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * JS Object 回调包装类
 *   通过反射调用内部 invoker 对象的 invokeFunc()，执行 JS 回调。
 */
public class JsFuncInvoker {
    private static final String TAG = "ViewJsFuncInvoke";

    private static Class<?> sCacheInnerInvokerClazz;
    private static Method sCacheInvokeFunc;

    private Method mInvokerFunc;
    private Object mInnerInvokerObject;

    public JsFuncInvoker(Object jsInvoker) {
        mInvokerFunc = null;
        mInnerInvokerObject = null;
        ensureMethods(jsInvoker);
        mInnerInvokerObject = jsInvoker;
    }

    private void ensureMethods(Object jsInvoker) {
        // 按 invoker 的类缓存反射得到的 invokeFunc 方法
        synchronized (JsPromise.class) {
            Class<?> newClazz = jsInvoker.getClass();
            // When the invoker class changes, the method is looked up again; a failed lookup is
            // only logged.
            if (sCacheInnerInvokerClazz != newClazz) {
                Log.d(TAG, "reset invoker methods " + newClazz);

                try {
                    sCacheInvokeFunc = newClazz.getMethod("invokeFunc", Object[].class);
                    sCacheInvokeFunc.setAccessible(true);
                } catch (Exception e) {
                    Log.e(TAG, "Get invoke function failed,", e);
                }
                sCacheInnerInvokerClazz = newClazz;
            }
            mInvokerFunc = sCacheInvokeFunc;
        }
    }

    public void invokeFunc(Object... argv) {
        try {
            // The varargs array is wrapped as the single argument so reflection passes it as the
            // one Object[] parameter instead of spreading its elements.
            Object[]  wrapped = new Object[1];
            wrapped[0] = argv;
            mInvokerFunc.invoke(mInnerInvokerObject, wrapped);
        } catch (Exception e) {
            Log.e(TAG, "Error: call invoke failed,", e);
        }
    }
}
