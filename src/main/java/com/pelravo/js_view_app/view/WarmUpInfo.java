package com.pelravo.js_view_app.view;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * One mini app warmed up in the background. States: 1 warming up, 2 asked to load while warming
 * up, 3 cannot warm up in this view, 4 released, 5 warmed.
 */
public class WarmUpInfo {
    private int warmUpState;
    private JSViewItem parent;
    private JSViewItem jsViewItem;
    private MiniAppParams params;

    public int getWarmUpState() {
        return warmUpState;
    }

    public void setWarmUpState(int warmUpState) {
        this.warmUpState = warmUpState;
    }

    public JSViewItem getParent() {
        return parent;
    }

    public void setParent(JSViewItem parent) {
        this.parent = parent;
    }

    public JSViewItem getJSViewItem() {
        return jsViewItem;
    }

    public void setJSViewItem(JSViewItem jsViewItem) {
        this.jsViewItem = jsViewItem;
    }

    public MiniAppParams getParams() {
        return params;
    }

    public void setParams(MiniAppParams params) {
        this.params = params;
    }
}
