package com.yunos.tvbuyview;

import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.model.ItemBean;
import com.yunos.tvbuyview.model.SearchError;
import com.yunos.tvbuyview.util.PictureType;

/**
 * Image search flow: showItemListByImageSearch uploads the image and searches by it.
 * OnInterceptListener then decides whether results appear at once, and showItemList shows a bean
 * that was held back by interception.
 */
public interface OperationImageSearch {


    /**
     * 设置OpenCv开关
     *
     * @param none 开关值
     */

    void enableOpenCv(int none);

    /**
     * 拦截，进入到搜索结果中的监听
     * @param processor 拦截器类
     */
    void setOnInterceptListener(OnInterceptListener processor);

    /**
     * 显示图片搜索界面
     * @param filePath 图片路径 一般是一张图片
     * @param pictureType {@link PictureType}
     * @param programName 节目名字 用来UT统计
     * @param programChannelName 节目频道
     * @param programid 节目id 用来ut统计
     */
    void showItemListByImageSearch(String filePath, PictureType pictureType, String programName, String programChannelName, String programid);

    /**
     * 显示商品列表 与{@link OperationImageSearch#showItemListByImageSearch(String, PictureType, String, String, String)}
     * 以及{@link OnInterceptListener#onInterceptProcess(ItemBean)}搭配使用
     *
     * 所以有必须要实现{@link OnInterceptListener} 如果不需要拦截，则{@link OnInterceptListener#onInterceptProcess(ItemBean)}直接return false;即可
     * @param bean 商品列表
     */

    void showItemList(ItemBean bean);
    /**
     * 显示商品详情
     */
     void showItemDetail(final GoodItem goodItem);


    /**
     * Callbacks for one search. onSearchFail covers upload failure, upload cancel, empty results
     * and request errors.
     */
    interface OnInterceptListener {

        /**
         * 当搜到商品之后，是否拦截搜索结果界面的显示
         * 请在返回true 的情况下，在{@link OnInterceptListener#onInterceptProcess(ItemBean)} 中 调用{@link OperationImageSearch#showItemList(ItemBean)}
         * @param itemBean 商品列表
         * @return true 拦截，false 不拦截，直接进入搜索结果界面
         */
        boolean onInterceptProcess(ItemBean itemBean);

        /**
         * 当搜索失败的时候回调{@link SearchError#toString()}来知道错误信息
         *
         * @param error 错误信息。
         */
        void onSearchFail(SearchError error);
    }



}
