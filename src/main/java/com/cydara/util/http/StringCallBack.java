/*
 * Turns a successful OkHttp response into a String for ReqCallBack. It decodes the body through
 * OkHttpUtil.readResponseBody, with or without gzip, and reports read errors through notifyFail.
 */
package com.cydara.util.http;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

class StringCallBack extends AbsOkHttpCallBack {

    private boolean gzip;

    public StringCallBack(@NonNull Handler handler,boolean gzip, @NonNull ReqCallBack<String> callBack) {
        super(handler, callBack);
        this.gzip = gzip;
    }

    @Override
    protected void handleResponse(Call call, Response response) {
        try {
            // A missing body is reported as a failure, not as a null result.
            if (response.body() == null) {
                throw new IOException("the body is null!");
            }
            notifySuccess(OkHttpUtil.readResponseBody(response.body(),gzip));
        } catch (IOException e) {
            e.printStackTrace();
            notifyFail(e);
        }
    }
}
