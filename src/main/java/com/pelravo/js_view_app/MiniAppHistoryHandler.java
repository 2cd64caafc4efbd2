package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppInfo;

public interface MiniAppHistoryHandler {
    /**
     * 指定小程序是否需要加入历史记录
     *
     * @param info 小程序 appInfo
     * @return 是否添加历史记录
     */
    boolean shouldAddToHistory(MiniAppInfo info);

    /**
     * Says whether the given app should be taken out of the history.
     */
    boolean shouldRemoveFromHistory(MiniAppInfo info);
}
