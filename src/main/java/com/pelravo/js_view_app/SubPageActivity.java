/*
 * An abstract activity that creates a MainPageProxy and forwards its lifecycle and key events to
 * it. A subclass gets one chance to configure the proxy before the proxy's own onCreate runs. On
 * destroy the whole process is killed.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

public abstract class SubPageActivity extends Activity {
    protected MainPageProxy mMainPageProxy = null;

    public SubPageActivity() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The proxy sees each key event first. The activity's default dispatch runs only when
        // there is no proxy or the proxy returns false.
        return this.mMainPageProxy != null && this.mMainPageProxy.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mMainPageProxy = new MainPageProxy(this);
        // The subclass hook runs before the proxy's onCreate, so any setup it does is already in
        // place when the proxy starts.
        this.onMainPageProxyCreate(this.mMainPageProxy);
        this.mMainPageProxy.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (this.mMainPageProxy != null) {
            // The proxy is torn down before the activity's own onDestroy.
            this.mMainPageProxy.onDestroy();
        }

        super.onDestroy();
        // Killing the current pid ends every component in this process, not just this activity,
        // right after teardown.
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.mMainPageProxy != null) {
            this.mMainPageProxy.onNewIntent(intent);
        }

    }

    @Override
    protected void onPause() {
        // Pause and stop reach the proxy before super, while start and resume reach it after
        // super. The proxy therefore always runs while the activity is still in its active state.
        if (this.mMainPageProxy != null) {
            this.mMainPageProxy.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mMainPageProxy != null) {
            this.mMainPageProxy.onResume();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.mMainPageProxy != null) {
            this.mMainPageProxy.onStart();
        }

    }

    @Override
    protected void onStop() {
        if (this.mMainPageProxy != null) {
            this.mMainPageProxy.onStop();
        }

        super.onStop();
    }

    /**
     * Called exactly once, from onCreate, with the freshly built proxy.
     */
    protected abstract void onMainPageProxyCreate(MainPageProxy proxy);
}
