/*
 * Main screen that hosts a JS view page through MainPageProxy and forwards lifecycle, key and
 * new-intent events to it. onCreate opens a default mini app when the activity is launched without
 * a "URL" extra, and routes requests to open further pages into SubpageActivity1. It also starts a
 * version check that shows an UpdateView dialog when a newer build exists, shows a start ad if one
 * is ready, and tags Sentry with each mini app that begins loading. Destroying the activity kills
 * the process.
 */
package com.cydara.tv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cydara.model.ad.StartAdManager;
import com.cydara.view.UpdateView;
import com.cydara.view.ad.AdFactory;
import com.pelravo.js_view_app.DefaultJSViewController;
import com.pelravo.js_view_app.MainPageProxy;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.bean.MiniAppParams;

import io.sentry.Sentry;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used by every lifecycle and key method, so none of them may run
     * before onCreate.
     */
    private MainPageProxy mMainPageProxy;
    private UpdateView mUpdateView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SeldanixVersionUpdate mUpdateObj;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The page gets each key first; the platform handles the key only if the page returns
        // false.
        return mMainPageProxy.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainPageProxy = new MainPageProxy(this);
        mMainPageProxy.create(savedInstanceState, null);
        // When the launching intent has no "URL" extra, a new intent carrying the default app URL
        // is loaded instead.
        if(!getIntent().hasExtra("URL")) {
            Intent intent = new Intent();
            intent.putExtra("URL", "jsvappid://APPID_METV_Diversion_new");
            mMainPageProxy.reload(intent);
        }

        mMainPageProxy.setViewController(new DefaultJSViewController(mMainPageProxy.getViewParent()) {
            @Override
            public boolean interceptOpen(MiniAppParams params) {
                try {
                    Intent intent = new Intent(viewParent.getContext(), SubpageActivity1.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(params.toBundle());
                    viewParent.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        mUpdateObj = SeldanixVersionUpdate.getInstance(getApplicationContext());

        mUpdateObj.checkUpdate(new SeldanixVersionUpdate.CheckListener() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResult(boolean alreadyLatest, String latestPath, String versionName, String newFeature) {
                if(!alreadyLatest) {
                    // Building and showing the dialog go through mHandler, which is bound to the
                    // main looper, so they run on the main thread whatever thread delivered the
                    // result.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mUpdateView = new UpdateView();
                            mUpdateView.setApkPath(latestPath);
                            mUpdateView.setVersionName(versionName);
                            mUpdateView.setContent(newFeature);
                            try {
                                // show can throw once the activity state is saved; the exception
                                // is printed and no dialog appears.
                                mUpdateView.show(MainActivity.this.getSupportFragmentManager(), "VersionUpdate");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        StartAdManager ad = StartAdManager.getInstance(getApplicationContext());
        // Loads the schedule only if the manager has not loaded it. The path check below runs
        // right after, so the ad appears only if an image path is already available at this point.
        if(!ad.isLoaded())
            ad.loadSchedule(null);
        if(!TextUtils.isEmpty(ad.getCurrentImagePath())) {
            AdFactory.createStartAd(this).show();
        }

        mMainPageProxy.setMiniAppObserver(new MiniAppObserver() {
            @Override
            public void onMiniAppStartLoad(MiniApp miniApp) {
                // Tags later Sentry events with the URL and core version of the mini app that most
                // recently started loading.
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
        super.onDestroy();
        mMainPageProxy.onDestroy();
        // Kills the process after the page is torn down, so nothing of the app keeps running once
        // this activity is destroyed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mMainPageProxy.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMainPageProxy.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMainPageProxy.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMainPageProxy.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMainPageProxy.onStop();
    }
}
