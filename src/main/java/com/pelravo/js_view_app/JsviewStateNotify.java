/*
 * Deprecated listener for JsView load start and end, which MainPageProxy passes to its view
 * parent.
 */
package com.pelravo.js_view_app;

import com.solvetra.jsview.JsView;

@Deprecated
public interface JsviewStateNotify {
    void onLoadStart(JsView jsView);

    void onLoadEnd(JsView jsView);
}
