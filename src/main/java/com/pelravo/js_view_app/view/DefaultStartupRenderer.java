package com.pelravo.js_view_app.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.R;

/**
 * 默认启动画面：小程序加载时显示其名称和加载标志，加载成功后隐藏；加载失败时显示错误码，没有可显示的页面时关闭页面。
 */
public class DefaultStartupRenderer implements MiniAppObserver, MiniAppLifecycleCallback {
    private final ViewGroup container;
    private final JSViewParent parent;
    private final View pageLoad;
    private final TextView appTitle;
    private final View loading;

    public DefaultStartupRenderer(ViewGroup container, JSViewParent parent) {
        this.container = container;
        this.parent = parent;
        LayoutInflater.from(container.getContext()).inflate(R.layout.jsv_layout_default_startup, container, true);
        pageLoad = container.findViewById(R.id.PageLoad);
        appTitle = container.findViewById(R.id.app_title);
        loading = container.findViewById(R.id.loading);
        pageLoad.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return pageLoad.getVisibility() == View.VISIBLE;
    }

    public void hideStartup() {
        pageLoad.setVisibility(View.GONE);
    }

    public void stopLoading() {
        loading.setVisibility(View.GONE);
    }

    // nothing plays on the default startup screen
    public void pause() {
    }

    public void resume() {
    }

    @Override
    public void onMiniAppStartLoad(MiniApp app) {
        String name = app.getParams() == null ? null : app.getParams().getAppName();
        appTitle.setText(TextUtils.isEmpty(name) ? "" : name);
        loading.setVisibility(View.VISIBLE);
        pageLoad.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMiniAppLoadProgress(MiniApp app, int progress) {
    }

    @Override
    public void onMiniAppLoadFail(MiniApp app, int code) {
        stopLoading();
        if (code == -4) {
            return; // the core needs another process: MainPageProxy restarts the page
        }
        if (parent.getTopJSView() == null) {
            Toast.makeText(container.getContext(), R.string.jsv_app_load_fail, Toast.LENGTH_LONG).show();
            if (parent.getContext() instanceof Activity) {
                ((Activity) parent.getContext()).finish();
            }
        } else {
            appTitle.setText(container.getContext().getString(R.string.jsv_load_fail_tips, code));
            pageLoad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMiniAppLoadSuccess(MiniApp app) {
        hideStartup();
    }

    @Override
    public void onAppCreate(MiniApp miniApp) {
    }

    @Override
    public void onAppStart(MiniApp miniApp) {
    }

    @Override
    public void onAppResume(MiniApp miniApp) {
    }

    @Override
    public void onAppPause(MiniApp miniApp) {
    }

    @Override
    public void onAppStop(MiniApp miniApp) {
    }

    @Override
    public void onAppRelease(MiniApp miniApp) {
    }
}
