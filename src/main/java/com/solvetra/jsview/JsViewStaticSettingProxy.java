/*
 * Calls static setting methods on a class supplied at runtime through setStaticSettingClass, using
 * reflection and a slot list like the core proxy's. addFont is the one entry point and uses slot
 * 0. The first invoke resolves the named public static method with the declared parameter types
 * and caches it. Calls run immediately on the caller's thread; with no class set they are logged
 * and dropped, not queued.
 */
package com.solvetra.jsview;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class JsViewStaticSettingProxy {
    /**
     * Holds every StaticCall slot by id and grows in blocks of ten; for id 0 an empty list grows
     * to ten entries.
     */
    private ArrayList<StaticCall> fontCalls = new ArrayList<>();
    private Class<?> staticSettingClass = null;

    public void setStaticSettingClass(Class<?> clz){
        staticSettingClass = clz;
    }

    public void addFont(String key, Typeface font) {
        StaticCall call = getCall(0);
        if (!call.isPrepared()) {
            call.setParamTypes(String.class, Typeface.class);
            call.setMethodName("addFont");
        }
        call.invoke(key, font);
    }

    // Slots are allocated in blocks of ten, indexed by call id
    private StaticCall getCall(int id) {
        if (id > fontCalls.size() - 1) {
            int alloc_size = 10 * (id / 10 + 1);
            int start_index = fontCalls.size();
            fontCalls.ensureCapacity(alloc_size);
            for (int i = start_index; i < alloc_size; i++) {
                fontCalls.add(null);
            }
        }
        StaticCall call = fontCalls.get(id);
        if (null == call) {
            call = new StaticCall();
            fontCalls.set(id, call);
        }
        return call;
    }

    private class StaticCall {
        private Method method = null;
        private Class<?>[] paramTypes = null;
        private String methodName = null;

        public void setMethodName(String name) {
            methodName = name;
        }

        public void setParamTypes(Class<?>... clzs) {
            paramTypes = clzs;
        }

        public void invoke(Object... params) {
            // Checked before resolution, so a call made before the class is set leaves methodName
            // in place and a later call can still resolve it.
            if(staticSettingClass == null){
                Log.e("JsViewStaticSettingP", "mJsViewStaticSetting is null");
                return;
            }
            try {
                if (null == method) {
                    if (null == methodName) {
                        throw new RuntimeException("Error: Method name has not set!");
                    }
                    Log.d("JsViewStaticSettingP", "build function:" + methodName);
                    if (params.length > 0) {
                        Class[] paramTypes = this.paramTypes;
                        if (null == paramTypes) {
                            paramTypes = new Class[params.length];
                            for (int i = 0; i < params.length; i++) {
                                paramTypes[i] = params[i].getClass();
                            }
                        }
                        method = staticSettingClass.getMethod(methodName, paramTypes);
                    } else {
                        method = staticSettingClass.getMethod(methodName);
                    }
                    method.setAccessible(true);
                    paramTypes = null;
                    methodName = null;
                }
                if (null != method) {
                    // The receiver is null because the method is static; any exception, from the
                    // lookup or from the call, is logged and swallowed.
                    method.invoke(null, params);
                }
            } catch (Exception e) {
                Log.e("JsViewStaticSettingP", "invoke method error", e);
            }
        }

        /**
         * True from setMethodName on, so addFont declares its types only on the first call.
         */
        public boolean isPrepared() {
            return (method != null || methodName != null);
        }
    }
}
