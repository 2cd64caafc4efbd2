package com.pelravo.js_view_app;

public interface MiniAppObserver {
    /**
     * app 加载开始
     */
    void onMiniAppStartLoad(MiniApp app);

    /**
     * app 加载中
     */
    void onMiniAppLoadProgress(MiniApp app, int progress);

    /**
     * app 加载失败
     */
    void onMiniAppLoadFail(MiniApp app, int errCode);

    /**
     * app 加载成功
     */
    void onMiniAppLoadSuccess(MiniApp app);
}
