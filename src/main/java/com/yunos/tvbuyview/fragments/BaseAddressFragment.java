/*
 * Loads the buyer's address list when the fragment view is created and hands it to a subclass.
 * onCreateView starts one asynchronous request built from the current session's open sid and
 * returns no view of its own. When the response parses to a non-empty list it goes to
 * updateAddress; otherwise the screen's action shows its redirect dialog.
 */
package com.yunos.tvbuyview.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.auth.third.core.service.impl.CredentialManager;
import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.Address;
import com.yunos.tvbuyview.request.RequestAddress;
import com.yunos.tvbuyview.util.JsonResolver;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAddressFragment extends ContentFragment {
    private static final String TAG = BaseAddressFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        requestAddressData();
        return null;
    }

    /**
     * A session must exist when this runs, since its openSid is read directly and sent with the
     * request.
     */
    private void requestAddressData() {
        TvBuyLog.e(TAG, "requestAddressData");
        AlibcMtop mtop = AlibcMtop.getInstance();
        String sid = CredentialManager.INSTANCE.getSession().openSid;
        RequestAddress requestAddress = new RequestAddress(sid);
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestId, NetworkResponse response) {
                String json = response.jsonData;
                TvBuyLog.i(TAG, "getAddressData json Data  = " + json);
                List<Address> list = null;
                if (json != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        list = JsonResolver.resolveAddressList(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Null body, JSON that fails to parse, a null resolver result and an empty list
                // all end in the redirect dialog, so updateAddress only ever gets at least one
                // address.
                if (list == null || list.size() <= 0) {
                    mAction.showReDirectDialog();
                } else {
                    updateAddress(list);
                }
            }

            @Override
            public void onError(int requestId, NetworkResponse response) {
                String json = response.jsonData;
                TvBuyLog.e(TAG, "getAddressData.error = " + json);
                mAction.showReDirectDialog();
            }
        }, requestAddress);
    }

    /**
     * Called from the request callback with a non-empty list; subclasses build their address
     * display from it.
     */
    protected abstract void updateAddress(List<Address> lstAddresses);
}
