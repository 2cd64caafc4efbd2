package com.pelravo.js_view_app;

import android.content.Context;

import com.solvetra.jsview.JsView;

/**
 * Download bridge of a page, reached by script as "jDownloadManager".
 */
public class jDownloadManager {
    private final Context context;

    private jDownloadManager(Context context) {
        this.context = context;
    }

    public static void attach(Context context, JsView jsView) {
        jsView.addJavascriptInterface(new jDownloadManager(context), "jDownloadManager");
    }
}
