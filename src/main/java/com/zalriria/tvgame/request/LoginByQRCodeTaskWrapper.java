package com.zalriria.tvgame.request;

import android.text.TextUtils;

import com.ali.auth.third.core.message.Message;
import com.ali.auth.third.core.message.MessageUtils;
import com.ali.auth.third.core.model.LoginReturnData;
import com.ali.auth.third.core.model.ResultCode;
import com.ali.auth.third.core.model.RpcResponse;
import com.ali.auth.third.core.trace.SDKLogger;
import com.ali.auth.third.login.LoginComponent;
import com.ali.auth.third.login.context.LoginContext;
import com.ali.auth.third.login.task.LoginByQrCodeTask;
import com.ali.auth.third.ui.QRView;
import com.ali.auth.third.ui.QrLoginActivity;
import com.ali.auth.third.ui.context.BridgeCallbackContext;
import com.zalriria.tvgame.utils.TvGameLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR-login task that maps server result codes to the codes sent back through the bridge context.
 * It also passes them on to QRTaskListener.
 */
public class LoginByQRCodeTaskWrapper extends LoginByQrCodeTask {
    private static final String TAG = LoginBridgeWrapper.class.getName();
    private BridgeCallbackContext mContext;
    public LoginByQRCodeTaskWrapper(BridgeCallbackContext mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    protected Void asyncExecute(String... params) {
        JSONObject requestParams;
        try {
            // params[0] must be a JSON string. Its "params" object and the nested "qrCodeInfo" are
            // optional, but if either is missing nothing is sent to the context.
            requestParams = (new JSONObject(params[0])).optJSONObject("params");
            if (requestParams != null) {
                JSONObject qrCode = requestParams.optJSONObject("qrCodeInfo");
                if (qrCode != null) {
                    // Missing fields are read as "" and 0 and passed to the login call unchanged.
                    String code = qrCode.optString("at");
                    long t = qrCode.optLong("t");
                    RpcResponse rpcResponse = LoginComponent.INSTANCE.loginByQRCode(code, t);
                    // A null response is reported as code 10010 with an empty message.
                    if (rpcResponse == null) {
                        JSONObject result = new JSONObject();
                        result.put("code", 10010);
                        result.put("message", "");
                        this.mContext.success(result.toString());
                        TvGameLog.d(TAG,"登录二维码的返参： code = " + 10010 + " ");
                        return null;
                    }
                    try {
                        int code2 = rpcResponse.code;
                        if (!TextUtils.isEmpty(rpcResponse.message)) {
                            TvGameLog.d(TAG,"登录二维码的返参 code = " + rpcResponse.code + "message = " + rpcResponse.message);
                        }
                        // Code 3000 refreshes the stored credentials and notifies listeners. It
                        // then either closes QrLoginActivity with SUCCESS or fires the static
                        // login callback. No success reply goes to the bridge context.
                        if (code2 == 3000) {
                            LoginContext.credentialService.refreshWhenLogin((LoginReturnData) rpcResponse.returnValue);
                            QRTaskListener.notifyQRLoginSuccess(LoginContext.credentialService.getSession());
                            if (this.mContext.getActivity() instanceof QrLoginActivity) {
                                this.mContext.getActivity().setResult(ResultCode.SUCCESS.code);
                                this.mContext.getActivity().finish();
                            } else if (QRView.mLoginCallback != null) {
                                QRView.mLoginCallback.onSuccess(LoginContext.credentialService.getSession());
                                // The callback is cleared so a later success cannot call it a
                                // second time.
                                QRView.mLoginCallback = null;
                            }
                        } else if (code2 == 14030) {
                            JSONObject result2 = new JSONObject();
                            // Server code 14030 is sent to the bridge as 4, and 14031 as 5.
                            result2.put("code", 4);
                            result2.put("message", rpcResponse.message);
                            this.mContext.success(result2.toString());
                        } else if (code2 == 14031) {
                            JSONObject result3 = new JSONObject();
                            result3.put("code", 5);
                            result3.put("message", rpcResponse.message);
                            // Listeners hear about the scan before the bridge reply is sent.
                            QRTaskListener.notifyQRScanCodeSuccess(rpcResponse.code, rpcResponse.message);
                            this.mContext.success(result3.toString());
                        } else if (code2 == 1) {
                            JSONObject result4 = new JSONObject();
                            // Code 1 is sent as 10010 and also asks listeners to refresh the QR
                            // code.
                            result4.put("code", 10010);
                            result4.put("message", rpcResponse.message);
                            this.mContext.success(result4.toString());
                            QRTaskListener.notifyRefreshQRCode(1, rpcResponse.message);
                        } else {
                            JSONObject result5 = new JSONObject();
                            // Any other code and its message pass through unchanged.
                            result5.put("code", code2);
                            result5.put("message", rpcResponse.message);
                            this.mContext.success(result5.toString());
                        }
                    } catch (Throwable th) {
                    }
                }
            }
            TvGameLog.e(TAG,"do asyncExecute........");
            return null;
        } catch (JSONException e) {
            // A malformed params string surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doWhenException(Throwable tr) {
        // Every failure is reported with code 10010 and the throwable's message, both to listeners
        // and to the bridge context.
        Message mMessage = MessageUtils.createMessage(10010, tr.getMessage());
        SDKLogger.log(TAG, mMessage, tr);
        QRTaskListener.notifyQRLoginFail(mMessage.code, mMessage.message);
        this.mContext.onFailure(mMessage.code, mMessage.message);
    }
}
