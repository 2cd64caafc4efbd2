package com.cydara.model;

import android.text.TextUtils;

import com.cydara.util.http.ReqCallBack;

/**
 * Only non-empty responses overwrite the saved data, but onDataLoaded always gets the raw result,
 * including empty ones.
 */
class StringGetter$1 implements ReqCallBack<String> {
    StringGetter owner;

    @Override
    public void onSuccess(String data) {
        if (!TextUtils.isEmpty(data)) {
            owner.saveData(data);
        }
        owner.onDataLoaded(data);
    }

    @Override
    public void onFail(Exception e) {
        // A failure reports null and leaves the saved data untouched.
        owner.onDataLoaded(null);
    }
}
