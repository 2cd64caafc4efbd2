/*
 * Receives the outcome of a request: either a result or the exception that ended it.
 */
package com.cydara.util.http;

public interface ReqCallBack<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
