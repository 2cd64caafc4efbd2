/*
 * Hosts one mini app inside a FrameLayout and drives its JsView from creation to release.
 * loadMiniApp builds the JsView, attaches the runtime, shell, download, system-info and plugin
 * bridges, starts loading, and listens for ack events that advance mLoadState, change the aspect
 * ratio or request exit. When a bridge reports the page loaded through mPageStateListener, the
 * load timeout is cancelled and onLoadSuccess reports success, flushes queued events and records
 * history. If the timeout fires first, failure is reported with a stage-specific code. Attaching
 * to a window registers network, package-broadcast and activity-lifecycle listeners; detaching
 * removes them and calls release. Plugins reach the host through MyPluginInterface, which stores
 * reflective callbacks in maps that the net-change runnable, the "reset" lifecycle act and release
 * all read.
 */
package com.pelravo.js_view_app.view;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.seldanix.process_utils.NetConnectionHelper;
import cn.sj.pluginmanager.PluginBridge;
import cn.sj.pluginmanager.PluginManager;

import com.solvetra.jsview.AckEventListener;
import com.solvetra.jsview.EventPack;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.shared_defined.AckEventDefine;
import com.solvetra.pluginbase.PluginBaseInterface;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.RuntimeBridgeCustom;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.jContentShellJBridge;
import com.pelravo.js_view_app.jDownloadManager;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.JSViewSDKInfo;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.JsViewSystemInfoBridge;
import cn.seldanix.process_utils.MD5Util;
import com.pelravo.js_view_app.util.PageStatusListener;
import com.pelravo.js_view_app.util.SystemInfoManager;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * loadMiniApp may run only once per instance, and most getters below read mMiniApp, so they need
 * it to have run first. The Handler, the posted runnables and the view callbacks all run on the
 * main looper, so the fields are read and written on one thread.
 */
public class JSViewItem extends FrameLayout {

    private static final String TAG = "JSViewItem";

    /**
     * Loading stages in the order the JS context reports them. When the core version is new
     * enough, the timeout maps stage n to error code -(n + 5). For example, a timeout after
     * LOAD_STATE_ENGINE_JS_LOADED (3) reports -8.
     */
    public static final int LOAD_STATE_NONE = 0;
    public static final int LOAD_STATE_SYSTEM_JS_LOADED = 1;
    public static final int LOAD_STATE_ENGINE_JS_DOWNLOADED = 2;
    public static final int LOAD_STATE_ENGINE_JS_LOADED = 3;
    public static final int LOAD_STATE_MAIN_JS_DOWNLOADED = 4;
    public static final int LOAD_STATE_MAIN_JS_LOADED = 5;
    public static final int LOAD_STATE_APP_JS_START = 6;

    private JSViewController mJsViewController;
    private MiniApp mMiniApp;
    private Bundle mAppConfig;
    private PluginManager mPluginManager;
    private PluginBridge mPluginBridge;
    /**
     * Set by mOnAppConfigReady when the config's "SignatureMd5" list contains
     * SYSTEM_MINI_APP_SIGN_MD5. It is never reset to false.
     */
    private boolean mIsSystemTvMiniAPP;

    /**
     * Becomes true on the first page-loaded notification and is cleared by either reload. It
     * decides whether emitEvent queues or sends, and whether attaching schedules the timeout.
     */
    private boolean mLoaded;

    /**
     * Both containers are created by viewContainerInit, start GONE, and are handed to plugins
     * through getRootView. The background one sits under the JsView and the front one above it.
     */
    private FrameLayout mBackgroundContainer, mFrontContainer;

    private JsViewRuntimeBridge mJsvRuntimeBridge;

    /**
     * Load timeout in milliseconds. It is read each time the timeout is scheduled, in
     * onAttachedToWindow and in both reload methods.
     */
    private int mMiniAppTimeout = 40 * 1000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * True when the timeout fired while the window was not visible. onWindowVisibilityChanged then
     * reschedules the check; onLoadSuccess clears it.
     */
    private boolean mNeedCallFail;

    /**
     * Content size reported by the aspect-ratio ack event. The -1 defaults make configRatio do
     * nothing until the first report.
     */
    private int mJsWidth = -1, mJsHeight = -1;

    private boolean mUseTexture;

    private RuntimeBridgeCustom mRuntimeBridgeCustom;

    private jContentShellJBridge mJContentShellJBridge;

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * Last stage reported by the lifecycle ack event. The timeout runnable turns it into an error
     * code.
     */
    private int mLoadState = LOAD_STATE_NONE;

    private OnJSViewRuntimeException mOnJSViewRuntimeException;

    /**
     * Keyed by the plugin-supplied key. Each value holds the callback Method under "listener" and
     * its receiver under "object", and registering the same key again replaces the entry.
     */
    private final Map<String, Map<String, Object>> mNetStateListenerMap = new HashMap<>();

    private final Map<String, Map<String, Object>> mMiniAppReleaseListenerMap = new HashMap<>();

    /**
     * Hole-style ack listeners keyed by track id. release recycles all of them and empties the
     * map.
     */
    private final Map<String, AckEventListener> mAckEventMap = new HashMap<>();

    /**
     * Registered in onAttachedToWindow for the "package" data scheme. The package name is the part
     * after the colon, so "package:com.example.app" yields "com.example.app". Each known action
     * becomes a map passed to jContentShellJBridge.notifyInstallMessage when that bridge exists.
     */
    private final BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getDataString();
            String packageName = data.split(":")[1];
            String action = intent.getAction();
            Log.d(TAG, "action:" + action + ", data:" + data);
            // Install messages carry empty appName and appIcon alongside the package name.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Log.d(TAG, packageName + "应用程序安装了，需要进行该应用安全扫描吗");
                HashMap<String, Object> map = new HashMap<>();
                map.put("appName", "");
                map.put("appIcon", "");
                map.put("packageName", packageName);
                map.put("action", "install");
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyInstallMessage(map);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                Log.d(TAG, packageName + "应用程序卸载了，需要清理垃圾有缓存吗");
                HashMap<String, Object> map = new HashMap<>();
                map.put("packageName", packageName);
                map.put("action", "uninstall");
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyInstallMessage(map);
            } else if ("android.intent.action.INSTALL_FAILURE".equals(action)) {
                Log.d(TAG, packageName + "应用程序出错了");
                HashMap<String, Object> map = new HashMap<>();
                map.put("error_msg", "failed");
                map.put("action", "installfail");
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyInstallMessage(map);
            }
        }
    };

    /**
     * Passed to both the shell bridge and the runtime bridge, so whichever reports first wins; the
     * mLoaded guard drops later calls. Success is posted rather than run inline. During warm-up it
     * is skipped, and onAttachedToWindow delivers it later.
     */
    private final PageStatusListener mPageStateListener = new PageStatusListener() {
        @Override
        public void notifyPageLoaded() {
            if (!mLoaded) {
                mMainHandler.removeCallbacks(mTimeoutRunnable);
                mLoaded = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsWarmUp) onLoadSuccess();
                    }
                });
            }
        }
    };

    public void setPluginManager(PluginManager pm) {
        mPluginManager = pm;
    }

    /**
     * Runs mMiniAppTimeout ms after scheduling unless a page load cancels it. While the window is
     * hidden, it only sets mNeedCallFail so the failure is reported once the user can see it.
     * Otherwise it marks the MiniApp load state 3 and reports a code: -1 for older cores, or a
     * stage code for newer ones.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getWindowVisibility() != VISIBLE) {
                mNeedCallFail = true;
            } else {
                mMiniApp.setLoadState(3);
                if (null != mJsViewItemStateListener) {
                    int errorCode = -1;
                    // parseVersionCode turns the core version into an integer. Cores below this
                    // threshold always report -1.
                    if (JSViewCoreManager.parseVersionCode(getMiniApp().getParams().getCoreVersion()) >= 811186) {
                        switch (mLoadState) {
                            case LOAD_STATE_NONE:
                                errorCode = -5;
                                break;
                            case LOAD_STATE_SYSTEM_JS_LOADED:
                                errorCode = -6;
                                break;
                            case LOAD_STATE_ENGINE_JS_DOWNLOADED:
                                errorCode = -7;
                                break;
                            case LOAD_STATE_ENGINE_JS_LOADED:
                                errorCode = -8;
                                break;
                            case LOAD_STATE_MAIN_JS_DOWNLOADED:
                                errorCode = -9;
                                break;
                            case LOAD_STATE_MAIN_JS_LOADED:
                                errorCode = -10;
                                break;
                            case LOAD_STATE_APP_JS_START:
                                errorCode = -11;
                                break;
                        }
                    }
                    mJsViewItemStateListener.onLoadFail(JSViewItem.this, errorCode);
                }
            }
        }
    };

    /**
     * True between a warm-up loadMiniApp and the first onAttachedToWindow. While set,
     * onLoadSuccess is held back and emitEvent queues instead of sending.
     */
    private boolean mIsWarmUp;

    /**
     * Registered with NetConnectionHelper while the view is attached and visible. Each plugin net
     * listener is invoked reflectively with 1 for connected or 0 for disconnected, then both
     * bridges are told.
     */
    private final Runnable mNetChangeCallback = new Runnable() {
        @Override
        public void run() {
            boolean connected = NetConnectionHelper.isConnected();
            Log.d(TAG, "net change:" + connected);
            for (Map<String, Object> m : mNetStateListenerMap.values()) {
                // A failing plugin callback only prints its stack trace, so the remaining
                // listeners and bridges are still notified.
                try {
                    ((Method) m.get("listener")).setAccessible(true);
                    ((Method) m.get("listener")).invoke(m.get("object"), connected ? 1 : 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            if (mJsvRuntimeBridge != null) mJsvRuntimeBridge.onNetworkChanged(connected);
            if (mJContentShellJBridge != null) mJContentShellJBridge.onNetworkChanged(connected);
        }
    };

    /**
     * Handed to prepareAppConfig on load and on reload with new params. It copies the JsView's
     * config into mAppConfig and builds the MiniAppInfo. On cores at or above the threshold,
     * onLoadSuccess returns early while app info is null. If the page loaded before the config
     * arrived, success is therefore posted from here; if the config came first, the page-loaded
     * notification delivers it.
     */
    private final Runnable mOnAppConfigReady = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "App config is ready");
            Bundle bundle = new Bundle();
            mMiniApp.getJsView().getAppConfig(bundle);
            Log.d(TAG, bundle.toString());
            mAppConfig = bundle;
            MiniAppInfo appInfo = MiniAppInfo.fromBundle(bundle);
            // The "SignatureMd5" list becomes the black list, and any entry equal to the system
            // constant marks this as a system mini app. The "Signature" list becomes the white
            // list that checkSignKey matches against.
            if (bundle.containsKey("SignatureMd5")) {
                appInfo.setBlackList(bundle.getStringArrayList("SignatureMd5"));
                for (int i = 0; i < appInfo.getBlackList().size(); i++) {
                    if (SYSTEM_MINI_APP_SIGN_MD5.equals(appInfo.getBlackList().get(i))) {
                        mIsSystemTvMiniAPP = true;
                    }
                }
            }
            if (bundle.containsKey("Signature")) {
                appInfo.setWhiteList(bundle.getStringArrayList("Signature"));
            }
            mMiniApp.setAppInfo(appInfo);
            if (JSViewCoreManager.parseVersionCode(getMiniApp().getParams().getCoreVersion()) >= 811136) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsWarmUp && mLoaded) onLoadSuccess();
                    }
                });
            }
        }
    };

    private static final String SYSTEM_MINI_APP_SIGN_MD5 = "617a4e5ebebcb031206b8885c723290b";

    /**
     * Forwards core and JS exceptions to the external listener with this item attached. Nothing
     * happens if no listener is set.
     */
    private final JsView.JsViewOnRuntimeException mInternalOnJSViewRuntimeException = new JsView.JsViewOnRuntimeException() {
        @Override
        public void onCoreFatalException(Bundle runtimeExceptionInfo) {
            if (mOnJSViewRuntimeException != null) mOnJSViewRuntimeException.onCoreFatalException(JSViewItem.this, runtimeExceptionInfo);
        }

        @Override
        public void onJsException(Bundle jsExceptionInfo) {
            if (mOnJSViewRuntimeException != null) mOnJSViewRuntimeException.onJsException(JSViewItem.this, jsExceptionInfo);
        }
    };

    public JSViewItem(@NonNull Context context) {
        super(context);
    }

    public JSViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public JSViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fits the reported content aspect inside this view and resizes the JsView to match. For
     * example, in a 1920x1080 view with 800x600 content, 1.33 is not greater than 1.78, so h =
     * 1080 and w = 800 * 1080 / 600 = 1440. Integer division truncates the derived side.
     */
    private void configRatio() {
        Log.d(TAG, "configRatio:" + mJsWidth + "x" + mJsHeight);
        if (mJsHeight >= 0 && getJsView() != null) {
            int cw = getWidth(), ch = getHeight(), w, h;
            boolean matchWidth;
            // True when the content is relatively wider than the container, so the width is pinned
            // and the height is derived.
            matchWidth = (1.0f * mJsWidth / mJsHeight) > ((float) (1.0 * cw) / ch);
            if (matchWidth) {
                w = cw;
                h = mJsHeight * w / mJsWidth;
            } else {
                h = ch;
                w = mJsWidth * h / mJsHeight;
            }
            Log.d(TAG, w + "x" + h);
            // viewContainerInit adds the JsView with FrameLayout params, which is why this cast
            // holds.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getJsView().getLayoutParams();
            p.width = w;
            p.height = h;
            getJsView().setLayoutParams(p);
            // The posted requestLayout runs after the new params have been applied.
            getJsView().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, getJsView().getWidth() + "x" + getJsView().getHeight());
                    getJsView().requestLayout();
                }
            });
        }
    }

    /**
     * Reports success once per load. On newer cores it waits until app info exists (see
     * mOnAppConfigReady). It stamps the start time, sets MiniApp load state 2, notifies the
     * listener, optionally adds a history record, then sends the queued events and finally any app
     * message as "MiniAppMessage".
     */
    private void onLoadSuccess() {
        if (JSViewCoreManager.parseVersionCode(getMiniApp().getParams().getCoreVersion()) >= 811136) {
            if (mMiniApp.getAppInfo() == null) {
                return;
            }
        }
        mNeedCallFail = false;
        getMiniApp().setStartTime(System.currentTimeMillis());
        mMiniApp.setLoadState(2);
        if (null != mJsViewItemStateListener)
            mJsViewItemStateListener.onLoadSuccess(this);
        if (getMiniApp().getParams().isAddToHistory())
            mJsvRuntimeBridge.addHistoryRecord(getMiniApp().getParams().getAppId(), getMiniApp().getAppInfo());
        // Every caller reaches this point with mLoaded true and mIsWarmUp false, so these go
        // straight to the JsView. HashMap order means queued events are not replayed in the order
        // they were emitted.
        for (String s : mMessage.keySet()) {
            emitEvent(s, mMessage.get(s));
        }
        mMessage.clear();
        if (!TextUtils.isEmpty(getMiniApp().getParams().getAppMessage())) emitEvent("MiniAppMessage", getMiniApp().getParams().getAppMessage());
    }

    /**
     * Stores the stage for the timeout's error code and forwards it to the listener as load
     * progress.
     */
    private void setLoadState(int state) {
        mLoadState = state;
        if (null != mJsViewItemStateListener) {
            mJsViewItemStateListener.onLoadProgress(this, state);
        }
    }

    /**
     * Child order sets the stacking: background container, then the JsView, then the front
     * container. In "mini" view mode the JsView starts at 1x1 and centred until
     * popupResizePosition sizes it; other modes fill this view.
     */
    private void viewContainerInit(JsView jsView) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mBackgroundContainer = new FrameLayout(getContext());
        addView(mBackgroundContainer, lp);
        mBackgroundContainer.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(1, 1, Gravity.CENTER);
        if (!"mini".equals(getMiniApp().getParams().getViewMode()))
            lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(jsView, lp2);
        mFrontContainer = new FrameLayout(getContext());
        addView(mFrontContainer, lp);
        mFrontContainer.setVisibility(View.GONE);
    }

    /**
     * Network and package receivers are registered on every attach, and activity callbacks only
     * when the context is an Activity. A warm-up that finished loading while detached reports
     * success here. Otherwise the timeout is armed if loading is still pending.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NetConnectionHelper.doInit(getContext().getApplicationContext());
        NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction("android.intent.action.INSTALL_FAILURE");
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        getContext().registerReceiver(mInstallReceiver, filter);
        if (getContext() instanceof Activity) {
            Application app = (Application) getContext().getApplicationContext();
            app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks());
        }
        // mIsWarmUp is cleared before onLoadSuccess so the events it flushes are sent rather than
        // queued again.
        boolean wasWarmUp = mIsWarmUp;
        mIsWarmUp = false;
        if (wasWarmUp && mLoaded) onLoadSuccess();
        if (!mLoaded) {
            mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);
        }
        View view = getJsView();
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * Undoes the registrations from onAttachedToWindow, cancels the timeout and calls release on
     * every detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
        getContext().unregisterReceiver(mInstallReceiver);
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        if (mActivityLifecycleCallbacks != null) {
            Application app = (Application) getContext().getApplicationContext();
            app.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            mActivityLifecycleCallbacks = null;
        }
        release();
    }

    /**
     * Limits this view to the "W:H" ratio from the params. For example, "16:9" inside 1000x1000
     * gives 1.0 < 1.78, so the height becomes (int) (1000 / 1.78) = 562 and both specs become
     * EXACTLY 1000x562. A ratio that does not split into two parts keeps the first measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int windowWidth = MeasureSpec.getSize(widthMeasureSpec);
        int windowHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mMiniApp == null || TextUtils.isEmpty(mMiniApp.getParams().getAspectRatio())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            String ratio = mMiniApp.getParams().getAspectRatio();
            String[] tmp = ratio.split(":");
            if (tmp.length == 2) {
                int width = Integer.parseInt(tmp[0]);
                int height = Integer.parseInt(tmp[1]);
                float value = (float) width / height;
                // Exact float equality keeps the incoming specs. A wider space pins the height,
                // and a taller one pins the width.
                if ((float) windowWidth / windowHeight == value) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else if ((float) windowWidth / windowHeight > value) {
                    windowWidth = (int) (windowHeight * value);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
                } else {
                    windowHeight = (int) (windowWidth / value);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    /**
     * A new size changes the container box configRatio fits into, so the ratio is reapplied.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged:" + w + " " + h + " " + oldw + " " + oldh);
        configRatio();
    }

    /**
     * Reacts only when this view's own visibility changes, not an ancestor's. It toggles the
     * JsView, starts or stops network updates, and dispatches show or hide to the runtime bridge.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Log.i(TAG, "onVisibilityChanged:" + changedView + " " + visibility);
        if (changedView == this) {
            if (getJsView() != null) getJsView().toggleViewVisible(visibility);
            if (visibility == VISIBLE) {
                NetConnectionHelper.registerNetStatusListener(mNetChangeCallback);
            } else {
                NetConnectionHelper.unregisterNetStatusListener(mNetChangeCallback);
            }
            if (mJsvRuntimeBridge != null) {
                if (visibility == VISIBLE) {
                    mJsvRuntimeBridge.dispatchShow();
                } else {
                    mJsvRuntimeBridge.dispatchHide();
                }
            }
        }
    }

    /**
     * Re-arms a deferred timeout 10 s after the window becomes visible again, so a load that
     * finishes in that window still counts.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && mNeedCallFail) {
            mNeedCallFail = false;
            mMainHandler.postDelayed(mTimeoutRunnable, 10 * 1000);
        }
    }

    /**
     * max_width and max_height are fractions of the real display size, and aspect is width over
     * height. Zero or null inputs are logged and ignored. For example, on 1920x1080 with 0.5, 0.5
     * and aspect 1.0, the box starts at 960x540, is narrowed to 540x540, and align "right|bottom"
     * gives left 1380 and top 540.
     */
    public void popupResizePosition(String align, double max_width, double max_height, double aspect) {
        if (align == null || max_width == 0 || max_height == 0 || aspect == 0) {
            SentryLogcatAdapter.d(TAG, "Error: mistake input: align=" + align + " max_width=" + max_width
                    + " max_height=" + max_height + " aspect=" + aspect);
            return;
        }
        mMainHandler.post(() -> {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            Display display = wm.getDefaultDisplay();
            display.getRealSize(point);
            int real_windowWidth=point.x;
            int real_windowHeight=point.y;

            int width = (int) Math.floor(real_windowWidth * max_width);
            int height = (int) Math.floor(real_windowHeight * max_height);
            int tmp_width = width;
            int tmp_height = height;
            // Whichever side exceeds the requested aspect is shrunk, so the box always fits inside
            // the fractional limits.
            if ((double) tmp_width / tmp_height > aspect) {
                width = (int) (tmp_height * aspect);
            } else {
                height = (int) (tmp_width / aspect);
            }

            int left = 0;
            int top = 0;
            if (align.contains("left")) {
                left = 0;
            } else if (align.contains("right")) {
                left = (real_windowWidth - width);
            } else {
                left = (real_windowWidth - width) / 2;
            }
            if (align.contains("top")) {
                top = 0;
            } else if (align.contains("bottom")) {
                top = (real_windowHeight - height);
            } else {
                top = (real_windowHeight - height) / 2;
            }
            // The offsets are applied as left and top margins on the JsView's FrameLayout params,
            // and the view is made visible.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getJsView().getLayoutParams();
            p.setMargins(left, top, 0, 0);
            p.width = width;
            p.height = height;
            Log.d(TAG, "popupRelativePosition  window width=" + real_windowWidth +
                    " window height=" + real_windowHeight + " left=" + left + " top=" + top + " width=" + width + " height=" + height);
            getJsView().setLayoutParams(p);
            getJsView().setVisibility(View.VISIBLE);
        });
    }

    private JSViewItemStateListener mJsViewItemStateListener;

    private AckEventListener mLifecycleAckListener;

    private AckEventListener mExitAckListener;

    /**
     * Recycles all ack listeners, releases the runtime bridge and plugin listeners, then invokes
     * every release listener reflectively with 2. The "reset" act passes 1 instead. The
     * release-listener map itself is kept.
     */
    public void release() {
        if (mLifecycleAckListener != null) {
            mLifecycleAckListener.recycle();
        }
        if (mExitAckListener != null) {
            mExitAckListener.recycle();
        }
        if (mAspectRatioAckListener != null) {
            mAspectRatioAckListener.recycle();
        }
        for (AckEventListener l : mAckEventMap.values()) {
            l.recycle();
        }
        mAckEventMap.clear();
        if (mJsvRuntimeBridge != null) {
            mJsvRuntimeBridge.releaseResources();
        }
        if (mPluginBridge != null) {
            mPluginBridge.unregisterListeners();
        }
        for (Map<String, Object> m : mMiniAppReleaseListenerMap.values()) {
            try {
                ((Method) m.get("listener")).setAccessible(true);
                ((Method) m.get("listener")).invoke(m.get("object"), 2);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadMiniApp(MiniApp app) {
        loadMiniApp(app, false);
    }

    /**
     * The JsView must be attached to the MiniApp first, because getJsView reads it from there.
     * Then come rendering options, containers, bridges and loading. Ack listeners and the config
     * callback are registered after the load call. A warm-up loads without notifying onStartLoad,
     * and the JS view is shown later on attach.
     */
    public void loadMiniApp(MiniApp app, boolean warmUp) {
        if (mMiniApp != null) {
            throw new IllegalStateException("loadMiniApp() can only be called once");
        }
        mIsWarmUp = warmUp;
        mMiniApp = app;
        JsView jsView = new JsView(getContext(), mMiniApp.getParams().getCoreVersion(), mInternalOnJSViewRuntimeException);
        mMiniApp.attachJsView(jsView);
        if (mMiniApp.getParams().isAntiAliasingEnabled()) {
            Log.d(TAG, "enable anti aliasing");
            getJsView().enableAntiAliasing(true);
        }
        // MarketCode defaults to 1 when the metadata is missing, and the board property is
        // lowercased before comparison. Texture mode is chosen for market code 103 on board
        // "mst638" or when hosted by a Service. Otherwise it is used only when the app value
        // "canvasViewMode" is present and equals 1.
        int marketCode = SystemInfoManager.getMetaDataInt(getContext().getApplicationContext(), "MarketCode", 1);
        String board = SystemInfoManager.getSystemProperty("ro.product.board", "");
        if (board == null) board = "";
        board = board.toLowerCase();
        Log.d(TAG, "market code:" + marketCode);
        Log.d(TAG, "board:" + board);
        if ((marketCode == 103 && "mst638".equals(board)) || getContext() instanceof Service) {
            Log.d(TAG, "setCanvasViewMode:texture");
            mUseTexture = true;
            getJsView().setCanvasViewMode("texture");
        } else {
            if (JSViewApp.getInstance().hasValue("canvasViewMode") && JSViewApp.getInstance().getInt("canvasViewMode") == 1) {
                Log.d(TAG, "setCanvasViewMode:texture");
                mUseTexture = true;
                getJsView().setCanvasViewMode("texture");
            }
        }

        // uiFixedSize is "WxH", for example "1280x720". Any parse or split failure is printed and
        // the fixed size is left unset.
        if (!TextUtils.isEmpty(mMiniApp.getParams().getUiFixedSize())) {
            try {
                String[] temp = mMiniApp.getParams().getUiFixedSize().split("x");
                jsView.setUiFixedSize(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        jsView.enableFpsDisplay(app.getParams().isFpsDisplayEnabled());
        viewContainerInit(jsView);
        jsView.requestFocus();
        // Both bridges receive mPageStateListener, so either one can signal the page load. The
        // runtime bridge also gets the custom bridge set earlier through setRuntimeBridgeCustom.
        mJContentShellJBridge = jContentShellJBridge.createBridge(getContext(), this, mPageStateListener);
        jDownloadManager.attach(getContext(), getJsView());
        mJsvRuntimeBridge = JsViewRuntimeBridge.attach(getContext(), this, mPageStateListener);
        if (mJsvRuntimeBridge != null) {
            mJsvRuntimeBridge.setCustomBridge(mRuntimeBridgeCustom);
        }
        JsViewSystemInfoBridge.attach(getContext(), getJsView());
        // The plugin bridge exists only if setPluginManager was called before this method. It is
        // exposed to JS as "jPluginManagerBridge".
        if (mPluginManager != null) {
            mPluginBridge = mPluginManager.createPluginBridge(new MyPluginInterface());
            if (mPluginBridge != null) {
                getJsView().addJavascriptInterface(mPluginBridge, "jPluginManagerBridge");
            }
        }
        // Without an engine URL only the app URL is loaded; otherwise loadUrl2 loads the engine
        // together with the app.
        if (warmUp) {
            mMiniApp.getJsView().warmUp(mMiniApp.getParams().getEngineUrl(), mMiniApp.getParams().getAppUrl());
        } else {
            if (TextUtils.isEmpty(mMiniApp.getParams().getEngineUrl())) {
                Log.d(TAG, "mEngineUrl is empty");
                mMiniApp.getJsView().loadUrl(mMiniApp.getParams().getAppUrl());
            } else {
                mMiniApp.getJsView().loadUrl2(mMiniApp.getParams().getEngineUrl(), mMiniApp.getParams().getAppUrl());
            }
        }

        // Stores the content size reported by JS and refits the JsView to it.
        mAspectRatioAckListener = getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_VIEW, AckEventDefine.TYPE_APP_ASPECT_RATIO_CHANGE, "", bundle -> {
            int w = bundle.getInt("width"), h = bundle.getInt("height");
            mJsWidth = w;
            mJsHeight = h;
            configRatio();
        });

        // Maps lifecycle act strings to load stages; unknown acts are ignored. "reset" invokes
        // every release listener with 1.
        mLifecycleAckListener = getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_JSC, AckEventDefine.TYPE_JS_CONTEXT_LIFECYCLE, "", bundle -> {
            Log.d(TAG, bundle.toString());
            String act = bundle.getString("act");
            Log.d(TAG, "act:" + act);
            switch (act) {
                case "systemJsLoaded":
                    setLoadState(JSViewItem.LOAD_STATE_SYSTEM_JS_LOADED);
                    break;
                case "engineJsRead":
                    setLoadState(JSViewItem.LOAD_STATE_ENGINE_JS_DOWNLOADED);
                    break;
                case "engineJsLoaded":
                    setLoadState(JSViewItem.LOAD_STATE_ENGINE_JS_LOADED);
                    break;
                case "mainJsRead":
                    setLoadState(JSViewItem.LOAD_STATE_MAIN_JS_DOWNLOADED);
                    break;
                case "mainJsLoaded":
                    setLoadState(JSViewItem.LOAD_STATE_MAIN_JS_LOADED);
                    break;
                case "appJsStart":
                    setLoadState(JSViewItem.LOAD_STATE_APP_JS_START);
                    break;
                case "reset": {
                    Log.d(TAG, "listenerToAckEvent 1");
                    for (Map<String, Object> m : mMiniAppReleaseListenerMap.values()) {
                        try {
                            Log.d(TAG, "listenerToAckEvent 2");
                            ((Method) m.get("listener")).setAccessible(true);
                            ((Method) m.get("listener")).invoke(m.get("object"), 1);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        });
        // Only an unhandled back-key keyDown exit finishes the mini app; other exit reasons are
        // just logged.
        mExitAckListener = getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_EXCEPTION, AckEventDefine.TYPE_EXCEPTION_UNHANDLED_EXIT_ACTION, "*", bundle -> {
            Log.d(TAG, "Found unhandled exit action reason=" + bundle.getString("reason") + ",comment=" + bundle.getString("comment"));
            if (bundle.getString("reason").equals("backKey") && bundle.getString("comment").equals("keyDown")) {
                getMiniApp().notifyFinish();
            }
        });

        mMiniApp.getJsView().prepareAppConfig(mOnAppConfigReady);

        // Lets the MiniApp trigger the plain reload below, which keeps the current params.
        mMiniApp.setReloadListener(new MiniApp.ReloadAble() {
            @Override
            public void reload(MiniApp miniApp) {
                JSViewItem.this.reload();
            }
        });
        // MiniApp load state 1 marks loading started. onLoadSuccess sets 2 and the timeout sets 3.
        mMiniApp.setLoadState(1);
        if (mJsViewItemStateListener != null && !warmUp)
            mJsViewItemStateListener.onStartLoad(this);
    }

    private AckEventListener mAspectRatioAckListener;

    /**
     * Events emitted before a load completes, keyed by name. A later event with the same key
     * replaces the earlier one.
     */
    private final Map<String, EventPack> mMessage = new HashMap<>();

    /**
     * Wraps a string as the "param" entry of an EventPack. A null or empty key is dropped.
     */
    public void emitEvent(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        EventPack pack = new EventPack();
        pack.put("param", value);
        emitEvent(key, pack);
    }

    /**
     * Queues while not loaded or warming up, and sends to the JsView otherwise. The value is
     * logged before the key check.
     */
    public void emitEvent(String key, EventPack value) {
        Log.d(TAG, "emitEvent2, key:" + key + ", value:" + value.toJson());
        if (key == null || key.isEmpty()) {
            return;
        }
        if (!mLoaded || mIsWarmUp) {
            mMessage.put(key, value);
        } else {
            getJsView().emitEvent(key, value);
        }
    }

    /**
     * Restarts the timeout and clears mLoaded so the next page notification counts again. App info
     * and params are kept, and the config is not prepared again, so success is not held back
     * waiting for a new config.
     */
    public void reload() {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);
        mLoaded = false;
        mMiniApp.setLoadState(1);
        if (mJsViewItemStateListener != null) mJsViewItemStateListener.onStartLoad(this);
        getJsView().reload();
    }

    /**
     * Accepts only params with the same core id; otherwise it logs and does nothing. Clearing app
     * info makes onLoadSuccess wait for the freshly prepared config on newer cores.
     */
    public void reload(MiniAppParams miniAppParams) {
        if (!getMiniApp().getParams().getCoreId().equals(miniAppParams.getCoreId())) {
            SentryLogcatAdapter.d(TAG, "reload: core is different");
            return;
        }
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, mMiniAppTimeout);
        mLoaded = false;
        getMiniApp().setAppInfo(null);
        getMiniApp().setParams(miniAppParams);
        mMiniApp.setLoadState(1);
        if (mJsViewItemStateListener != null) mJsViewItemStateListener.onStartLoad(this);
        if (TextUtils.isEmpty(miniAppParams.getEngineUrl())) {
            Log.d(TAG, "mEngineUrl is empty");
            mMiniApp.getJsView().loadUrl(miniAppParams.getAppUrl());
        } else {
            mMiniApp.getJsView().loadUrl2(miniAppParams.getEngineUrl(), miniAppParams.getAppUrl());
        }
        mMiniApp.getJsView().prepareAppConfig(mOnAppConfigReady);
    }

    @Nullable
    public MiniApp getMiniApp() {
        return mMiniApp;
    }

    public void setJsViewController(JSViewController jsViewController) {
        mJsViewController = jsViewController;
    }

    public JSViewController getJsViewController() {
        return mJsViewController;
    }

    @Deprecated
    public void setRuntimeBridgeCustom(RuntimeBridgeCustom custom) {
        mRuntimeBridgeCustom = custom;
    }

    /**
     * Null until loadMiniApp has attached a JsView to the MiniApp.
     */
    @Nullable
    public JsView getJsView() {
        if (mMiniApp != null) return mMiniApp.getJsView();
        return null;
    }

    public void setJsViewItemStateListener(JSViewItemStateListener l) {
        mJsViewItemStateListener = l;
    }

    public void setMiniAppTimeout(int timeout) {
        mMiniAppTimeout = timeout;
    }

    public void setOnJSViewRuntimeException(OnJSViewRuntimeException listener) {
        mOnJSViewRuntimeException = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isSystemTvMiniAPP() {
        return mIsSystemTvMiniAPP;
    }

    /**
     * Returns null until mOnAppConfigReady has set the app info.
     */
    @Nullable
    public String getMiniAppIcon() {
        if (mMiniApp.getAppInfo() != null) {
            return mMiniApp.getAppInfo().getAppIcon();
        }
        return null;
    }

    @Nullable
    public String getMiniAppName() {
        // Falls back to the name from the params when the config gives no name or an empty one.
        if (mMiniApp.getAppInfo() != null && !TextUtils.isEmpty(mMiniApp.getAppInfo().getAppName())) {
            return mMiniApp.getAppInfo().getAppName();
        }
        return mMiniApp.getParams().getAppName();
    }

    /**
     * Returns the "Signature" white list from the config, or null before the config arrives.
     */
    public ArrayList<String> getMiniAppSignature() {
        if (mMiniApp.getAppInfo() != null) {
            return mMiniApp.getAppInfo().getWhiteList();
        }
        return null;
    }

    @Nullable
    public ArrayList<String> getMiniAppSignatureMD5() {
        if (mMiniApp.getAppInfo() != null) {
            return mMiniApp.getAppInfo().getBlackList();
        }
        return null;
    }

    @Nullable
    public String getMiniAppTitle() {
        if (mMiniApp.getAppInfo() != null) {
            return mMiniApp.getAppInfo().getAppTitle();
        }
        return null;
    }

    @Nullable
    public String getMiniAppVersion() {
        if (mMiniApp.getAppInfo() != null) {
            return mMiniApp.getAppInfo().getAppVersion();
        }
        return null;
    }

    /**
     * Handed to PluginManager.createPluginBridge so plugins can reach this item's JsView,
     * containers, device info and registration maps.
     */
    class MyPluginInterface implements PluginBaseInterface {

        @Override
        public void addJsvBridge(String name, Object object) {
            Log.d(TAG, "addJsvBridge, name:" + name);
            mMiniApp.getJsView().addDynamicJavascriptInterface(object, name);
        }

        /**
         * Exact match against the "Signature" list. It returns false for a null or empty key or
         * when no list exists yet.
         */
        @Override
        public boolean checkSignKey(String key) {
            if (key == null || key.isEmpty()) return false;
            ArrayList<String> list = getMiniAppSignature();
            if (list == null || list.size() == 0) return false;
            for (int i = 0; i < list.size(); i++) {
                if (key.equals(list.get(i))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sends directly to the JsView and bypasses the pre-load queue used by the outer
         * emitEvent.
         */
        @Override
        public void emitEvent(String key, String value) {
            EventPack pack = new EventPack();
            pack.put("param", value);
            mMiniApp.getJsView().emitEvent(key, pack);
        }

        /**
         * Builds a call with one JSON-quoted string argument. For example, funcName "cb" with
         * value a"b evaluates cb("a\"b").
         */
        @Override
        public void evaluateJsFunction(String funcName, String value) {
            Log.d(TAG, "evaluateJsv, callback:" + funcName + ", param:" + value);
            mMiniApp.getJsView().evaluateJavascript(funcName + "(" + JSONObject.quote(value) + ")");
        }

        @Override
        public String getEnvironment() {
            return "jsview";
        }

        @Override
        public String getEthMac() {
            return mJsvRuntimeBridge.getWireMac();
        }

        @Override
        public Object getExternalObject(String name) {
            return JSViewApp.getInstance().getSharedValue(name);
        }

        @Override
        public String getMarketCode() {
            return String.valueOf(JSViewSDKInfo.getInstance().getMarketCode());
        }

        @Override
        public Bundle getMiniAppConfig() {
            return mAppConfig;
        }

        /**
         * Returns the display name, a "|", then the MD5 of the app URL.
         */
        @Override
        public String getReferrer() {
            return getMiniAppName() + "|" + MD5Util.encodeByMD5(mMiniApp.getParams().getAppUrl());
        }

        @Override
        public FrameLayout getRootView(boolean background) {
            if (background) {
                return mBackgroundContainer;
            } else {
                return mFrontContainer;
            }
        }

        @Override
        public String getUUID() {
            return mJsvRuntimeBridge.getUUID();
        }

        @Override
        public String getWifiMac() {
            return mJsvRuntimeBridge.getWifiMac();
        }

        @Override
        public boolean isDebugMode() {
            return DebugDevOption.isDebugEnabled();
        }

        @Override
        public boolean isUseTexture() {
            return mUseTexture;
        }

        /**
         * Any listener already registered for this track id is recycled first. Each layout event
         * gets "track_id" added before the plugin method is invoked reflectively.
         */
        @Override
        public void registerHoleStyleChange(String trackId, Method method, Object object) {
            unregisterHoleStyleChange(trackId);
            AckEventListener listener = mMiniApp.getJsView().listenerToAckEvent(AckEventDefine.CATEGORY_VIEW, AckEventDefine.TYPE_SHARED_VIEW_LAYOUT, trackId, bundle -> {
                Log.d(TAG, bundle.toString());
                bundle.putString("track_id", trackId);
                try {
                    method.setAccessible(true);
                    method.invoke(object, bundle);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            });
            mAckEventMap.put(trackId, listener);
        }

        /**
         * The registered method receives 1 on a "reset" act and 2 on release.
         */
        @Override
        public void registerMiniAppReleaseListener(String key, Method method, Object object) {
            Log.d(TAG, "registerMiniAppReleaseListener:" + key);
            Map<String, Object> m = new HashMap<>();
            m.put("listener", method);
            m.put("object", object);
            mMiniAppReleaseListenerMap.put(key, m);
        }

        /**
         * The registered method receives 1 or 0 from mNetChangeCallback on each network change.
         */
        @Override
        public void registerNetStateChange(String key, Method method, Object object) {
            Map<String, Object> m = new HashMap<>();
            m.put("listener", method);
            m.put("object", object);
            mNetStateListenerMap.put(key, m);
        }

        /**
         * Returns focus to the JsView.
         */
        @Override
        public void releaseFocus() {
            mMiniApp.getJsView().requestFocus();
        }

        @Override
        public void unregisterHoleStyleChange(String trackId) {
            AckEventListener listener = mAckEventMap.get(trackId);
            if (listener != null) {
                listener.recycle();
                mAckEventMap.remove(trackId);
            }
        }

        @Override
        public void unregisterMiniAppReleaseListener(String key) {
            mMiniAppReleaseListenerMap.remove(key);
        }

        @Override
        public void unregisterNetStateChange(String key) {
            mNetStateListenerMap.remove(key);
        }
    }

    /**
     * Application-wide callbacks filtered to the Activity that hosts this view. Start, resume,
     * pause and stop are forwarded to whichever bridges exist.
     */
    private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyStart();
                if (mJsvRuntimeBridge != null) mJsvRuntimeBridge.dispatchStart();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyResume();
                if (mJsvRuntimeBridge != null) mJsvRuntimeBridge.dispatchResume();
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyPause();
                if (mJsvRuntimeBridge != null) mJsvRuntimeBridge.dispatchPause();
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (activity == getContext()) {
                if (mJContentShellJBridge != null) mJContentShellJBridge.notifyStop();
                if (mJsvRuntimeBridge != null) mJsvRuntimeBridge.dispatchStop();
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    /**
     * onStartLoad fires on non-warm-up loads and reloads, onLoadProgress with a LOAD_STATE value,
     * onLoadFail with -1 or -5 to -11, and onLoadSuccess once the page has loaded (and the config
     * too, on newer cores).
     */
    public interface JSViewItemStateListener {

        void onStartLoad(JSViewItem view);

        void onLoadProgress(JSViewItem view, int status);

        void onLoadFail(JSViewItem view, int errorCode);

        void onLoadSuccess(JSViewItem view);
    }
}
