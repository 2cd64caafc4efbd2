package com.pelravo.js_view_app;

import android.content.Context;

import com.solvetra.jsview.JsView;

/**
 * Download bridge of a page, reached by script as "jDownloadManager".
 */
public class jDownloadManager {
    public static void attach(Context context, JsView jsView) {
        jsView.addJavascriptInterface(new jDownloadManager(), "jDownloadManager");
    }
}
