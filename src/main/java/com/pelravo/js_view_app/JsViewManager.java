/*
 * Deprecated holder for a JSViewParent, passed to the JSViewAppObserver callbacks; it exposes
 * nothing.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.view.JSViewParent;

@Deprecated
public class JsViewManager {
    private final JSViewParent viewParent;

    public JsViewManager(JSViewParent viewParent) {
        this.viewParent = viewParent;
    }
}
