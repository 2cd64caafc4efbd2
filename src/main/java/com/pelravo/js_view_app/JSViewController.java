/*
 * Contract for opening, warming and closing mini-app views by view id. DefaultJSViewController
 * implements everything but interceptOpen and routes new-tab, window and start requests to it.
 * MainPageProxy installs one on its view parent and also calls interceptOpen on load error -4.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;

public interface JSViewController {
    boolean interceptOpen(MiniAppParams miniAppParams);

    boolean warmLoad(int viewId, MiniAppParams miniAppParams);

    boolean openMiniApp(MiniAppParams miniAppParams);

    void warmUp(int viewId, MiniAppParams miniAppParams, JSViewItem parent);

    void removeWarmed(int viewId);

    void closeView(int viewId);

    boolean openInNewTab(MiniAppParams miniAppParams);

    boolean openWindow(MiniAppParams miniAppParams);

    void loadView(int viewId, MiniAppParams miniAppParams);

    boolean startMiniApp(MiniAppParams miniAppParams);
}
