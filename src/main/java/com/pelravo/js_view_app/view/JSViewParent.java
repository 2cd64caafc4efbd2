/*
 * Hosts a stack of mini apps as JSViewItem children of a FrameLayout, where the last child is the
 * shown top app and the ones beneath it are hidden. loadUrl and loadParams either resume an
 * existing named app or create a MiniApp and attach the registered bridges. A new app is then
 * added at once, or parked in mLoadAppWhenCoreReady until the shared global core listener reports
 * the needed core version. Adding and removing children drives onAppStart/Resume/Pause/Stop
 * callbacks, gated by tracked window visibility and focus flags, and removal releases the app. A
 * separate warm-up pool keyed by document id prepares items ahead of time through an integer state
 * that warmLoadMiniApp and the core listeners advance.
 */
package com.pelravo.js_view_app.view;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.sj.pluginmanager.PluginManager;

import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.JsviewStateNotify;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppLifecycleCallback;
import com.pelravo.js_view_app.MiniAppObserver;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.util.http.PluginHttpRequester;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only JSViewItem children are accepted (see addView), and child order is the navigation stack:
 * index getChildCount()-1 is the top app for getTopJSView, onViewAdded and onViewRemoved.
 */
public class JSViewParent extends FrameLayout {
    private static final String TAG = "JSViewParent";
    /**
     * Warm-up entries keyed by docId. warmUpMiniApp adds them. They leave through warmLoadMiniApp,
     * removeWarmed, the warm-up runnable when state 2 turns into a normal load,
     * notifyMiniAppRelease when their parent app is released, and clearJSView.
     */
    private final SparseArray<WarmUpInfo> mWarmUpPool = new SparseArray<>();
    /**
     * Written into any MiniAppParams whose UI ratio is empty, both in addMiniApp and in the
     * warm-up runnable; a null default is written back as is.
     */
    private String mDefaultUIRatio;
    /**
     * Name-to-object bridges. addJavascriptInterface(Object,String) stores them and also pushes
     * them into apps already shown, while each new app receives all of them through
     * addJavascriptInterface(MiniApp).
     */
    private Map<String, Object> mJSBridges;
    private List<JSViewBridgeCreator> mJSBridgesCreators;
    /**
     * -1 means unset; only values above zero are passed to new JSViewItems, so zero or a negative
     * value leaves setMiniAppTimeout uncalled.
     */
    private int mMiniAppTimeout = -1;
    private OnJSViewRuntimeException mOnJSViewRuntimeException;
    private JsviewStateNotify mJsviewStateNotify;
    /**
     * A single forwarder handed to every JSViewItem created here. It reads
     * mOnJSViewRuntimeException when each event fires, so the outside handler can be replaced
     * after items exist, and while it is null the event is dropped.
     */
    private final OnJSViewRuntimeException mInternalOnJSViewRuntimeException = new OnJSViewRuntimeException() {
        @Override
        public void onCoreFatalException(JSViewItem item, Bundle bundle) {
            if (mOnJSViewRuntimeException != null) {
                mOnJSViewRuntimeException.onCoreFatalException(item, bundle);
            }
        }

        @Override
        public void onJsException(JSViewItem item, Bundle bundle) {
            if (mOnJSViewRuntimeException != null) {
                mOnJSViewRuntimeException.onJsException(item, bundle);
            }
        }
    };
    /**
     * Fans item load events out to all registered MiniAppObservers. Each loop copies the
     * collection to an array under its lock before calling out, so an observer that unregisters
     * itself from inside a callback does not disturb the iteration.
     */
    private final JSViewItem.JSViewItemStateListener mJsViewItemStateListener = new JSViewItem.JSViewItemStateListener() {
        @Override
        public void onLoadFail(JSViewItem item, int reason) {
            synchronized (mMiniAppObservers) {
                Object[] objects = mMiniAppObservers.toArray();
                for (Object object : objects) {
                    ((MiniAppObserver) object).onMiniAppLoadFail(item.getMiniApp(), reason);
                }
            }
        }

        @Override
        public void onLoadProgress(JSViewItem item, int progress) {
            synchronized (mMiniAppObservers) {
                Object[] objects = mMiniAppObservers.toArray();
                for (Object object : objects) {
                    ((MiniAppObserver) object).onMiniAppLoadProgress(item.getMiniApp(), progress);
                }
            }
        }

        @Override
        public void onLoadSuccess(JSViewItem item) {
            synchronized (mMiniAppObservers) {
                Object[] objects = mMiniAppObservers.toArray();
                for (Object object : objects) {
                    ((MiniAppObserver) object).onMiniAppLoadSuccess(item.getMiniApp());
                }
            }
            // After a successful load the shared core listener is detached from the global
            // manager; loadParamsInternal attaches it again when a later app needs a core that is
            // not yet loaded.
            if (mCoreLoadingStateListener != null) {
                JSViewCoreManager.getInstance().removeGlobalListener(mCoreLoadingStateListener);
            }

        }

        @Override
        public void onStartLoad(JSViewItem item) {
            synchronized (mMiniAppObservers) {
                Object[] objects = mMiniAppObservers.toArray();
                for (Object object : objects) {
                    ((MiniAppObserver) object).onMiniAppStartLoad(item.getMiniApp());
                }
            }
        }
    };
    private RuntimeBridgeCustom mRuntimeBridgeCustom;
    private PluginManager mPluginManager;
    private JSViewController mJsViewController;
    /**
     * The app waiting for its core version. Only one is kept, so a second loadParamsInternal
     * before the core is ready replaces the first. It is cleared after the load attempt or after a
     * -4 failure, but kept on core failure.
     */
    private MiniApp mLoadAppWhenCoreReady;
    /**
     * ArraySet from API 23 (a duplicate registration is ignored), ArrayList below that (a callback
     * registered twice is called twice). Every access, including the copy-then-notify loops,
     * synchronizes on the collection itself.
     */
    private final Collection<MiniAppObserver> mMiniAppObservers;
    private final Collection<MiniAppLifecycleCallback> mMiniAppLifecycleCallbacks;
    /**
     * Global core listener serving mLoadAppWhenCoreReady. The ready path acts only when the
     * reported version equals the pending app's core version, because the manager's global
     * listeners hear about every version.
     */
    private JSViewCoreManager.CoreLoadingStateListener mCoreLoadingStateListener = new JSViewCoreManager.CoreLoadingStateListener() {
        @Override
        public void onCoreStartLoad(String version) {

        }

        @Override
        public void onCoreReady(String version, int coreState, int subState) {
            Log.d(TAG, "onCoreReady:" + version + mLoadAppWhenCoreReady);
            // CORE_SO_LOADED loads the pending app now. Of the other results, only the
            // SUGGEST_NEW_PROCESS sub state is handled, by failing the pending app with code -4.
            // Any other result leaves the pending app in place.
            if (coreState == JsView.JsViewReadyCallback.CORE_SO_LOADED) {
                if (mLoadAppWhenCoreReady != null && mLoadAppWhenCoreReady.getParams().getCoreVersion().equals(version)) {
                    // With no child views and a core version switch already done, the ready core
                    // is treated as the result that needs a process (CORE_SYNCED, SUGGEST_NEW_PROCESS), so
                    // observers get a load failure instead of the app loading in this view.
                    if (getChildCount() == 0 && JSViewCoreManager.getInstance().hasVersionSwitched()) {
                        onCoreReady(version, JsView.JsViewReadyCallback.CORE_SYNCED, JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS);
                        return;
                    }
                    // Exceptions such as the IllegalArgumentException from checkParams are only
                    // printed here. mLoadAppWhenCoreReady is cleared after the attempt either way,
                    // so an app that throws is not kept for a later core event.
                    try {
                        loadParamsInternal(mLoadAppWhenCoreReady);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mLoadAppWhenCoreReady = null;
                }

            } else if (subState == JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS) {
                // Observers get -4 for the app that needs a new process, and the pending app is
                // dropped, so a later core event for the same version does nothing.
                if (mLoadAppWhenCoreReady != null && mLoadAppWhenCoreReady.getParams().getCoreVersion().equals(version)) {
                    synchronized (mMiniAppObservers) {
                        Object[] objects = mMiniAppObservers.toArray();
                        for (Object object : objects) {
                            ((MiniAppObserver) object).onMiniAppLoadFail(mLoadAppWhenCoreReady, -4);
                        }
                    }
                    mLoadAppWhenCoreReady = null;
                }
            }
        }

        @Override
        public void onCoreFail(String version, String reason) {
            Log.d(TAG, "onCoreFail:" + reason);
            // The version is not compared on this path, so any core failure reported while an app
            // is pending fails that app with code -2.
            if (mLoadAppWhenCoreReady == null) {
                return;
            }
            //如果失败，mLoadAppWhenCoreReady不置为空，保留配置，
            // 当下次从MiniApp reload或者从新loadParams 访问重载时再次加载。
            mLoadAppWhenCoreReady.setReloadListener(new MiniApp.ReloadAble() {
                // The reload hook calls loadParamsInternal directly, so a reload repeats the core
                // check and may register the shared listener and start a core load again.
                @Override
                public void reload(MiniApp app) {
                    loadParamsInternal(app);
                }
            });
            synchronized (mMiniAppObservers) {
                Object[] objects = mMiniAppObservers.toArray();
                for (Object object : objects) {
                    ((MiniAppObserver) object).onMiniAppLoadFail(mLoadAppWhenCoreReady, -2);
                }
            }
        }

        @Override
        public void onProgress(String version, int state, int receivedBytes, int totalBytes, int progress, String msg) {

        }
    };

    public JSViewParent(@NonNull Context context) {
        this(context, null);
    }

    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Collections are chosen by API level because android.util.ArraySet exists only from API 23.
     */
    public JSViewParent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMiniAppObservers = new ArraySet<>();
            mMiniAppLifecycleCallbacks = new ArraySet<>();
        } else {
            mMiniAppObservers = new ArrayList<>();
            mMiniAppLifecycleCallbacks = new ArrayList<>();
        }
    }

    /**
     * Builds a shown JSViewItem for an app whose core is already loaded. The controller,
     * listeners, timeout and plugin manager are set before loadMiniApp is called. addView puts the
     * item on top, and onViewAdded hides and stops the previous top. The finish hook removes the
     * item, which runs onViewRemoved for the lifecycle callbacks and the release.
     */
    private void addMiniApp(MiniApp app) {
        Log.d(TAG, "addMiniApp:" + app.getParams());
        JSViewItem jsViewItem = new JSViewItem(getContext());
        jsViewItem.setOnJSViewRuntimeException(mInternalOnJSViewRuntimeException);
        if (mMiniAppTimeout > 0) {
            jsViewItem.setMiniAppTimeout(mMiniAppTimeout);
        }
        jsViewItem.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
        jsViewItem.setJsViewController(mJsViewController);
        jsViewItem.setJsViewItemStateListener(mJsViewItemStateListener);
        jsViewItem.setPluginManager(mPluginManager);
        app.setFinishListener(new MiniApp.FinishAble() {
            @Override
            public void finish(MiniApp finishApp) {
                // The hook clears itself before removing the item, so it acts only once through
                // this listener.
                finishApp.setFinishListener(null);
                removeView(jsViewItem);
            }
        });
        // Example: params with an empty UI ratio take mDefaultUIRatio, while a ratio that is
        // already set is kept unchanged.
        if (TextUtils.isEmpty(app.getParams().getUIRatio())) {
            app.getParams().setUIRatio(mDefaultUIRatio);
        }
        jsViewItem.loadMiniApp(app);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(jsViewItem, layoutParams);
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.onLoadStart(jsViewItem.getJsView());
        }
    }

    /**
     * Creators are only collected. They reach apps created afterwards through
     * addJavascriptInterface(MiniApp), unlike named bridges, which are also added to apps already
     * shown.
     */
    public void addJavascriptInterface(JSViewBridgeCreator bridgeCreator) {
        if (mJSBridgesCreators == null) {
            mJSBridgesCreators = new ArrayList<>();
        }
        mJSBridgesCreators.add(bridgeCreator);
    }

    /**
     * Registering a name again replaces the stored object for future apps and calls addJsInterface
     * with the new object on each current child.
     */
    public synchronized void addJavascriptInterface(Object object, String name) {
        if (mJSBridges == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mJSBridges = new ArrayMap<>();
            } else {
                mJSBridges = new HashMap<>();
            }
        }
        mJSBridges.put(name, object);
        for (int i = 0; i < getChildCount(); i++) {
            ((JSViewItem) getChildAt(i)).getMiniApp().addJsInterface(object, name);
        }
    }

    /**
     * Called for new apps before onAppCreate is reported, both in loadParams and in the warm-up
     * runnable, so lifecycle callbacks receive the app with its bridges attached.
     */
    private void addJavascriptInterface(MiniApp app) {
        Map<String, Object> bridges = mJSBridges;
        if (bridges != null) {
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                app.addJsInterface(bridge.getValue(), bridge.getKey());
            }
        }
        List<JSViewBridgeCreator> bridgeCreators = mJSBridgesCreators;
        if (bridgeCreators != null) {
            for (JSViewBridgeCreator bridgeCreator : bridgeCreators) {
                app.addBridgeCreator(bridgeCreator);
            }
        }

    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The rest of this class casts every child to JSViewItem, so any other view type is
        // rejected here. ViewGroup's other addView overloads funnel into this one.
        if (!(child instanceof JSViewItem)) {
            throw new IllegalArgumentException("Only support add JSViewItem,child=" + child);
        }
        super.addView(child, index, params);
    }

    /**
     * Warm-up entries are released before the children, so pooled items that were never added are
     * closed too. removeAllViews then runs onViewRemoved for each child, which pauses and stops
     * the shown one and releases every app.
     */
    public void clearJSView() {
        for (int i = 0; i < mWarmUpPool.size(); i++) {
            releaseWarmed(mWarmUpPool.valueAt(i));
        }
        mWarmUpPool.clear();
        removeAllViews();
    }

    /**
     * Runs when an app leaves. It releases warm-up entries whose parent item shows this app,
     * resets the app's bridges with initBridges, and reports onAppRelease to every lifecycle
     * callback. A null app is ignored.
     */
    private void notifyMiniAppRelease(MiniApp app) {
        if (app == null) {
            return;
        }
        // The pool scan runs only when the app has a JsView. An app that never got one, such as
        // the fallback app in loadUrl, goes straight to initBridges and onAppRelease.
        if (app.getJsView() != null) {
            SparseArray<WarmUpInfo> remove = null;
            for (int i = 0; i < mWarmUpPool.size(); i++) {
                WarmUpInfo warmUpInfo = mWarmUpPool.valueAt(i);
                if (warmUpInfo.getParent() != null && warmUpInfo.getParent().getMiniApp() == app) {
                    if (remove == null) {
                        remove = new SparseArray<>();
                    }
                    remove.put(mWarmUpPool.keyAt(i), warmUpInfo);
                }
            }
            if (remove != null) {
                for (int i = 0; i < remove.size(); i++) {
                    int key = remove.keyAt(i);
                    // Entries are collected first and then looked up again by key, because
                    // releaseWarmed calls back into notifyMiniAppRelease and can remove entries. A
                    // key already gone yields null, which releaseWarmed ignores.
                    releaseWarmed(mWarmUpPool.get(key));
                    mWarmUpPool.remove(key);
                }
            }
        }
        app.initBridges();

        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] objects = mMiniAppLifecycleCallbacks.toArray();
            for (Object object : objects) {
                ((MiniAppLifecycleCallback) object).onAppRelease(app);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent:" + event);
        Log.d(TAG, "current focus:" + getFocusedChild() + " top:" + getTopJSView());
        boolean handled = super.dispatchKeyEvent(event);

        // Only ACTION_DOWN of KEYCODE_BACK is swallowed, and only while some app is shown. The
        // matching ACTION_UP and all other keys return the children's own result.
        if (!handled && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && getTopJSView() != null) {
            return true;
            //保持转发返回键。避免fragment之类的直接被返回。
        }
        return handled;
    }

    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    public void setJsViewController(JSViewController jsViewController) {
        mJsViewController = jsViewController;
    }

    /**
     * The last child is the top of the stack. With no children it returns null, which goBack,
     * isSame and the window callbacks check.
     */
    @Nullable
    public JSViewItem getTopJSView() {
        if (getChildCount() > 0) {
            return (JSViewItem) getChildAt(getChildCount() - 1);
        }
        return null;
    }

    /**
     * Returns true as soon as a top app exists, whatever notifyFinish then does. The view is
     * removed only when the app's finish hook, set in addMiniApp or warmLoadMiniAppInternal, runs.
     */
    public boolean goBack() {
        JSViewItem topJSViewItem = getTopJSView();
        if (topJSViewItem != null) {
            topJSViewItem.getMiniApp().notifyFinish();
            return true;
        }
        return false;
    }

    /**
     * Loads a MiniApp from {@link MiniAppParams}.
     * When an app name and launch mode 1 are given, an existing MiniApp with that name is brought to front
     * and receives an onNewIntent event. Otherwise a new MiniApp is created.
     *
     * @param params indicates the MinApp Attribute.
     */
    public void loadParams(MiniAppParams params) {
        // Launch mode 1 with a non-empty name reuses the first child whose name matches, searching
        // from the bottom of the stack; any other mode always creates a new app.
        boolean isSame = false;
        if (!TextUtils.isEmpty(params.getAppName()) && params.getLaunchMode() == 1) {
            JSViewItem appMiniApp = null;
            // appMiniApp is reset to null after each mismatch, so it is non-null after the loop
            // only when a match ended it.
            for (int i = 0; i < getChildCount(); i++) {
                appMiniApp = (JSViewItem) getChildAt(i);
                if (params.getAppName().equals(appMiniApp.getMiniAppName())) {
                    break;
                }
                appMiniApp = null;
            }
            if (appMiniApp != null) {
                isSame = true;
                Log.d(TAG, "do resume!!!");
                // A hidden match is moved to the top. The current top is hidden and stopped first,
                // then the match is shown, focused, started and resumed. These calls ignore the
                // window visibility and focus flags. A match that is already visible is not
                // reordered.
                if (appMiniApp.getVisibility() != View.VISIBLE) {
                    JSViewItem topJSViewItem = getTopJSView();
                    topJSViewItem.setVisibility(View.GONE);
                    synchronized (mMiniAppLifecycleCallbacks) {
                        Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                        for (Object object : objects) {
                            ((MiniAppLifecycleCallback) object).onAppStop(topJSViewItem.getMiniApp());
                        }
                    }
                    // bringToFront reorders the children without passing through onViewAdded,
                    // which is why the lifecycle calls around it are made here by hand.
                    appMiniApp.bringToFront();
                    appMiniApp.setVisibility(View.VISIBLE);
                    synchronized (mMiniAppLifecycleCallbacks) {
                        Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                        for (Object object : objects) {
                            appMiniApp.requestFocus();
                            ((MiniAppLifecycleCallback) object).onAppStart(appMiniApp.getMiniApp());
                            ((MiniAppLifecycleCallback) object).onAppResume(appMiniApp.getMiniApp());
                        }
                    }

                }
                // The reused app gets the new extra and an onNewIntent event carrying only the new
                // url; its other stored params stay as they were.
                appMiniApp.getMiniApp().getParams().setExtra(params.getExtra());
                EventPack pack = new EventPack();
                pack.put("url", params.getUrl());
                appMiniApp.emitEvent("onNewIntent", pack);
            }
        }
        if (!isSame) {
            // A new app gets its bridges and an onAppCreate report before any url check, so
            // callbacks see the creation even when the url is rejected below.
            MiniApp app = new MiniApp();
            app.setParams(params);
            addJavascriptInterface(app);
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    ((MiniAppLifecycleCallback) object).onAppCreate(app);
                }
            }
            // A url that is empty or has no scheme cannot go through loadParamsInternal, since a
            // bare path such as "index.html" parses with a null scheme. The app gets a hook that
            // reports -12, reload() is called, and the app is released without ever becoming a
            // child.
            if (TextUtils.isEmpty(params.getUrl()) || TextUtils.isEmpty(Uri.parse(params.getUrl()).getScheme())) {
                app.setReloadListener(new MiniApp.ReloadAble() {
                    @Override
                    public void reload(MiniApp miniApp) {
                        synchronized (mMiniAppObservers) {
                            Object[] objects = mMiniAppObservers.toArray();
                            for (Object object : objects) {
                                ((MiniAppObserver) object).onMiniAppLoadFail(miniApp, -12);
                            }
                        }
                    }
                });
                app.reload();
                notifyMiniAppRelease(app);
                return;
            }

            loadParamsInternal(app);
        }
    }

    /**
     * Guards loadParamsInternal: null params or an empty url throw IllegalArgumentException before
     * any core work starts.
     */
    private void checkParams(MiniAppParams params) {
        if (params == null) {
            throw new IllegalArgumentException("MiniAppParams is null");
        }
        if (TextUtils.isEmpty(params.getUrl())) {
            throw new IllegalArgumentException("MiniAppParams.getUrl() is null");
        }

    }

    /**
     * Parses the url into {@link MiniAppParams} and loads it with {@link JSViewParent#loadParams(MiniAppParams)}.
     *
     * @param url  the MiniApp url.
     * @param data the data is an Intent to pass to MiniApp too.
     */
    public void loadUrl(String url, Object data) {
        // If the top app was opened with this url, nothing is reloaded. Instead an Intent's
        // MESSAGE extra, when present, is delivered to the top app as a MiniAppMessage event.
        if (isSame(url, data)) {
            SentryLogcatAdapter.e(TAG, "same url");
            if (data instanceof Intent) {
                String message = ((Intent) data).getStringExtra("MESSAGE");
                if (message != null) {
                    getTopJSView().emitEvent("MiniAppMessage", message);
                }
            }
            return;
        }
        // Any other url clears the whole stack and the warm-up pool before parsing begins.
        clearJSView();
        // A null url reaches the parser as a null Uri together with data.
        JSViewApp.getInstance().getParamsParser().parse(url == null ? null : Uri.parse(url), data, new ParserCallback() {
            @Override
            public void callback(int code, MiniAppParams params, Collection<Map.Entry<String, Object>> query) {
                // Code 1 with params goes through loadParams, and code 1 with null params does
                // nothing. Any other code builds an app from whatever params were returned,
                // reports onAppCreate, fails it with -12 and releases it, so callbacks see a full
                // create, fail and release sequence.
                if (code == 1) {
                    if (params == null) {
                        return;
                    }
                    loadParams(params);
                    return;
                }
                //兜底新建
                MiniApp app = new MiniApp();
                app.setParams(params);
                synchronized (mMiniAppLifecycleCallbacks) {
                    Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                    for (Object object : objects) {
                        ((MiniAppLifecycleCallback) object).onAppCreate(app);
                    }
                }
                synchronized (mMiniAppObservers) {
                    Object[] objects = mMiniAppObservers.toArray();
                    for (Object object : objects) {
                        ((MiniAppObserver) object).onMiniAppLoadFail(app, -12);
                    }
                }
                notifyMiniAppRelease(app);
            }
        });

    }

    /**
     * For an Intent, the URL extra replaces the url argument, so loadUrl(anything, intent)
     * compares the intent's URL with the top app's original url. With no children it returns
     * false.
     */
    private boolean isSame(String url, Object data) {
        JSViewItem topJSView = getTopJSView();
        if (topJSView != null) {
            if (data instanceof Intent) {
                url = ((Intent) data).getStringExtra("URL");
            }
            if (topJSView.getMiniApp().getParams().getOriginalUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Last window visibility and focus seen, both assumed true at start. They gate lifecycle calls
     * so that each window transition is reported once; a repeated VISIBLE, for example, triggers
     * no second onAppStart.
     */
    private boolean mWindowVisibility = true;
    private boolean mWindowFocus = true;

    /**
     * Only the top app gets start or stop here, since apps lower in the stack were stopped when
     * they were covered. Example: VISIBLE to GONE calls onAppStop once, and GONE to INVISIBLE
     * calls nothing because both count as not visible.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.i(TAG, "onWindowVisibilityChanged: " + visibility);
        JSViewItem topJSView = getTopJSView();
        if (topJSView != null) {
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    if (visibility == View.VISIBLE) {
                        if (!mWindowVisibility) {
                            ((MiniAppLifecycleCallback) object).onAppStart(topJSView.getMiniApp());
                        }
                    } else if (mWindowVisibility) {
                        ((MiniAppLifecycleCallback) object).onAppStop(topJSView.getMiniApp());
                    }
                }
            }
        }
        // The flag is updated even with no children, so an app added later is gated by the current
        // window state.
        mWindowVisibility = visibility == View.VISIBLE;
    }

    /**
     * Maps window focus to resume or pause of the top app, reporting only a change from
     * mWindowFocus; the flag is updated even when no app is shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d(TAG, "onWindowFocusChanged: " + hasWindowFocus);
        JSViewItem topJSView = getTopJSView();
        if (topJSView != null) {
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    if (hasWindowFocus) {
                        if (!mWindowFocus) {
                            ((MiniAppLifecycleCallback) object).onAppResume(topJSView.getMiniApp());
                        }
                    } else if (mWindowFocus) {
                        ((MiniAppLifecycleCallback) object).onAppPause(topJSView.getMiniApp());
                    }
                }
            }
        }
        mWindowFocus = hasWindowFocus;
    }

    /**
     * The previous top (second-to-last child) is hidden and paused or stopped, then the new child
     * is started or resumed, each call only if the window is focused or visible. Example: adding a
     * second child while the window is visible but unfocused gives the old top onAppStop only and
     * the new child onAppStart only.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        JSViewItem topJSView;
        if (getChildCount() > 1) {
            topJSView = (JSViewItem) getChildAt(getChildCount() - 2);
        } else {
            topJSView = null;
        }
        if (topJSView != null) {
            topJSView.setVisibility(GONE);
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects1 = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects1) {
                    if (mWindowFocus) {
                        ((MiniAppLifecycleCallback) object).onAppPause(topJSView.getMiniApp());
                    }
                    if (mWindowVisibility) {
                        ((MiniAppLifecycleCallback) object).onAppStop(topJSView.getMiniApp());
                    }
                }
            }
        }
        synchronized (mMiniAppLifecycleCallbacks) {
            Object[] objects = mMiniAppLifecycleCallbacks.toArray();
            for (Object object : objects) {
                if (mWindowVisibility) {
                    ((MiniAppLifecycleCallback) object).onAppStart(((JSViewItem) child).getMiniApp());
                }
                if (mWindowFocus) {
                    ((MiniAppLifecycleCallback) object).onAppResume(((JSViewItem) child).getMiniApp());
                }
            }
        }
    }

    /**
     * Only a visible child gets pause or stop, because hidden ones were stopped when covered.
     * Release and onLoadEnd run for every removed child. When the removed child was visible and
     * the new top is hidden, the new top is shown, focused, started and resumed; removing a hidden
     * child leaves the top alone.
     */
    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        SentryLogcatAdapter.d(TAG, "onViewRemoved:" + child);
        JSViewItem removed = (JSViewItem) child;
        if (child.getVisibility() == View.VISIBLE) {
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    if (mWindowFocus) {
                        ((MiniAppLifecycleCallback) object).onAppPause(removed.getMiniApp());
                    }
                    if (mWindowVisibility) {
                        ((MiniAppLifecycleCallback) object).onAppStop(removed.getMiniApp());
                    }
                }
            }
        }
        notifyMiniAppRelease(removed.getMiniApp());
        if (mJsviewStateNotify != null) {
            mJsviewStateNotify.onLoadEnd(removed.getJsView());
        }
        // Detaching the state listener keeps later load events of a removed item from reaching the
        // observers.
        removed.setJsViewItemStateListener(null);
        if (child.getVisibility() != View.VISIBLE) {
            return;
        }
        JSViewItem topJSView = getTopJSView();
        if (topJSView != null && topJSView.getVisibility() != VISIBLE) {
            topJSView.setVisibility(VISIBLE);
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    if (mWindowVisibility) {
                        topJSView.requestFocus();
                        ((MiniAppLifecycleCallback) object).onAppStart(topJSView.getMiniApp());
                    }
                    if (mWindowFocus) {
                        ((MiniAppLifecycleCallback) object).onAppResume(topJSView.getMiniApp());
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. From API 23 registering the same callback twice has no effect, because the
     * collection is a set.
     */
    public void registerMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.add(callback);
        }

    }

    public void registerMiniAppObserver(MiniAppObserver observer) {
        if (observer == null) {
            return;
        }
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.add(observer);
        }
    }

    /**
     * Marks the entry with state 4 first, so a warm-up runnable that has not run yet returns
     * early. Then it releases the built item, if any, reports its app as released, and closes its
     * JsView.
     */
    private void releaseWarmed(WarmUpInfo warmUpInfo) {
        Log.d(TAG, "releaseWarmed: " + warmUpInfo);
        if (warmUpInfo == null) {
            return;
        }
        warmUpInfo.setWarmUpState(4);
        JSViewItem jsViewItem = warmUpInfo.getJSViewItem();
        if (jsViewItem != null) {
            jsViewItem.release();
            notifyMiniAppRelease(jsViewItem.getMiniApp());
            if (mJsviewStateNotify != null) {
                mJsviewStateNotify.onLoadEnd(jsViewItem.getJsView());
            }
            if (jsViewItem.getJsView() != null) {
                // Items whose app core version parses to at least 811149 are closed through
                // closeView. Lower versions are instead added, hidden, to this view's parent and
                // removed from it at once.
                if (JSViewCoreManager.parseVersionCode(warmUpInfo.getJSViewItem().getMiniApp().getParams().getCoreVersion()) >= 811149) {
                    jsViewItem.getJsView().closeView();
                } else {
                    // When this view has no parent, nothing further is done on the lower-version
                    // path.
                    ViewGroup viewGroup = (ViewGroup) getParent();
                    if (viewGroup != null) {
                        jsViewItem.setVisibility(GONE);
                        viewGroup.addView(jsViewItem);
                        viewGroup.removeView(jsViewItem);
                    }
                }
            }
        }
    }

    /**
     * An unknown docId changes nothing: releaseWarmed ignores null, and the early return skips the
     * removal.
     */
    public void removeWarmed(int docId) {
        WarmUpInfo warmUpInfo = mWarmUpPool.get(docId);
        releaseWarmed(warmUpInfo);
        if (warmUpInfo == null) {
            return;
        }
        mWarmUpPool.remove(docId);
    }

    public void setDefaultUIRatio(String defaultUIRatio) {
        mDefaultUIRatio = defaultUIRatio;
    }

    /**
     * Only items created after this call receive the value; items that already exist keep the old
     * one.
     */
    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom runtimeBridgeCustom) {
        mRuntimeBridgeCustom = runtimeBridgeCustom;
    }

    @Deprecated
    public void setJsviewStateNotify(JsviewStateNotify jsviewStateNotify) {
        mJsviewStateNotify = jsviewStateNotify;
    }

    /**
     * Read when each JSViewItem is created, so the timeout applies only to items built after this
     * call.
     */
    public void setMiniAppTimeout(int miniAppTimeout) {
        mMiniAppTimeout = miniAppTimeout;
    }

    /**
     * Items keep calling the internal forwarder, so a new handler here also reaches items that
     * already exist.
     */
    public void setOnJSViewRuntimeException(OnJSViewRuntimeException onJSViewRuntimeException) {
        mOnJSViewRuntimeException = onJSViewRuntimeException;
    }

    /**
     * Installs a PluginHttpRequester through PluginManager's static setter, then stores the
     * instance handed to each JSViewItem built afterwards.
     */
    public void setPluginManager(PluginManager pluginManager) {
        PluginManager.setHttpRequester(new PluginHttpRequester());
        mPluginManager = pluginManager;
    }

    /**
     * Removing an unknown or null callback leaves the collection unchanged, as does the observer
     * version below.
     */
    public void unregisterMiniAppLifecycleCallback(MiniAppLifecycleCallback callback) {
        synchronized (mMiniAppLifecycleCallbacks) {
            mMiniAppLifecycleCallbacks.remove(callback);
        }
    }

    public void unregisterMiniAppObserver(MiniAppObserver observer) {
        synchronized (mMiniAppObservers) {
            mMiniAppObservers.remove(observer);
        }
    }

    /**
     * Takes the entry for docId out of the pool whatever its state, and an unknown id does
     * nothing. State 3, which is set on core or parse failure or when a new process is needed,
     * hands the stored parsed params to the controller's interceptOpen when both exist.
     */
    public void warmLoadMiniApp(int docId, final MiniAppParams params) {
        WarmUpInfo warmUpInfo = mWarmUpPool.get(docId);
        mWarmUpPool.remove(docId);
        if (warmUpInfo == null) {
            return;
        }
        // Only the params stored after a successful parse are forwarded here; the params passed to
        // this call are not used on this path.
        if (warmUpInfo.getWarmUpState() == 3) {
            if (mJsViewController != null && warmUpInfo.getParams() != null) {
                mJsViewController.interceptOpen(warmUpInfo.getParams());
            }
            return;
        }
        // still warming up: mark it so the warm-up loads it once ready
        if (warmUpInfo.getWarmUpState() == 1) {
            warmUpInfo.setWarmUpState(2);
            return;
        }

        warmLoadMiniAppInternal(warmUpInfo, params);
    }

    /**
     * Shows a warm-up item. It merges the params from the open request into the app, gives the
     * item the controller, the state listener and the finish hook it lacked during warm-up, and
     * adds it on top, which runs the onViewAdded lifecycle. Finally warmLoad gets the url, or null
     * when no params were passed.
     */
    private void warmLoadMiniAppInternal(WarmUpInfo warmUpInfo, MiniAppParams params) {
        JSViewItem jsViewItem = warmUpInfo.getJSViewItem();
        Log.d(TAG, "warmLoadMiniAppInternal:" + params);

        if (jsViewItem == null) {
            return;
        }

        // Example: a warmed app with an empty url, opened with params that carry a url, ends up
        // with the request's params object after it merged the warmed values. A warmed app that
        // already has a url keeps its own object and merges the request into it.
        if (params != null && TextUtils.isEmpty(jsViewItem.getMiniApp().getParams().getUrl())) {
            params.merge(jsViewItem.getMiniApp().getParams());
            jsViewItem.getMiniApp().setParams(params);
        } else {
            jsViewItem.getMiniApp().getParams().merge(params);
        }

        // No null check on the item's JsView happens before warmLoad below, so a built item is
        // expected to have one by the time it is opened.
        jsViewItem.setJsViewController(mJsViewController);
        jsViewItem.setJsViewItemStateListener(mJsViewItemStateListener);
        jsViewItem.getMiniApp().setFinishListener(new MiniApp.FinishAble() {
            @Override
            public void finish(MiniApp miniApp) {
                miniApp.setFinishListener(null);
                removeView(jsViewItem);
            }
        });
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(jsViewItem, layoutParams);
        jsViewItem.getJsView().warmLoad(params == null ? null : params.getUrl());
    }

    /**
     * checkParams runs first, so a missing url throws before any core work. If the app's core
     * version is loaded, the app is added at once. Otherwise it becomes the single pending app,
     * and the shared listener is removed and added again so it is registered once. A core load
     * then starts unless that version is already loading.
     */
    private void loadParamsInternal(final MiniApp app) {
        checkParams(app.getParams());
        if (JSViewCoreManager.getInstance().isVersionLoaded(getContext(), app.getParams().getCoreVersion())) {
            addMiniApp(app);
        } else {
            mLoadAppWhenCoreReady = app;
            JSViewCoreManager.getInstance().removeGlobalListener(mCoreLoadingStateListener);
            JSViewCoreManager.getInstance().addGlobalListener(mCoreLoadingStateListener);
            final String coreVersion = app.getParams().getCoreVersion();
            if (!JSViewCoreManager.getInstance().isVersionLoading(coreVersion)) {
                // If nothing is shown and the core version has switched, or a different core
                // version is already current, a new core is not loaded here. The request is routed
                // through the SUGGEST_NEW_PROCESS path, which reports failure code -4 to observers.
                if (getChildCount() == 0 && (JSViewCoreManager.getInstance().hasVersionSwitched() || !TextUtils.isEmpty(JSViewCoreManager.getInstance().getCurrentVersion()) && !coreVersion.equals(JSViewCoreManager.getInstance().getCurrentVersion()))) {
                    mCoreLoadingStateListener.onCoreReady(coreVersion, JsView.JsViewReadyCallback.CORE_SYNCED, JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS);
                    return;
                }
                // loadCore needs an Application, taken from this view's application context.
                JSViewCoreManager.getInstance().loadCore((Application) getContext().getApplicationContext(), coreVersion);
            }

        }
    }

    /**
     * The runnable is kept in a one-element array and runs either now or from the one-shot core
     * listener. State 2 means an open already arrived, so a normal loadParams replaces the
     * warm-up. State 4 means the entry was released. Otherwise an item is built and loaded with
     * loadMiniApp(app, true) but not added as a child.
     */
    private void warmUpMiniAppInternal(final int docId, final WarmUpInfo warmUpInfo, final MiniAppParams params) {
        final Runnable[] runnable = new Runnable[1];
        runnable[0] = () -> {
            if (warmUpInfo.getWarmUpState() == 2) {
                loadParams(params);
                mWarmUpPool.remove(docId);
                return;
            } else if (warmUpInfo.getWarmUpState() == 4) {
                return;
            }

            MiniApp app = new MiniApp();
            app.setParams(params);

            JSViewItem jsViewItem = new JSViewItem(getContext());
            jsViewItem.setOnJSViewRuntimeException(mInternalOnJSViewRuntimeException);
            if (mMiniAppTimeout > 0) {
                jsViewItem.setMiniAppTimeout(mMiniAppTimeout);
            }
            jsViewItem.setRuntimeBridgeCustom(mRuntimeBridgeCustom);
            jsViewItem.setPluginManager(mPluginManager);

            warmUpInfo.setJSViewItem(jsViewItem);
            // State 5 marks a built item, and warmLoadMiniApp passes such entries on to
            // warmLoadMiniAppInternal.
            warmUpInfo.setWarmUpState(5);

            addJavascriptInterface(app);
            synchronized (mMiniAppLifecycleCallbacks) {
                Object[] objects = mMiniAppLifecycleCallbacks.toArray();
                for (Object object : objects) {
                    ((MiniAppLifecycleCallback) object).onAppCreate(app);
                }
            }
            if (TextUtils.isEmpty(app.getParams().getUIRatio())) {
                app.getParams().setUIRatio(mDefaultUIRatio);
            }
            // The item is not a child yet, so no start or resume is reported for it, although
            // onAppCreate already was.
            jsViewItem.loadMiniApp(app, true);
            if (mJsviewStateNotify != null) {
                mJsviewStateNotify.onLoadStart(jsViewItem.getJsView());
            }
        };

        // Checks getTargetCoreVersion, not getCoreVersion as loadParamsInternal does. If that core
        // is not loaded, a silent load starts unless one is running. A one-shot listener then
        // reacts to its first ready or fail callback, whatever version that callback reports.
        if (JSViewCoreManager.getInstance().isVersionLoaded(getContext(), params.getTargetCoreVersion())) {
            runnable[0].run();
        } else {
            if (!JSViewCoreManager.getInstance().isVersionLoading(params.getTargetCoreVersion())) {
                Log.i(TAG, "warmUpMiniAppInternal: warm load do load a new core.");
                JSViewCoreManager.getInstance().loadCoreSilently((Application) getContext().getApplicationContext(), params.getTargetCoreVersion());
            }
            JSViewCoreManager.getInstance().addGlobalListener(new JSViewCoreManager.CoreLoadingStateListener() {

                @Override
                public void onCoreStartLoad(String version) {

                }

                @Override
                public void onCoreReady(String version, int coreState, int subState) {
                    JSViewCoreManager.getInstance().removeGlobalListener(this);
                    if (coreState == JsView.JsViewReadyCallback.CORE_SO_LOADED) {
                        runnable[0].run();
                    } else if (subState == JsView.JsViewReadyCallback.SUGGEST_NEW_PROCESS) {
                        Log.i(TAG, "onCoreReady: warm load need a process.");
                        // If an open already arrived (state 2), the controller intercepts it.
                        // Otherwise state 3 lets a later warmLoadMiniApp forward it. Any other
                        // ready result removes the listener and leaves the state unchanged.
                        if (warmUpInfo.getWarmUpState() == 2 && mJsViewController != null) {
                            mJsViewController.interceptOpen(params);
                        } else {
                            warmUpInfo.setWarmUpState(3);
                        }
                    }
                }

                @Override
                public void onCoreFail(String version, String msg) {
                    JSViewCoreManager.getInstance().removeGlobalListener(this);
                    // Any failure sets state 3, including over a state 2 open, so only a later
                    // warmLoadMiniApp call forwards the params.
                    warmUpInfo.setWarmUpState(3);

                }

                @Override
                public void onProgress(String version, int state, int receivedBytes, int totalBytes, int progress, String msg) {

                }
            });
        }
    }

    /**
     * Puts the entry in state 1 before parsing, so a warmLoadMiniApp that arrives during parsing
     * finds it and marks it 2. An empty url leaves the entry in state 1 with nothing else
     * scheduled.
     */
    public void warmUpMiniApp(final int docId, final MiniAppParams params, JSViewItem parent) {


        WarmUpInfo warmUpInfo = new WarmUpInfo();
        warmUpInfo.setWarmUpState(1);
        warmUpInfo.setParent(parent);
        mWarmUpPool.put(docId, warmUpInfo);
        // On success the given params are merged into the parsed ones, and the rest is posted to
        // this view's thread.
        if (!TextUtils.isEmpty(params.getUrl())) {
            JSViewApp.getInstance().getParamsParser().parse(Uri.parse(params.getUrl()), null, new ParserCallback() {
                @Override
                public void callback(int code, MiniAppParams parsedParams, Collection<Map.Entry<String, Object>> query) {
                    if (code == 1) {
                        parsedParams.merge(params);
                        // post moves item creation onto the UI thread, where Android views must be
                        // built; the parsed params are stored for a later state 3 hand-off.
                        post(() -> {
                            warmUpInfo.setParams(parsedParams);
                            warmUpMiniAppInternal(docId, warmUpInfo, parsedParams);
                        });
                    } else {
                        SentryLogcatAdapter.d(TAG, "Get Min App Url failed, reason:" + code);
                        // On parse failure an open that already arrived goes to interceptOpen with
                        // the original, unparsed params; otherwise state 3 is set.
                        if (warmUpInfo.getWarmUpState() == 2 && mJsViewController != null) {
                            mJsViewController.interceptOpen(params);
                        } else {
                            warmUpInfo.setWarmUpState(3);
                        }
                    }
                }
            });
        }
    }
}
