/*
 * Both hook entry points hand the caller's own input straight back through the callback with
 * result code 1, without consulting the hook. The deprecated intercept check always answers false.
 * Each callback fires synchronously, before the method returns.
 */
package com.pelravo.js_view_app;

import android.content.Intent;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

public final class StartUpHookHelper {
    // 默认直接以结果码 1 放行原参数
    public static void proceedWithParams(StartUpHook hook, MiniAppParams params, MiniAppInfo caller, Common.CommonResultCallback<MiniAppParams> callback) {
        callback.onResult(1, params);
    }

    @Deprecated
    public static boolean shouldInterceptIntent(StartUpHook hook, Intent intent) {
        // The hook is not consulted, so no intent is ever reported as intercepted.
        return false;
    }

    // 默认直接以结果码 1 放行原Intent
    public static void proceedWithIntent(StartUpHook hook, Intent intent, MiniAppInfo caller, Common.CommonResultCallback<Intent> callback) {
        callback.onResult(1, intent);
    }
}
