/*
 * Runs an image search in two asynchronous stages. uploadImage sends the picture through the
 * uploader manager. When the current upload succeeds, pictureSearch sends the file key taken from
 * the returned URL as a search request and parses the JSON reply into goods. The results go either
 * to the interceptor, which can later call showItemList to show the cached full list, or straight
 * to mAction.showGoodList. When an interceptor is set, upload and search failures reach it as
 * SearchError values. mLastUploadTask is the shared state that marks which upload is current.
 */
package com.yunos.tvbuyview;

import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.uploader.export.ITaskListener;
import com.uploader.export.ITaskResult;
import com.uploader.export.IUploaderManager;
import com.uploader.export.IUploaderTask;
import com.uploader.export.TaskError;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.model.ItemBean;
import com.yunos.tvbuyview.model.SearchError;
import com.yunos.tvbuyview.request.RequestTvTaoSearch;
import com.yunos.tvbuyview.util.JsonResolver;
import com.yunos.tvbuyview.util.PictureType;
import com.yunos.tvbuyview.util.TvBuyInit;
import com.yunos.tvbuyview.util.TvBuyLog;
import com.yunos.tvbuyview.util.UTAnalyUtils;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class OperationImageSearchImp implements OperationImageSearch {
    private final String TAG = "OperationImageSearch";

    /**
     * 搜索请求的商品数量
     */
    private int mNumber = 20;
    /**
     * OpenCv开关
     */
    private int enableOpenCV = 0;
    /**
     * 用户保留扫一扫的用户返回扫到图片结果列表的个数
     */
    private int returnNumber = 10;
    /**
     * Fetched again from TvBuyInit on every upload, and the listener's cancelAsync uses whichever
     * manager was fetched last.
     */
    private IUploaderManager mManager;
    /**
     * Cache机制
     */
    private Map<ItemBean, List<GoodItem>> itemBeanMap = new WeakHashMap<>();

    /**
     * Optional; when it is unset, failures are only logged or dropped, and results go straight to
     * mAction.showGoodList.
     */
    private OnInterceptListener onItemsResult;
    private InnerDirectAction mAction;
    /**
     * The latest upload task; callbacks compare against it by identity, so the outcome of an
     * earlier, replaced upload is not acted on.
     */
    private IUploaderTask mLastUploadTask;
    OperationImageSearchImp(InnerDirectAction action) {
        mAction = action;
    }


    @Override
    public void enableOpenCv(int none) {
        this.enableOpenCV = none;
    }


    @Override
    public void setOnInterceptListener(OnInterceptListener processor) {
        onItemsResult = processor;
    }

    @Override
    public void showItemListByImageSearch(String filePath, PictureType pictureType, String programName, String programChannelName, String programid) {
        uploadImage(filePath, pictureType, programName, programChannelName, programid);

    }

    @Override
    public void showItemDetail(GoodItem goodItem) {
        mAction.showGoodDetail(goodItem);
    }

    private void uploadImage(final String filePath, PictureType pictureType, final String programName, final String programChannelName, final String programid) {
        // programName is required as well because it feeds UT tracking in pictureSearch; invalid
        // input returns without notifying the interceptor.
        if (TextUtils.isEmpty(filePath) || pictureType == null || TextUtils.isEmpty(programName)) {
            Log.e(TAG, "showItemListByImageSearch errorMsg= filepath or pictureType or appKey or programName is null");
            return;
        }
        String suffix = "";
        // Any type other than JPG or PNG leaves suffix unset, and getFileType then falls back to
        // .jpg.
        switch (pictureType) {
            case JPG:
                suffix = ".jpg";
                break;
            case PNG:
                suffix = ".png";
                break;
            default:
                break;
        }

        mManager = TvBuyInit.getUploaderManager();
        final String finalType = suffix;
        // Recorded as the current task before the upload starts, so a later call replaces it and
        // every later callback from this task fails the identity check.
        IUploaderTask task = mLastUploadTask = new IUploaderTask() {
            @Override
            public String getBizType() {
                return "zalriria";
            }

            @Override
            public String getFilePath() {
                return filePath;
            }

            @Override
            public String getFileType() {
                return TextUtils.isEmpty(finalType) ? ".jpg" : finalType;
            }

            @Override
            public Map<String, String> getMetaInfo() {
                return null;
            }
        };
        ITaskListener listener = new ITaskListener() {
            @Override
            public void onWait(IUploaderTask iUploaderTask) {
                cancelAsync("IUploaderTask.onWait", iUploaderTask);
            }

            @Override
            public void onStart(IUploaderTask iUploaderTask) {
                cancelAsync("IUploaderTask.onStart", iUploaderTask);
            }

            @Override
            public void onResume(IUploaderTask iUploaderTask) {
                cancelAsync("IUploaderTask.onResume", iUploaderTask);
            }

            @Override
            public void onPause(IUploaderTask iUploaderTask) {
                cancelAsync("IUploaderTask.onPause", iUploaderTask);
            }

            @Override
            public void onSuccess(IUploaderTask iUploaderTask, @Nullable ITaskResult iTaskResult) {
                // Only the current task goes on to the search; a success for a replaced task is
                // dropped.
                if (mLastUploadTask == iUploaderTask) {
                    TvBuyLog.d(TAG, "IUploaderTask.onSuccess...");
                    String filekey = "";
                    if (!TextUtils.isEmpty(iTaskResult.getFileUrl())) {
                        TvBuyLog.i(TAG, "  FileUrl = " + iTaskResult.getFileUrl());

                        // Example: a URL ending in /img/abc123.jpg gives the key abc123.jpg; a URL
                        // with no slash makes lastIndexOf return -1, so the whole URL becomes the
                        // key.
                        String url = iTaskResult.getFileUrl();

                        // 文件key为url最后一个'/'之后的部分
                        filekey = url.substring(url.lastIndexOf("/") + 1);
                        TvBuyLog.i(TAG, "图片上传成功！url = " + url + " tfskey = " + filekey);
                    }
                    // Runs even when the result has no URL, in which case filekey is still at its
                    // initial value.
                    pictureSearch(filekey, programName, programChannelName, programid);
                }
            }

            @Override
            public void onFailure(IUploaderTask iUploaderTask, TaskError taskError) {
                // A failure of the current upload is reported as PICTURE_UPLOAD_FAIL with the
                // uploader's info text.
                if (mLastUploadTask == iUploaderTask) {
                    if (onItemsResult != null) {
                        SearchError searchError = new SearchError();
                        searchError.code = "PICTURE_UPLOAD_FAIL";
                        searchError.info = taskError.info;
                        onItemsResult.onSearchFail(searchError);
                    }
                }
            }

            @Override
            public void onCancel(IUploaderTask iUploaderTask) {
                if (mLastUploadTask == iUploaderTask) {
                    if (onItemsResult != null) {
                        SearchError searchError = new SearchError();
                        searchError.code = "PICTURE_UPLOAD_CANCEL";
                        searchError.info = "图片取消上传";
                        onItemsResult.onSearchFail(searchError);
                    }
                }
            }

            @Override
            public void onProgress(IUploaderTask iUploaderTask, int i) {
                cancelAsync("IUploaderTask.onPause progress = " + i, iUploaderTask);
            }

            // For lifecycle events of a replaced task it cancels that task through the uploader;
            // for the current task it only logs.
            private void cancelAsync(String msg, IUploaderTask iUploaderTask) {
                if (mLastUploadTask != iUploaderTask) {
                    TvBuyLog.i(TAG, msg + " , mLastUploadTask!=task  mLastUploadTask = " + mLastUploadTask.toString() + " ,task = " + iUploaderTask.toString());
                    mManager.cancelAsync(iUploaderTask);
                }
                TvBuyLog.i(TAG, msg + ".....");
            }
        };

        // 异步请求开始
        mManager.uploadAsync(task, listener, null);

    }

    @Override
    public void showItemList(ItemBean itemBean) {
        // Throws instead of reporting through onSearchFail.
        if (itemBean == null) {
            throw new RuntimeException("itemBean cannot be null");
        }
        if (itemBeanMap != null) {
            TvBuyLog.i(TAG, "showItemList key tfskey :" + itemBean.getFtskey());
            // Returns the full cached result list, not the list capped at returnNumber inside
            // itemBean. The stored key is the bean handed to onInterceptProcess, so passing that
            // same instance finds it. Once the bean is no longer referenced, the WeakHashMap entry
            // may be gone.
            List<GoodItem> items = itemBeanMap.get(itemBean);
            if (items == null || items.isEmpty()) {
                SearchError searchError = new SearchError();
                searchError.code = "PICTURE_RECOGNITION_ITEMS_FAIL";
                searchError.info = "没有搜索到商品";
                if (onItemsResult != null) {
                    onItemsResult.onSearchFail(searchError);
                }
            } else {
                mAction.showGoodList(items);
                TvBuyLog.i(TAG, "showItemList value tfskey :" + itemBean.getFtskey());


            }
        } else {
            SearchError searchError = new SearchError();
            searchError.code = "PICTURE_RECOGNITION_ITEMS_FAIL";
            searchError.info = "没有搜索到商品";
            onItemsResult.onSearchFail(searchError);
        }

    }


    /**
     * Called only from the current upload's success callback; it logs the UT page and
     * picture-search events, then sends the search request.
     */
    private void pictureSearch(String filekey, String programName, String programChannelName, String programid) {

        UTAnalyUtils.utUpdatePage(mAction.getContext(), "tvsearch", programName, programid);
        UTDetailAnalyUtil.utPictureSearch();

        AlibcMtop mtop = AlibcMtop.getInstance();
        final ItemBean itemBean = new ItemBean();
        itemBean.setFtskey(filekey);
        NetworkClient.NetworkRequestListener request = new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int code, NetworkResponse response) {
                List<GoodItem> goodItems = JsonResolver.resolveHuDong(response.jsonData, mAction.isHorizontalLayout());
                // 方便查看list
                TvBuyLog.v(TAG, "list size  = " + (goodItems == null ? " 0 " : goodItems.size()));


                List<GoodItem> filterGoodItems = null;
                // Example: with 25 results, itemBean gets the first 10 through subList, which is a
                // view backed by goodItems; with 7 results it gets all 7. The map keeps the full
                // list in both cases.
                if (goodItems != null && goodItems.size() > 0) {
                    if (goodItems.size() >= returnNumber) {
                        filterGoodItems = goodItems.subList(0, returnNumber);
                    } else {
                        filterGoodItems = goodItems;

                    }
                    itemBean.setItemList(filterGoodItems);
                    itemBeanMap.put(itemBean, goodItems);
                } else {
                    Log.e(TAG, "tlt picSearch  : fail has no list  why ");
                    // With a listener, a null or empty reply is reported and handling ends here;
                    // without one, execution falls through and showGoodList receives the null or
                    // empty list.
                    if (onItemsResult != null) {
                        SearchError searchError = new SearchError();
                        searchError.code = "PICTURE_RECOGNITION_ITEMS_FAIL";
                        searchError.info = "没有搜索到商品";
                        onItemsResult.onSearchFail(searchError);
                        return;
                    } else {
                        TvBuyLog.e(TAG, " OnInterceptListener is null");
                    }
                }


                // 结果存入map，拦截后可通过showItemList取出
                if (onItemsResult != null) {
                    // true means the interceptor takes over the display and is expected to call
                    // showItemList later; false shows the full, uncapped list at once.
                    if (onItemsResult.onInterceptProcess(itemBean)) {
                        TvBuyLog.v(TAG, "tlt picSearch  :interceptProcess  yes ");
                    } else {
                        TvBuyLog.v(TAG, "tlt picSearch  : interceptProcess no  ");
                        mAction.showGoodList(goodItems);
                    }
                } else {
                    TvBuyLog.v(TAG, "tlt picSearch  : interceptProcess no  ");
                    mAction.showGoodList(goodItems);

                }
            }

            @Override
            public void onError(int code, NetworkResponse response) {
                Log.e(TAG, "tlt picSearch  : fail has no list . why : " + response.errorMsg + " , code " + response.errorCode);
                if (onItemsResult != null) {
                    SearchError searchError = new SearchError();
                    // Passes the network error code and message through unchanged.
                    searchError.code = response.errorCode;
                    searchError.info = response.errorMsg;
                    onItemsResult.onSearchFail(searchError);
                } else {
                    Log.e(TAG, " OnInterceptListener is null");
                }
            }
        };
        final String api4etao = "api4etao";

        // The requested count, mNumber (20), is sent as a string.
        String current = String.valueOf(mNumber);
        RequestTvTaoSearch requestTvTaoSearch = new RequestTvTaoSearch(api4etao, filekey, mAction.getAppKey(), current);
        TvBuyLog.v(TAG, "search request : " + requestTvTaoSearch.toString());
        mtop.sendRequest(request, requestTvTaoSearch);

    }


}
