package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * JS Promise 包装类
 *   内核创建本类（类由 JsPromiseManager.setPromiseClass 传入），通过反射调用内部 promise 对象的
 *   resolve()/reject()，结束 JS 端的 Promise。
 */
public class JsPromise {
    private static final String TAG = "JsPromise";

    private final Object mInnerPromise;
    private Method mResolve;
    private Method mReject;

    public JsPromise(Object innerPromise) {
        mInnerPromise = innerPromise;
        try {
            mResolve = innerPromise.getClass().getMethod("resolve", String.class);
            mReject = innerPromise.getClass().getMethod("reject", String.class);
        } catch (Exception e) {
            Log.e(TAG, "Get promise functions failed,", e);
        }
    }

    public void resolve(String result) {
        call(mResolve, result);
    }

    public void reject(String reason) {
        call(mReject, reason);
    }

    private void call(Method m, String arg) {
        try {
            m.invoke(mInnerPromise, arg);
        } catch (Exception e) {
            Log.e(TAG, "Error: call promise failed,", e);
        }
    }
}
