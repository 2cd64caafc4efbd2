/*
 * Deprecated host callbacks for warm, open and remove events; JSViewAppNotifier calls them and
 * returns their boolean, or false when none is registered.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

@Deprecated
public interface JSViewAppObserver {
    boolean onWarmLoad(JsViewManager jsViewManager, int currentKey);

    boolean onRemoveWarmed(JsViewManager jsViewManager, String version);

    boolean onOpenMiniApp(String version, MiniAppParams miniAppParams);

    boolean onWarmUp(JsViewManager jsViewManager, String version);
}
