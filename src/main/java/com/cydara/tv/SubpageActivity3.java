/*
 * Wraps a MainPageProxy in an Activity so a JS-view mini app can run here, with lifecycle steps
 * and key events forwarded to it. Setup happens in onCreate: proxy creation, debug port, a view
 * controller whose open requests launch SubpageActivity1, and a load observer that tags Sentry.
 * Every later callback checks the proxy for null first. Destroying the activity kills its process.
 */
package com.cydara.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelravo.js_view_app.DefaultJSViewController;
import com.pelravo.js_view_app.MainPageProxy;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.bean.MiniAppParams;

import io.sentry.Sentry;

public class SubpageActivity3 extends Activity {
    protected MainPageProxy mMainPageProxy = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Offers each key to the proxy first; only keys it does not consume reach the default
        // Activity handling.
        if (mMainPageProxy != null && mMainPageProxy.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainPageProxy = new MainPageProxy(this);

        // Port 9396, distinct from the other subpage activities' ports, is set before the proxy's
        // onCreate.
        mMainPageProxy.setDevPort(9396);

        mMainPageProxy.onCreate(savedInstanceState);
        mMainPageProxy.setViewController(new DefaultJSViewController(mMainPageProxy.getViewParent()) {
            @Override
            public boolean interceptOpen(MiniAppParams params) {
                // Opening another page starts SubpageActivity1, so the three subpage activities
                // form a cycle; a caught exception makes this return false.
                try {
                    Intent intent = new Intent(viewParent.getContext(), SubpageActivity1.class);
                    // The flag allows launching from a context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(params.toBundle());
                    viewParent.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        mMainPageProxy.setMiniAppObserver(new MiniAppObserver() {
            @Override
            public void onMiniAppStartLoad(MiniApp miniApp) {
                // These global Sentry tags are replaced at each load start and describe the latest
                // mini app on later reports.
                Sentry.setTag("jsviewUrl", miniApp.getParams().getUrl());
                Sentry.setTag("jsviewCore", miniApp.getParams().getCoreVersion());
            }

            @Override
            public void onMiniAppLoadProgress(MiniApp miniApp, int progress) {

            }

            @Override
            public void onMiniAppLoadSuccess(MiniApp miniApp) {

            }

            @Override
            public void onMiniAppLoadFail(MiniApp miniApp, int errorCode) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mMainPageProxy != null) {
            mMainPageProxy.onDestroy();
        }
        super.onDestroy();
        // Kills the process once cleanup is done, which also ends anything else running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mMainPageProxy != null) {
            mMainPageProxy.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        // Stop and pause reach the proxy before super; start and resume reach it after super.
        if (mMainPageProxy != null) {
            mMainPageProxy.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMainPageProxy != null) {
            mMainPageProxy.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mMainPageProxy != null) {
            mMainPageProxy.onStart();
        }
    }

    @Override
    protected void onStop() {
        if (mMainPageProxy != null) {
            mMainPageProxy.onStop();
        }
        super.onStop();
    }
}
