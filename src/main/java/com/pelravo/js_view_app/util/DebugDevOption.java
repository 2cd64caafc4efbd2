package com.pelravo.js_view_app.util;

import android.app.Activity;
import android.view.KeyEvent;

import com.pelravo.js_view_app.view.JSViewParent;

/**
 * 调试模式（启动参数 DEBUG=1）：菜单键重新加载当前小程序
 */
public class DebugDevOption {
    private static JSViewParent viewParent;

    public static void setViewParent(JSViewParent parent) {
        viewParent = parent;
    }

    public static boolean isDebugEnabled() {
        return viewParent != null;
    }

    public static void handleKeyEvent(KeyEvent event, Activity activity) {
        if (viewParent != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_UP && viewParent.getTopJSView() != null) {
            viewParent.getTopJSView().reload();
        }
    }
}
