package com.zalriria.tvgame.request;

import com.ali.auth.third.login.bridge.LoginBridge;
import com.ali.auth.third.ui.context.BridgeCallbackContext;
import com.ali.auth.third.ui.webview.BridgeMethod;

/**
 * Login bridge that can be switched off. After dispose(), every bridge method returns without
 * calling through, so the page gets no reply.
 */
public class LoginBridgeWrapper extends LoginBridge{


    /**
     * 是否终止登录过程的标志位
     */
    private boolean disposed = false;

    /**
     * 通知源loginBridge，停止登录过程
     */
    public void dispose(){
        // The flag only goes one way. Nothing in this class sets it back to false.
        this.disposed = true;
    }

    @Override
    @BridgeMethod
    public void auth(BridgeCallbackContext mContext, String params) {
        if (!disposed)
            super.auth(mContext,params);
    }

    @Override
    @BridgeMethod
    public void bindByUsername(BridgeCallbackContext mContext, String params) {
        if (!disposed)
            super.bindByUsername(mContext,params);
    }

    @Override
    @BridgeMethod
    public void unbindByUsername(BridgeCallbackContext mContext, String params) {
        if (!disposed)
            super.unbindByUsername(mContext,params);
    }

    @Override
    @BridgeMethod
    public void loginByUsername(BridgeCallbackContext mContext, String params) {
        if (!disposed)
            super.loginByUsername(mContext,params);
    }

    @Override
    @BridgeMethod
    public void loginByQrCode(BridgeCallbackContext mContext, String params) {
        // Unlike the other methods, QR login does not call super. It runs LoginByQRCodeTaskWrapper
        // with the same context.
        if (!disposed) {
            LoginByQRCodeTaskWrapper task = new LoginByQRCodeTaskWrapper( mContext);
            task.execute(params);
        }
    }

    @Override
    @BridgeMethod
    public void qrLoginConfirm(BridgeCallbackContext mContext, String params) {
        if (!disposed)
            super.qrLoginConfirm(mContext,params);
    }

}
