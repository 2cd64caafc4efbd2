/*
 * Adds progress reports, given as a total and the amount done so far, to ReqCallBack.
 */
package com.cydara.util.http;

public interface ReqProgressCallBack<T> extends ReqCallBack<T> {
    void onProgress(long total, long progress);
}
