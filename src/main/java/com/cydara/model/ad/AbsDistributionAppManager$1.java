package com.cydara.model.ad;

import com.cydara.util.http.ReqCallBack;

class AbsDistributionAppManager$1 implements ReqCallBack<String> {
    AbsDistributionAppManager manager;
    @Override
    public void onSuccess(String s) {
       manager.onLoaded(true, manager.parseResponse(s));
    }

    @Override
    public void onFail(Exception e) {
        manager.onLoaded(false, null);
    }
}
