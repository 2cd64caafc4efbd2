package com.pelravo.js_view_app.view;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelravo.js_view_app.JSViewCoreManager;

/**
 * Shows how far the core's download got while the core loads.
 */
public class DefaultCoreLoadProgress implements JSViewCoreManager.CoreLoadingStateListener {
    private final FrameLayout container;
    private final TextView text;

    public DefaultCoreLoadProgress(FrameLayout container) {
        this.container = container;
        text = new TextView(container.getContext());
        text.setTextColor(0xffffffff);
        text.setVisibility(View.GONE);
        container.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void onCoreStartLoad(String version) {
    }

    @Override
    public void onCoreReady(String version, int coreState, int subState) {
        container.post(() -> text.setVisibility(View.GONE));
    }

    @Override
    public void onCoreFail(String version, String reason) {
        container.post(() -> text.setVisibility(View.GONE));
    }

    @Override
    public void onProgress(String version, int state, int receivedBytes, int totalBytes, int progress, String msg) {
        container.post(() -> {
            text.setText(totalBytes > 0 ? progress + "%" : "");
            text.setVisibility(View.VISIBLE);
        });
    }
}
