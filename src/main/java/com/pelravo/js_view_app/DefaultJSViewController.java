package com.pelravo.js_view_app;

import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;

/**
 * Base controller that forwards every call to the JSViewParent passed in; subclasses must still
 * supply interceptOpen.
 */
public abstract class DefaultJSViewController implements JSViewController {
    protected final JSViewParent viewParent;

    public DefaultJSViewController(JSViewParent viewParent) {
        this.viewParent = viewParent;
    }

    @Override
    public boolean warmLoad(int currentKey, MiniAppParams miniAppParams) {
        Log.d("DefaultJSViewController", "warmLoadMiniApp:" + miniAppParams);
        this.viewParent.warmLoadMiniApp(currentKey, miniAppParams);
        return true;
    }

    @Override
    public boolean openMiniApp(MiniAppParams miniAppParams) {
        Log.d("DefaultJSViewController", "openMiniApp:" + miniAppParams);
        this.viewParent.loadParams(miniAppParams);
        return true;
    }

    @Override
    public void warmUp(int currentKey, MiniAppParams miniAppParams, JSViewItem jSViewItem) {
        Log.d("DefaultJSViewController", "warmUpMiniApp:" + miniAppParams);
        this.viewParent.warmUpMiniApp(currentKey, miniAppParams, jSViewItem);
    }

    @Override
    public void removeWarmed(int currentKey) {
        this.viewParent.removeWarmed(currentKey);
    }
}
