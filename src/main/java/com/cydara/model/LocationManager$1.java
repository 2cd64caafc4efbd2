package com.cydara.model;

import com.cydara.util.http.ReqCallBack;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * Both outcomes end with onLoadComplete, so the manager never stays in the loading state.
 */
class LocationManager$1 implements ReqCallBack<String> {
    LocationManager owner;

    @Override
    public void onSuccess(String result) {
        SentryLogcatAdapter.d("LocationManager", "result:" + result);
        owner.onIpLocationResult(result);
        owner.onLoadComplete();
    }

    @Override
    public void onFail(Exception e) {
        e.printStackTrace();
        owner.onLoadComplete();
    }
}
