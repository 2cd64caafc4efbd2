/*
 * Looks up goods for a list of strings from the caller. It logs a UT page event, packs the strings
 * into a search RequestDetail with the app key from mAction, and sends it through AlibcMtop. A
 * successful reply is parsed into GoodItems and shown through mAction. A failed reply or a null
 * list is reported to the RequestListener.
 */
package com.yunos.tvbuyview;

import android.util.Log;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.request.RequestDetail;
import com.yunos.tvbuyview.util.ContentsConst;
import com.yunos.tvbuyview.util.JsonResolver;
import com.yunos.tvbuyview.util.TvBuyLog;
import com.yunos.tvbuyview.util.UTAnalyUtils;

import java.util.List;

class OperationCustomImp implements OperationCustom {

    private final String TAG = "OperationCustomImp";
    /**
     * Must be set through setRequestListener before any request, because both the null-items path
     * and the error path call it without a null check.
     */
    private RequestListener mRequestListener;
    private InnerDirectAction mAction;

    OperationCustomImp(InnerDirectAction action) {
        this.mAction = action;
    }

    @Override
    public void showItemsList(List<String> items, String id, String defKey, String defVal) {
        // Always uses the search request type; id and defVal feed only the UT page event.
        showCustomItemsList(items, ContentsConst.REQUEST_TYPE_SEARCH, id, defKey, defVal);
    }

    @Override
    public void setRequestListener(RequestListener listener) {
        this.mRequestListener = listener;
    }

    private void showCustomItemsList(final List<String> items, String requestType, String id, String defKey,
                                      String defVal) {

        // Logged before the null check, so the page event is recorded even when items is null.
        UTAnalyUtils.utUpdatePage(mAction.getContext(), "customer", id, defVal);
        String[] itemsArray = new String[items == null ? 0 : items.size()];
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                itemsArray[i] = items.get(i);
            }
        } else {
            // A null list reports failure with null and sends no request.
            mRequestListener.onFail(null);
            return;
        }
        AlibcMtop mtop = AlibcMtop.getInstance();
        RequestDetail requestDetail = new RequestDetail(mAction.getAppKey(), itemsArray, "", "0", "", requestType);
        Log.i(TAG, "showCustomItemsListRequest = " + requestDetail.toString());
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int code, NetworkResponse response) {
                Log.v(TAG, "get good list success");
                // Parses using the current layout orientation, and the result is passed to
                // showGoodList even when it is null.
                List<GoodItem> goodItems = JsonResolver.resolveHuDong(response.jsonData, mAction.isHorizontalLayout());
                // 方便查看list
                TvBuyLog.v(TAG, "list size  = " + (goodItems == null ? " 0 " : goodItems.size()));
                mAction.showGoodList(goodItems);
            }

            @Override
            public void onError(int code, NetworkResponse response) {
                // Passes the original items back to the listener, unlike the null-list path, which
                // passes null.
                mRequestListener.onFail(items);
                Log.e(TAG, "showCustomItemsList: errorMsg : " + response.errorMsg + ", errorCode :" + response.errorCode);
            }
        }, requestDetail);
    }

}
