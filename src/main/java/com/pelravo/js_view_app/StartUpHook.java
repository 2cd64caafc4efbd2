package com.pelravo.js_view_app;

import android.content.Intent;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

/**
 * 小程序应用启动的业务拦截逻辑设定
 *
 * <p>可查看{@link  MiniAppParams}
 */
public interface StartUpHook {

    /**
     * 在启动小程序之前的方法
     *
     * @param params                     启动参数
     * @param appInfo                    小程序信息
     * @param callback                   处理结果的回调
     */
    public void onParamsResolve(MiniAppParams params, final MiniAppInfo appInfo, Common.CommonResultCallback<MiniAppParams> callback);

    /**
     * 在启动小程序之前处理 Intent 的方法
     *
     * @param intent                     启动 Intent
     * @param appInfo                    小程序信息
     * @param callback                   处理结果的回调
     */
    public void onIntentResolve(Intent intent, final MiniAppInfo appInfo, Common.CommonResultCallback<Intent> callback);

    /**
     * 在启动小程序之前的方法，不建议实现该方法，请实现 onParamsResolve
     */
    @Deprecated
    public boolean handleIntentLegacy(Intent intent);

}
