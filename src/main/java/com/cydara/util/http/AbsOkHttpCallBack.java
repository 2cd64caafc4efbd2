/*
 * Adapts OkHttp's Callback to ReqCallBack. OkHttp calls onFailure or onResponse on its own thread,
 * and each outcome is posted through the handler, so ReqCallBack runs on that handler's thread.
 * Failed HTTP statuses become IOExceptions, and successful responses go to the subclass's
 * handleResponse, which reports through notifySuccess or notifyFail.
 */
package com.cydara.util.http;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

abstract class AbsOkHttpCallBack implements Callback {
    Handler handler;
    ReqCallBack callBack;

    /**
     * @param handler  如果是主线程的handler,则回调会运行在主线程
     * @param callBack 回调
     */
    public AbsOkHttpCallBack(@NonNull Handler handler, @NonNull ReqCallBack callBack) {
        this.handler = handler;
        this.callBack = callBack;
    }

    protected void notifyFail(final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFail(e);
            }
        });

    }

    protected <T> void notifySuccess(final T body) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(body);
            }
        });

    }

    @Override
    public void onFailure(Call call, IOException e) {
        notifyFail(e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // isSuccessful means a 2xx code; any other code, such as 404, reaches onFail as "response
        // code:404".
        if (response.isSuccessful()) {
            handleResponse(call, response);
        } else {
            notifyFail(new IOException("response code:" + response.code()));
        }
        // The response is closed after handleResponse returns, so a subclass must read the body
        // inside handleResponse, not in a posted Runnable.
        response.close();
    }

    /**
     * 参考此方法的notifySuccess 方法进行回调
     */
    protected abstract void handleResponse(Call call, Response response);
}
