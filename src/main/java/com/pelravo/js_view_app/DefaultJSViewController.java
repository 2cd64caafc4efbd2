/*
 * Routes view-controller calls to the JSViewParent passed in at construction, and logs the params
 * on the warm and open paths. Open-in-new-tab, open-window and start requests all return whatever
 * the subclass's interceptOpen returns, while warmLoad and openMiniApp always report true.
 * loadView picks warmLoad or warmUp by whether the params carry a URL, and closeView only drops
 * the warmed view for that id.
 */
package com.pelravo.js_view_app;

import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

public abstract class DefaultJSViewController implements JSViewController {
    /**
     * Shared with subclasses; every delegating method here acts on this one parent.
     */
    protected final JSViewParent viewParent;

    public DefaultJSViewController(JSViewParent viewParent) {
        this.viewParent = viewParent;
    }

    @Override
    public boolean warmLoad(int viewId, MiniAppParams miniAppParams) {
        Log.d("DefaultJSViewController", "warmLoadMiniApp:" + miniAppParams);
        this.viewParent.warmLoadMiniApp(viewId, miniAppParams);
        return true;
    }

    @Override
    public boolean openMiniApp(MiniAppParams miniAppParams) {
        Log.d("DefaultJSViewController", "openMiniApp:" + miniAppParams);
        this.viewParent.loadParams(miniAppParams);
        return true;
    }

    @Override
    public void warmUp(int viewId, MiniAppParams miniAppParams, JSViewItem parent) {
        Log.d("DefaultJSViewController", "warmUpMiniApp:" + miniAppParams);
        this.viewParent.warmUpMiniApp(viewId, miniAppParams, parent);
    }

    @Override
    public void removeWarmed(int viewId) {
        this.viewParent.removeWarmed(viewId);
    }

    /**
     * Closing does nothing beyond removeWarmed, so a subclass that overrides removeWarmed changes
     * closing too.
     */
    @Override
    public void closeView(int viewId) {
        removeWarmed(viewId);
    }

    /**
     * A new tab or window is a page of the host: it opens where interceptOpen opens it.
     */
    @Override
    public boolean openInNewTab(MiniAppParams miniAppParams) {
        return interceptOpen(miniAppParams);
    }

    @Override
    public boolean openWindow(MiniAppParams miniAppParams) {
        return interceptOpen(miniAppParams);
    }

    /**
     * Params with a URL warm the view up; without one they show the view warmed up before.
     */
    @Override
    public void loadView(int viewId, MiniAppParams miniAppParams) {
        if (TextUtils.isEmpty(miniAppParams.getUrl())) {
            warmLoad(viewId, miniAppParams);
        } else {
            // The warmed view is parented under whatever JSView is currently on top of the parent.
            warmUp(viewId, miniAppParams, this.viewParent.getTopJSView());
        }
    }

    /**
     * Started from startUrlInNewTab: a new tab, like openInNewTab.
     */
    @Override
    public boolean startMiniApp(MiniAppParams miniAppParams) {
        return interceptOpen(miniAppParams);
    }
}
