/*
 * Forwards calls from the host side to a core view object that is reached only through reflection,
 * so the core's class need not be visible here. Each public method owns a fixed slot id in
 * pendingCalls. On first use it records the core method name and, where needed, the declared
 * parameter types, and later uses reuse the resolved Method. attachView stores the core
 * FrameLayout; until then, asynchronous calls are handed to CoreSlot.runWhenReady. Calls marked
 * sync run at once on the caller's thread and are dropped with an error log before attachView.
 */
package com.solvetra.jsview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代理访问存在于Core中的函数调用
 * 目的是：由于JsViewCore使用独立类加载器加载，JsView中不能直接调用Core类，
 * 所以对Core的调用通过反射代理完成
 */
public class JsViewCoreProxy {
    /**
     * One lazily created CoreCall per slot id; the list grows in blocks of ten and unused slots
     * stay null until getCall fills them.
     */
    private ArrayList<CoreCall> pendingCalls = new ArrayList<>();

    /**
     * Receives tasks through runWhenReady while coreView is still null.
     */
    private CoreSlot core;
    /**
     * Set by attachView; a non-null value is what isCoreReady reports and what lets calls run at
     * once on the main thread.
     */
    private FrameLayout coreView;
    /**
     * Used to move calls made off the main looper onto it.
     */
    private Handler mainHandler;

    JsViewCoreProxy(CoreSlot core, Handler mainHandler){
        this.core = core;
        this.mainHandler = mainHandler;
    }
    /**
     * 代理java与js交互
     */
    public void addJavascriptInterface(Object object, String interfaceName) {
        Log.v("JsViewCoreProxy", "JsView.addJavascriptInterface()");
        // Object and String are declared so the lookup matches the core signature whatever the
        // runtime class of the passed object; without them the types would come from getClass() of
        // each argument.
        CoreCall call = getCall(0);
        if (!call.isPrepared()) {
            call.setParamTypes(Object.class, String.class);
            call.setMethodName("addJavascriptInterface");
        }
        call.invoke(object, interfaceName);
    }

    public void  evaluateJavascript(String script){
        // No parameter types are set, so the lookup uses the runtime class of the argument, String
        // for a script; a null script fails getClass() during resolution, the error is logged and
        // the call is skipped.
        CoreCall call = getCall(1);
        if(!call.isPrepared()){
            call.setMethodName("evaluateJavascript");
        }
        call.invoke(script);
    }

    public void setAppUrl(String url) {
        CoreCall call = getCall(4);
        if (!call.isPrepared()) {
            call.setMethodName("setAppUrl");
        }
        call.invoke(url);
    }

    /**
     * load start url
     */
    public void loadUrl(String url, Runnable callback) {
        final long loadStartTime = System.currentTimeMillis();
        Log.v("JsViewCoreProxy", "JsView.loadUrl() url=[" + url + "]");
        Log.v("JsViewCoreProxy", "JsView.loadUrl() start timestamp=" + loadStartTime);
        CoreCall call = getCall(5);
        if (!call.isPrepared()) {
            call.setParamTypes(String.class, Runnable.class);
            call.setMethodName("loadUrl");
        }
        call.invoke(url, callback);
    }

    public void enableAntiAliasing(boolean enable){
        CoreCall call = getCall(22);
        if (!call.isPrepared()) {
            // boolean.class is the primitive type; a lookup from the boxed argument would give
            // Boolean.class and would not match a method taking a primitive boolean, so primitive
            // parameters need explicit types.
            call.setParamTypes(boolean.class);
            call.setMethodName("enableAntiAliasing");
        }
        call.invoke(enable);
    }

    public void changeKeyEventSyncAction(boolean enableSync) {
        CoreCall call = getCall(15);
        if (!call.isPrepared()) {
            call.setParamTypes(boolean.class);
            call.setMethodName("changeKeyEventSyncAction");
        }
        call.invoke(enableSync);
    }

    public void setUrlParameter(String value) {
        CoreCall call = getCall(14);
        if (!call.isPrepared()) {
            call.setMethodName("setUrlParameter");
        }
        call.invoke(value);
    }

    public void setCanvasViewMode(String value) {
        CoreCall call = getCall(12);
        if (!call.isPrepared()) {
            call.setMethodName("setCanvasViewMode");
        }
        call.invoke(value);
    }

    public void enableFpsDisplay(boolean enable) {
        CoreCall call = getCall(13);
        if (!call.isPrepared()) {
            call.setParamTypes(boolean.class);
            call.setMethodName("enableFpsDisplay");
        }
        call.invoke(enable);
    }

    public long getV8ContextHandle() {
        // The result is read back from this Bundle under "Handle" after the call; a missing key
        // yields 0, as when the sync call is skipped before attachView.
        Bundle params = new Bundle();
        CoreCall call = getCall(33);
        if (!call.isPrepared()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("getV8ContextHandle");
            // Sync so the Bundle is filled before getLong runs; an asynchronous call could still
            // be queued when this method returns.
            call.setSync();
        }
        call.invoke(params);
        return params.getLong("Handle");
    }

    public void warmLoad(String url) {
        CoreCall call = getCall(27);
        if (!call.isPrepared()) {
            call.setParamTypes(String.class);
            call.setMethodName("warmLoad");
        }
        call.invoke(url);
    }

    private void attachToActivity(Activity top) {
        CoreCall call = getCall(11);
        if (!call.isPrepared()) {
            call.setParamTypes(Activity.class);
            // The core method name, attachToActivityStatus, differs from this wrapper's name; this
            // is only called from attachView.
            call.setMethodName("attachToActivityStatus");
        }
        call.invoke(top);
    }

    public void focusView() {
        CoreCall call = getCall(23);
        if (!call.isPrepared()) {
            call.setMethodName("focusView");
        }
        call.invoke();
    }

    public void setJsExceptionListener(JsView.JsViewOnJsException jsExceptionClbk, Class<?> coreViewExceptionClz) {
        CoreCall call = getCall(31);
        if (!call.isPrepared()) {
            // Declared as Object and Class so the lookup does not depend on the host callback
            // interface type.
            call.setParamTypes(Object.class, Class.class);
            call.setMethodName("setJsExceptionListener");
        }
        call.invoke(jsExceptionClbk, coreViewExceptionClz);
    }

    public void testProxyException() {
        CoreCall call = getCall(32);
        if (!call.isPrepared()) {
            call.setMethodName("testProxyException");
        }
        call.invoke();
    }

    public void reload(){
        CoreCall call = getCall(6);
        if(!call.isPrepared()){
            call.setMethodName("reload");
        }
        call.invoke();
    }

    public void updateNetStatus(Bundle data) {
        CoreCall call = getCall(25);
        if (!call.isPrepared()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("updateNetStatus");
        }
        call.invoke(data);
    }

    public void screenShot(final JsView.ScreenShotCallback callback) {
        // Deferred through runOnCoreThread, so the reflective lookup in callScreenShot is also
        // delayed until the main thread and an attached core.
        runOnCoreThread(() -> callScreenShot(callback));
    }
    /**
     * Cached onScreenShotDone(int, int, IntBuffer) of the callback interface; found once and
     * reused for every screenshot.
     */
    Method screenShotMethod = null;
    private void callScreenShot(JsView.ScreenShotCallback callback) {
        if (screenShotMethod == null) {
            try {
                // The core gets the callback together with this Method instead of the interface
                // type; if the lookup fails the error is logged and no screenshot is requested.
                screenShotMethod = JsView.ScreenShotCallback.class.getDeclaredMethod("onScreenShotDone", int.class, int.class, IntBuffer.class);
                screenShotMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }
        CoreCall call = getCall(7);
        if(!call.isPrepared()){
            call.setParamTypes(Object.class, Method.class);
            call.setMethodName("screenShot");
        }
        call.invoke(callback, screenShotMethod);
    }
    public void toggleViewVisible(int visibility) {
        CoreCall call = getCall(24);
        if (!call.isPrepared()) {
            call.setParamTypes(int.class);
            call.setMethodName("toggleViewVisible");
        }
        call.invoke(visibility);
    }
    public void loadAppConfigFromUrl(final String url, final JsView.RemoteAppConfigCallback callback) {
        runOnCoreThread(() -> loadAppConfigFromUrlInternal(url, callback));
    }
    /**
     * Cached onResult(Bundle) of the remote config callback, resolved on first use like
     * screenShotMethod.
     */
    Method remoteConfigMethod = null;
    private void loadAppConfigFromUrlInternal(String url, JsView.RemoteAppConfigCallback callback) {
        if (remoteConfigMethod == null) {
            try{
                remoteConfigMethod = JsView.RemoteAppConfigCallback.class.getDeclaredMethod("onResult", Bundle.class);
                remoteConfigMethod.setAccessible(true);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "", e);
                return;
            }
        }
        CoreCall call = getCall(28);
        if (!call.isPrepared()) {
            // Order must match the core method: url, callback as Object, then the Method used to
            // deliver the result.
            call.setParamTypes(String.class, Object.class, Method.class);
            call.setMethodName("loadAppConfigFromUrl");
        }
        call.invoke(url, callback, remoteConfigMethod);
    }

    /**
     * 动态加载授权信息
     */
    public void saveAuthorityData(int response, JSONArray amias) {
        CoreCall call = getCall(17);
        if (!call.isPrepared()) {
            call.setParamTypes(String.class, JSONArray.class);
            call.setMethodName("saveAuthorityData");
        }
        // A response of 1 becomes "success"; any other value, such as 0 or -1, becomes "failed".
        call.invoke((1 == response) ? "success" : "failed", amias);
    }

    /**
     * 给view注册js回调
     */
    public void addAckEventListener(int sequence, int view, String methodName, Object objectTarget, Method methodToRun ) {
        CoreCall call = getCall(18);
        if (!call.isPrepared()) {
            // Five explicit types, two of them primitive int, so the boxed Integer arguments still
            // match the core signature.
            call.setParamTypes(int.class, int.class, String.class, Object.class, Method.class);
            call.setMethodName("addAckEventListener");
        }
        call.invoke(sequence, view, methodName, objectTarget, methodToRun);
    }

    public void removeAckEventListener(int sequence, int view, String methodName, Object jsObjectToRemove) {
        CoreCall call = getCall(19);
        if (!call.isPrepared()) {
            call.setParamTypes(int.class, int.class, String.class, Object.class);
            call.setMethodName("removeAckEventListener");
        }
        call.invoke(sequence, view, methodName, jsObjectToRemove);
    }

    public void setUiFixedSize(int fixedViewWidth, int fixedViewHeight) {
        CoreCall call = getCall(30);
        if (!call.isPrepared()) {
            call.setParamTypes(int.class, int.class);
            call.setMethodName("setUiFixedSize");
        }
        call.invoke(fixedViewWidth, fixedViewHeight);
    }

    public void closeView() {
        CoreCall call = getCall(29);
        if (!call.isPrepared()) {
            call.setMethodName("closeView");
        }
        call.invoke();
    }

    public boolean isCoreReady() {
        // Reflects only whether attachView last stored a non-null view.
        return coreView != null;
    }
    public void addDynamicJavascriptInterface(final Object object, final String interfaceName) {
        Log.v("JsViewCoreProxy", "JsView.addDynamicJavascriptInterface()");
        CoreCall call = getCall(16);
        if (!call.isPrepared()) {
            call.setParamTypes(Object.class, String.class);
            call.setMethodName("addDynamicJavascriptInterface");
        }
        call.invoke(object, interfaceName);
    }

    public void prepareAppConfig(Runnable callback) {
        CoreCall call = getCall(20);
        if (!call.isPrepared()) {
            call.setParamTypes(Runnable.class);
            call.setMethodName("prepareAppConfig");
        }
        call.invoke(callback);
    }

    public void loadBasicJs() {
        CoreCall call = getCall(2);
        if (!call.isPrepared()) {
            call.setMethodName("loadBasicJs");
        }
        call.invoke();
    }
    public void getAppConfig(Bundle params) {
        CoreCall call = getCall(21);
        if (!call.isPrepared()) {
            call.setParamTypes(Bundle.class);
            call.setMethodName("getAppConfig");
            // Sync, so params is filled before this method returns; before attachView the call is
            // logged and params is left unchanged.
            call.setSync();
        }
        call.invoke(params);
    }
    /**
     * warm up
     */
    public void warmUp(String type) {
        CoreCall call = getCall(26);
        if (!call.isPrepared()) {
            call.setParamTypes(String.class);
            call.setMethodName("warmUp");
        }
        call.invoke(type);
    }

    public void fulfillUrl(String value, Runnable callback){
        CoreCall call = getCall(3);
        if(!call.isPrepared()){
            call.setParamTypes(String.class, Runnable.class);
            call.setMethodName("fulfillUrl");
        }
        call.invoke(value, callback);
    }

    public void emitEvent(String name, EventPack pack){
        CoreCall call = getCall(9);
        if(!call.isPrepared()){
            call.setParamTypes(String.class, JSONObject.class, String.class);
            call.setMethodName("emitEvent");
        }
        // A null pack is sent as a null JSON object; EventPack.version goes with every event as
        // the third argument.
        call.invoke(name, (pack != null)? pack.toJson():null, EventPack.version);
    }

    public void attachView(FrameLayout view, Activity top) {
        // Stored before attachToActivity so that call finds coreView set and, on the main thread,
        // runs at once instead of being handed to the slot.
        coreView = view;
        if (top != null) {
            attachToActivity(top);
        }
    }

    private void runDeferred(Runnable task) {
        // Re-enters runOnCoreThread after the post, so the task goes through the main-thread
        // checks again.
        runOnCoreThread(task);
    }

    private void runOnCoreThread(Runnable task) {
        // Off the main looper the task is posted to mainHandler and re-dispatched from there, so
        // the coreView check and any direct run happen only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> runDeferred(task));
        } else if (coreView != null) {
            task.run();
        } else {
            // Before attachView the task is handed to the slot, which decides when it runs.
            core.runWhenReady(task);
        }
    }

    public void confirmRegisterApi() {
        CoreCall call = getCall(8);
        if (!call.isPrepared()) {
            call.setMethodName("confirmRegisterApi");
        }
        call.invoke();
    }

    public boolean dispatchKey(KeyEvent event) {
        // Goes straight to coreView without reflection; calling this before attachView throws
        // NullPointerException.
        return coreView.dispatchKeyEvent(event);
    }

    // Slots are allocated in blocks of ten, indexed by call id
    private CoreCall getCall(int id) {
        if (id > pendingCalls.size() - 1) {
            // Example: an empty list and id 33 give 10 * (3 + 1) = 40, so indices 0 to 39 are
            // filled with null; id 40 on a 40-slot list gives 50.
            int alloc_size = 10 * (id / 10 + 1);
            int start_index = pendingCalls.size();
            pendingCalls.ensureCapacity(alloc_size);
            for (int i = start_index; i < alloc_size; i++) {
                pendingCalls.add(null);
            }
        }
        CoreCall call = pendingCalls.get(id);
        if (null == call) {
            call = new CoreCall();
            pendingCalls.set(id, call);
        }
        return call;
    }

    /**
     * Holds one core method: its name and optional parameter types until resolution, then the
     * resolved Method; isPrepared is true in either state, so each caller's setup block runs only
     * once per slot.
     */
    private class CoreCall {
        private Method method = null;
        private Class<?>[] paramTypes = null;
        private String methodName = null;
        private boolean syncCall = false;

        private void resolveAndInvoke(Object[] params) {
            try {
                // Resolution happens once on success; on NoSuchMethodException or any other error
                // method stays null and methodName is kept, so every later invoke retries the
                // lookup and skips the call.
                if (null == method) {
                    if (null == methodName) {
                        throw new RuntimeException("Error: Method name has not set!");
                    }
                    Log.d("JsViewCoreProxy", "build function:" + methodName);
                    if (null != params && params.length > 0) {
                        Class[] paramTypes = this.paramTypes;
                        if (null == paramTypes) {
                            paramTypes = new Class[params.length];
                            for (int i = 0; i < params.length; i++) {
                                // Without declared types each argument's runtime class is used, so
                                // a null argument throws here, and a subclass argument does not
                                // match a core parameter declared as its supertype.
                                paramTypes[i] = params[i].getClass();
                            }
                        }
                        // getMethod finds only public methods, inherited ones included, on the
                        // runtime class of the core view.
                        method = coreView.getClass().getMethod(methodName, paramTypes);
                    } else {
                        method = coreView.getClass().getMethod(methodName);
                    }
                    method.setAccessible(true);
                    // Clears the field, since the local copy above is out of scope here; the
                    // resolved Method is all that later calls need.
                    paramTypes = null;
                    methodName = null;
                }
            } catch (NoSuchMethodException e) {
                Log.w("JsViewCoreProxy", "No found in core name=" + methodName);
            } catch (Exception e) {
                Log.e("JsViewCoreProxy", "load method with error:", e);
            }

            if (null != method) {
                try {
                    // Exceptions from the core method are logged and not rethrown, so callers get
                    // no failure signal.
                    method.invoke(coreView, params);
                } catch (Exception e) {
                    Log.e("JsViewCoreProxy", "call with error:", e);
                }
            }
        }

        public void setMethodName(String name) {
            methodName = name;
        }

        public void setParamTypes(Class<?>... clzs) {
            paramTypes = clzs;
        }

        public void invoke(Object... params) {
            // The arguments are captured in the lambda, so a deferred call later runs with these
            // same objects.
            Runnable call = () -> resolveAndInvoke(params);
            if (syncCall) {
                if (null == coreView) {
                    // Sync calls made before attachView are dropped, not queued.
                    Log.e("JsViewCoreProxy", "Error: failed sync call before core ready, method=" + methodName);
                } else {
                    call.run();
                }
            } else {
                JsViewCoreProxy.this.runOnCoreThread(call);
            }
        }

        public boolean isPrepared() {
            return (method != null || methodName != null);
        }

        public void setSync() {
            syncCall = true;
        }
    }
}
