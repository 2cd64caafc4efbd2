package com.pelravo.js_view_app.util;

/**
 * Java端监听JS端页面加载状态
 */
public abstract class PageStatusListener {
    /**
     * 页面加载完成通知
     */
    public void notifyPageLoaded() {

    }
}
