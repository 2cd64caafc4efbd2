/*
 * Forwards JsView developer-tools calls to a separate core library that is reached only through
 * reflection on a supplied class loader. initialize must run first: it stores the loader, fills
 * coreMethods with lazily resolved handles, asks the core whether a devtools connection exists,
 * and only then fills networkMethods; with no connection both tables are emptied. The static
 * connected flag it sets gates the later calls, so without a connection they return their default
 * (-1, null or nothing) without touching reflection. Reflective failures are caught and logged
 * under the JsViewPlugin tag rather than thrown to the caller.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsViewDevToolsProxy {
    /**
     * Keys are the core's method names; values stay null until initialize puts a ReflectMethod
     * under each key, so a call made before that reads null and throws inside its try block, where
     * the exception is logged.
     */
    @SuppressWarnings("serial")
    static private final HashMap<String, ReflectMethod> coreMethods = new HashMap<String, ReflectMethod>() {{
            put("HasConnected", null);
            put("SaveDataToCache", null);
            put("SymLinkDataToCache", null);
    }};

    /**
     * Same scheme as coreMethods, but filled only after HasConnected reports true, and each name
     * is looked up on the core's nested Network class.
     */
    @SuppressWarnings("serial")
    static private final HashMap<String, ReflectMethod> networkMethods = new HashMap<String, ReflectMethod>() {{
        put("Create", null);
        put("dataReceived", null);
        put("loadingFailed", null);
        put("loadingFinished", null);
        put("requestWillBeSent", null);
        put("responseReceived", null);
        put("jsvGetType", null);
        put("jsvHttpDataName", null);
    }};

    /**
     * Set by initialize and read by every ReflectMethod when it first resolves its Method.
     */
    private static ClassLoader classLoader;
    /**
     * Result of HasConnected taken during initialize; false until then, which turns the guarded
     * methods into no-ops.
     */
    private static boolean connected;

    private JsViewDevToolsProxy() {
    }

    /**
     * Holds a class name and method name and resolves the Method on demand, caching it so later
     * calls skip the lookup.
     */
    private static class ReflectMethod {

        private String className;
        private String methodName;
        private Method method;

        ReflectMethod(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        public Object invoke(Object target, Class<?>[] parameterTypes, Object... args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // resolve lazily on first call
            if (method == null) {
                // The parameterTypes given on the first call decide which overload is cached;
                // later calls reuse it and ignore the types they pass.
                method = classLoader.loadClass(className).getMethod(methodName, parameterTypes);
                method.setAccessible(true);
            }
            // A static core method is called with a null target; an exception thrown inside the
            // core method arrives wrapped in InvocationTargetException.
            return method.invoke(target, args);
        }
    }

    /**
     * Not guarded by connected, because initialize uses it to set that flag; null types and
     * arguments mean a no-argument method is looked up and invoked, and its Boolean result is
     * unboxed.
     */
    public static boolean HasConnected() {
        boolean isConnected = false;

        try {
            ReflectMethod tempMethod = coreMethods.get("HasConnected");
            Object tempResult = tempMethod.invoke(null, null);
            // Any failure, including a missing class or a null map entry, leaves isConnected
            // false.
            isConnected = ((Boolean)tempResult).booleanValue();
        } catch (Exception e) {
            Log.w("JsViewPlugin", "Failed to call reflect method: " + "HasConnected", e);
        }

        return isConnected;
    }

    public static int SaveDataToCache(String key, byte[] data) {
        // -1 is returned when not connected or when the call fails, otherwise the core's Integer
        // result.
        int result = -1;

        if (connected) {
            try {
                ReflectMethod tempMethod = coreMethods.get("SaveDataToCache");
                Object tempResult = tempMethod.invoke(null,
                                                      new Class[]{String.class, byte[].class},
                                                      key, data);
                result = ((Integer)tempResult).intValue();
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "SaveDataToCache", e);
            }
        }

        return result;
    }

    public static int SymLinkDataToCache(String key, String symbolic_link) {
        int result = -1;

        // Same contract as SaveDataToCache: -1 unless connected and the core call succeeds.
        if (connected) {
            try {
                ReflectMethod tempMethod = coreMethods.get("SymLinkDataToCache");
                Object tempResult = tempMethod.invoke(null,
                                                      new Class[]{String.class, String.class},
                                                      key, symbolic_link);
                result = ((Integer)tempResult).intValue();
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "SymLinkDataToCache", e);
            }
        }

        return result;
    }

    static void initialize(ClassLoader jsc) {
        try {
            String className;
            String methodName;

            classLoader = jsc;

            // core msg
            for(Map.Entry<String, ReflectMethod> method : coreMethods.entrySet()) {
                methodName = method.getKey();
                className = "com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy";
                coreMethods.put(methodName, new ReflectMethod(className, methodName));
            }

            // This is the first reflective call, so it also loads the core class; if that fails,
            // HasConnected logs and returns false and the branch below runs.
            connected = HasConnected();
            if (!connected) {
                Log.i("JsViewPlugin", "JsView Core is not connected with JSIDevTools.");
                // Callers other than HasConnected check connected before reading these maps;
                // HasConnected itself then finds no entry and falls back to false.
                coreMethods.clear();
                networkMethods.clear();
                return;
            }

            // network msg
            for (Map.Entry<String, ReflectMethod> method : networkMethods.entrySet()) {
                methodName = method.getKey();
                // The $ form is the binary name that loadClass needs for a nested class.
                className = "com.solvetra.jsi.JSIDevTools.JSIDevToolsProxy$Network";
                networkMethods.put(methodName, new ReflectMethod(className, methodName));
            }
        } catch (Exception e) {
            Log.w("JsViewPlugin", "JsView Core is not support JSIDevTools.", e);
        }
    }

    /**
     * Wraps one core-side network object per JsView; each instance method forwards its arguments
     * to the same-named method on that object.
     */
    public static class Network {
        /**
         * Stays null when not connected or when the core's Create fails; a later forward with a
         * null target to an instance method then throws and is logged.
         */
        private Object delegate;

        public static class ResourceType {
            static final public String Other = "Other";
        }

        public static Network Create(JsView jsView, boolean enabled) {
            // The view's V8 context handle and the enabled flag are passed to the core's static
            // Create.
            long handle = jsView.getV8ContextHandle();
            Network network = new Network(handle, enabled);
            return network;
        }

        private Network(long handle, boolean enabled) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("Create");
                Object tempResult = tempMethod.invoke(null,
                                                      new Class[]{long.class, boolean.class},
                                                      handle, enabled);
                delegate = tempResult;
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "Create", e);
            }
        }

        public void dataReceived(int size) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("dataReceived");
                tempMethod.invoke(delegate, new Class[]{int.class}, size);
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "dataReceived", e);
            }
        }

        public String jsvGetType(String url, String serverType) {
            // When not connected this returns null, but when the reflective call fails it falls
            // back to serverType; for example, a failing call with serverType "text/html" returns
            // "text/html".
            String result = serverType;

            if (!connected) {
                return null;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("jsvGetType");
                Object tempResult = tempMethod.invoke(delegate,
                                                      new Class[]{String.class, String.class},
                                                      url, serverType);
                result = (String)tempResult;
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "jsvGetType", e);
            }

            return result;
        }

        public String jsvHttpDataName(boolean isMobile) {
            // Null both when not connected and when the call fails.
            String result = null;

            if (!connected) {
                return null;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("jsvHttpDataName");
                Object tempResult = tempMethod.invoke(delegate,
                                                      new Class[]{boolean.class},
                                                      isMobile);
                result = (String)tempResult;
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "jsvHttpDataName", e);
            }

            return result;
        }

        public void loadingFailed(String requestId, String localizedDescription, boolean canceled) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("loadingFailed");
                tempMethod.invoke(delegate,
                                  new Class[]{String.class, String.class, boolean.class},
                                  requestId, localizedDescription, canceled);
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "loadingFailed", e);
            }
        }

        public void loadingFinished(double encodedDataLength) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("loadingFinished");
                tempMethod.invoke(delegate,
                                  new Class[]{double.class},
                                  encodedDataLength);
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "loadingFinished", e);
            }
        }

        public void requestWillBeSent(String requestId, String url, JSONObject request) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("requestWillBeSent");
                tempMethod.invoke(delegate,
                                  new Class[]{String.class, String.class, JSONObject.class},
                                  requestId, url, request);
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "requestWillBeSent", e);
            }
        }

        public void responseReceived(String requestId, int httpStatusCode, String url, JSONObject headers, String mimeType) {
            if (!connected) {
                return;
            }

            try {
                ReflectMethod tempMethod = networkMethods.get("responseReceived");
                // httpStatusCode is autoboxed into the argument array and matched by the int.class
                // entry in the parameter types.
                tempMethod.invoke(delegate,
                                  new Class[]{String.class, int.class, String.class, JSONObject.class, String.class},
                                  requestId, httpStatusCode, url, headers, mimeType);
            } catch (Exception e) {
                Log.w("JsViewPlugin", "Failed to call reflect method: " + "responseReceived", e);
            }
        }
    }

}
