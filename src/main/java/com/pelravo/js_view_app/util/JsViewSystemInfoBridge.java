package com.pelravo.js_view_app.util;

import android.content.Context;

import com.solvetra.jsview.JsView;

/**
 * System information bridge of a page, reached by script as "jJsvSystemInfo".
 */
public class JsViewSystemInfoBridge {
    public static void attach(Context context, JsView jsView) {
        jsView.addJavascriptInterface(new JsViewSystemInfoBridge(), "jJsvSystemInfo");
    }
}
