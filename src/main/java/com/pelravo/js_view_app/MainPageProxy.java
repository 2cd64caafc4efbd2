/*
 * Runs the mini-app page inside a host activity, which forwards its lifecycle, key and new-intent
 * events here. create sets up or inflates the page layout and configures the JSViewParent with
 * interfaces, bridges, plugin manager, controller and observers. startLoad then checks that the
 * params parser accepts the launch intent and posts loadPage to the main thread, waiting for a
 * network when required. internalObserver and lifecycleListener turn mini-app events into BiLog
 * records and JSViewApp notifications, and finish the activity when the last view is released. On
 * load error -4 they either hand the params to the controller or restart the activity in a new
 * process. create must run before the other entry points, which use the view parent and network
 * helper it sets up.
 */
package com.pelravo.js_view_app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import cn.seldanix.process_utils.NetConnectionHelper;
import cn.sj.pluginmanager.PluginManager;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;
import com.pelravo.js_view_app.services.DataService;
import com.pelravo.js_view_app.util.BiLog;
import com.pelravo.js_view_app.util.DebugDevOption;
import com.pelravo.js_view_app.util.NetworkHelper;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.pelravo.js_view_app.view.DefaultStartupRenderer;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.OnJSViewRuntimeException;
import com.pelravo.js_view_app.view.PopupDialog;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 页面代理
 */
public class MainPageProxy {
    private final Activity activity;
    /**
     * Launch intent currently loaded; it is replaced only after canParse accepts a new one, and
     * its extras are copied into the restart intent on error -4.
     */
    private Intent intent;
    /**
     * 使用新参数方式启动使用的参数
     */
    private MiniAppParams params;
    /**
     * Null until create finds it in the page layout, which is why getViewParent is nullable.
     */
    private JSViewParent viewParent;
    /**
     * Host observer, kept here so a later setMiniAppObserver can unregister it.
     */
    private MiniAppObserver miniAppObserver;
    private RuntimeBridgeCustom bridgeCustom;
    /**
     * If still null when create runs, a default controller whose interceptOpen always returns
     * false is installed.
     */
    private JSViewController viewController;
    // 加载核心的进度
    private DefaultCoreLoadProgress loadProgress;
    private DefaultStartupRenderer startupRenderer;
    private Map<String, Object> interfaces;
    private List<JSViewBridgeCreator> bridgeCreators;
    private OnJSViewRuntimeException runtimeExceptionListener;
    /**
     * Recomputed from the DEBUG extra each time readIntentExtras runs.
     */
    private boolean debugMode = false;
    private JsviewStateNotify stateNotify = null;
    /**
     * Checked by onAppRelease: a release reported while loadPage's loadUrl call is running does
     * not finish the activity.
     */
    private boolean reloading; // 当前是否正在加载页面
    private NetworkHelper networkHelper;
    // 调试端口号，默认为9326
    private int devPort = 9326;
    /**
     * With these false, loadPage builds no startup renderer and create builds no core load
     * progress view.
     */
    private boolean startupEnabled = true;
    private boolean progressEnabled = true;
    /**
     * Main-looper handler for the deferred first load and for hiding the back hint after 3 s.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Only logs; binding with BIND_AUTO_CREATE in create keeps DataService running until onDestroy
     * unbinds it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("MainPageProxy", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("MainPageProxy", "onServiceDisconnected");
        }
    };
    /**
     * Registered after the host observer. It forwards start and success to the JSViewApp-level
     * observer, logs each successful start to BiLog and handles load failures.
     */
    private final MiniAppObserver internalObserver = new MiniAppObserver() {
        @Override
        public void onMiniAppStartLoad(MiniApp miniApp) {
            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppStartLoad(miniApp);
            }
        }

        @Override
        public void onMiniAppLoadProgress(MiniApp miniApp, int progress) {
        }

        @Override
        public void onMiniAppLoadSuccess(MiniApp miniApp) {
            // Version, title and name are each null when the mini app has no app info.
            String appVersion = miniApp.getAppInfo() == null ? null : miniApp
                    .getAppInfo().getAppVersion();
            String appTitle = miniApp.getAppInfo() == null ? null : miniApp
                    .getAppInfo().getAppTitle();
            String appName = miniApp.getAppInfo() == null ? null : miniApp
                    .getAppInfo().getAppName();
            BiLog.logAppStart(MainPageProxy.this.activity, appVersion, "",
                    miniApp.getParams().getUrl(),
                    appTitle, appName);

            if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadSuccess(miniApp);
            }
        }

        @Override
        public void onMiniAppLoadFail(MiniApp miniApp, int errCode) {
            // Error -4 is handled here and is not reported to the host observer. With a JSView
            // already on top, the params go to the controller and this mini app is finished. With
            // none, the host is asked first and, if it does not take them, the activity restarts.
            if (errCode == -4) {
                if (MainPageProxy.this.viewParent.getTopJSView() != null) {
                    MainPageProxy.this.viewController.interceptOpen(miniApp.getParams());
                    miniApp.notifyFinish();
                } else if (!JSViewAppNotifier
                        .notifyOpenMiniApp(
                                JSViewCoreManager.getInstance()
                                        .getCurrentVersion(),
                                miniApp.getParams())) {
                    Log.d("MainPageProxy", "Do reload...");
                    MainPageProxy.this.activity.finish();
                    // The relaunch targets the same activity class and carries the last launch
                    // intent's extras, or the params bundle when there is no intent. It is
                    // requested before System.exit and killProcess end the process.
                    Intent intent = new Intent(MainPageProxy.this.activity
                            .getApplicationContext(),
                            MainPageProxy.this.activity.getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (MainPageProxy.this.intent != null) {
                        intent.putExtras(MainPageProxy.this.intent);
                    } else if (MainPageProxy.this.params != null) {
                        intent.putExtras(MainPageProxy.this.params.toBundle());
                    }
                    MainPageProxy.this.activity.startActivity(intent);
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            } else {
                //其他错误直接回调父应用
                if (JSViewApp.getInstance().getMiniAppObserver() != null) {
                    JSViewApp.getInstance().getMiniAppObserver().onMiniAppLoadFail(
                            miniApp, errCode);
                }
            }
        }
    };

    /**
     * Forwards create, start, stop and release to JSViewAppNotifier; resume and pause are only
     * logged.
     */
    private final MiniAppLifecycleCallback lifecycleListener = new MiniAppLifecycleCallback() {
        @Override
        public void onAppCreate(MiniApp miniApp) {
            Log.d("MainPageProxy",
                    "onAppCreate:" + miniApp.getParams());
            JSViewAppNotifier.notifyAppCreate(miniApp);
        }

        @Override
        public void onAppStart(MiniApp miniApp) {
            Log.d("MainPageProxy", "onAppStart:" + miniApp.getParams());
            JSViewAppNotifier.notifyAppStart(miniApp);
        }

        @Override
        public void onAppResume(MiniApp miniApp) {
            Log.d("MainPageProxy",
                    "onAppResume:" + miniApp.getParams());
        }

        @Override
        public void onAppStop(MiniApp miniApp) {
            Log.d("MainPageProxy", "onAppStop:" + miniApp.getParams());
            JSViewAppNotifier.notifyAppStop(miniApp);
        }

        @Override
        public void onAppPause(MiniApp miniApp) {
            Log.d("MainPageProxy",
                    "onAppPause:" + miniApp.getParams());
        }

        @Override
        public void onAppRelease(MiniApp miniApp) {
            Log.d("MainPageProxy",
                    "onAppRelease:" + miniApp.getParams());
            // A start time of 0 means the app never started, so no use time is logged. Use time is
            // logged in whole seconds: an app started 12500 ms ago gives 12500 / 1000 = 12.
            if (miniApp.getStartTime() != 0) {
                String appVersion = miniApp.getAppInfo() == null ? null : miniApp
                        .getAppInfo().getAppVersion();
                String appTitle = miniApp.getAppInfo() == null ? null : miniApp
                        .getAppInfo().getAppTitle();
                String appName = miniApp.getAppInfo() == null ? null : miniApp
                        .getAppInfo().getAppName();
                BiLog.logAppUseTime(MainPageProxy.this.activity, appVersion,
                        (System.currentTimeMillis() - miniApp.getStartTime()) / 1000,
                        miniApp.getParams().getUrl(),
                        appTitle, appName);
            }
            JSViewAppNotifier.notifyAppRelease(miniApp);
            // The activity finishes only when the released app had a JsView, no child views remain
            // and no loadPage is running; otherwise any startup screen is stopped and hidden.
            if ((miniApp.getJsView() != null)
                    && (MainPageProxy.this.viewParent.getChildCount() == 0)
                    && (!MainPageProxy.this.reloading)) {
                MainPageProxy.this.activity.finish();
            } else if (MainPageProxy.this.startupRenderer != null) {
                MainPageProxy.this.startupRenderer.stopLoading();
                MainPageProxy.this.startupRenderer.hideStartup();
            }
        }
    };


    public MainPageProxy(Activity activity) {
        this.activity = activity;
    }

    /**
     * Extras are read before the parse check, so debugMode and devPort change even when the intent
     * is rejected and nothing loads. The load is posted, so it runs after create returns, once the
     * debug tip and DebugDevOption are set.
     */
    private void startLoad() {
        readIntentExtras(this.activity.getIntent());
        boolean canOpen = JSViewApp.getInstance().getParamsParser().canParse(Uri.parse("intent://"), this.activity.getIntent());
        if (!canOpen) {
            Log.i("MainPageProxy", "do nothing onCreate");
            return;
        }
        this.intent = this.activity.getIntent();


        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setting ignoreNetState to true skips this check. When offline, a dialog is shown
                // and loadPage is queued to run once the network helper sees a connection.
                if (!JSViewApp.getInstance().getBoolean("ignoreNetState") && !NetworkHelper.isNetworkAvailable(activity)) {
                    // 未联网
                    PopupDialog popupDialog = new PopupDialog(activity);
                    popupDialog.setTitle("网络错误");
                    popupDialog.setContent(R.string.jsv_net_disconnect);
                    popupDialog.setOnBtnClickListener((view) -> {
                        popupDialog.dismiss();
                    });
                    popupDialog.setLeftBtn("确定");
                    popupDialog.show();
                    networkHelper.runWhenConnected(activity, () -> retryLoad());
                } else {
                    loadPage();
                }

            }

            private void retryLoad() {
                loadPage();
            }

        });
    }

    /**
     * Each load first pushes the current devPort to the core manager. The startup renderer is made
     * only once and registered as both observer and lifecycle callback before the first loadUrl,
     * so it is in place for that load.
     */
    private void loadPage() {
        // DEVPORT
        JSViewCoreManager.getInstance().setDebugPort(devPort);

        if ((this.startupRenderer == null) && this.startupEnabled) {
            this.startupRenderer = new DefaultStartupRenderer((ViewGroup) this.activity.findViewById(R.id.startupContain), this.viewParent);
            this.viewParent.registerMiniAppObserver(this.startupRenderer);
            this.viewParent.registerMiniAppLifecycleCallback(this.startupRenderer);
        }
        this.reloading = true;
        this.viewParent.loadUrl("intent://", this.intent);
        this.reloading = false;
    }

    /**
     * debugMode is true only when DEBUG is the string "1"; any other value turns it off. Without a
     * DEVPORT extra, devPort keeps its value (9326 or whatever setDevPort set), and getIntExtra
     * also falls back to it when the extra is not an int.
     */
    private void readIntentExtras(Intent intent) {
        if ((intent.hasExtra("DEBUG")) && (intent.getStringExtra("DEBUG").equals("1"))) {
            Log.d("MainPageProxy", "DEBUG:" + intent.getStringExtra("DEBUG"));
            this.debugMode = true;
        } else {
            this.debugMode = false;
        }

        // DEVPORT
        if (intent.hasExtra("DEVPORT")) {
            this.devPort = intent.getIntExtra("DEVPORT", devPort);
        }
    }

    /**
     * Needs the page layout in place, since it looks up noblinkResId; the SurfaceView is sized 0
     * by 0.
     */
    private void addNoBlinkView() {
        // 增加一个surfaceView在页面
        SurfaceView sv = new SurfaceView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        ((FrameLayout) this.activity.findViewById(R.id.noblinkResId)).addView(sv, layoutParams);
    }

    /**
     * Before create, the listener is only stored, and create registers it. After create, the
     * previous listener is unregistered and the new one registered at once.
     */
    public void setMiniAppObserver(MiniAppObserver listener) {
        if ((this.miniAppObserver != null) && (this.viewParent != null)) {
            this.viewParent.unregisterMiniAppObserver(this.miniAppObserver);
            this.viewParent.registerMiniAppObserver(listener);
        } else if (this.viewParent != null) {
            this.viewParent.registerMiniAppObserver(listener);
        }
        this.miniAppObserver = listener;
    }

    /**
     * Returns true when the key is consumed here; false lets the activity handle it. While the
     * startup screen shows, back and escape are always consumed and acted on at key-up. Otherwise
     * back is consumed when the top mini app's load state is neither 2 nor 3, and state 3 calls
     * the activity's onBackPressed at key-up. Debug key handling runs only for keys that reach the
     * end.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("MainPageProxy", "dispatchKeyEvent:" + event);

        if ((this.startupRenderer != null) && (this.startupRenderer.isShowing())) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    final RelativeLayout back = (RelativeLayout) this.activity.findViewById(R.id.back);
                    if (back != null) {
                        // A second press while the hint is visible goes back in the view parent
                        // and hides the startup screen, returning goBack's result.
                        if (back.getVisibility() == View.VISIBLE) {
                            boolean ret = this.viewParent.goBack();
                            if (this.startupRenderer != null) {
                                this.startupRenderer.hideStartup();
                            }
                            return ret;
                        }
                        back.setVisibility(View.VISIBLE);
                        // The hint hides after 3000 ms, so two back presses within 3 s go back,
                        // while a press after that only shows the hint again.
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                back.setVisibility(View.GONE);
                            }
                        }, 3000L);
                    }
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 按back键，根据miniapp加载状态决定是否拦截
            if (this.viewParent.getTopJSView() != null) {
                JSViewItem jsViewItem = this.viewParent.getTopJSView();
                Log.d("MainPageProxy",
                        "miniapp state:" + (jsViewItem.getMiniApp() == null ? "none" : String.valueOf(jsViewItem.getMiniApp().getLoadState())));
                // A null mini app is not intercepted by the checks below.
                if ((jsViewItem.getMiniApp() != null)
                        && (jsViewItem.getMiniApp().getLoadState() != 2)
                        && (jsViewItem.getMiniApp().getLoadState() != 3)) {
                    return true;
                }
                if ((jsViewItem.getMiniApp() != null) &&
                        (jsViewItem.getMiniApp().getLoadState() == 3)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        this.activity.onBackPressed();
                    }
                    return true;
                }
            }
        }

        if (this.debugMode) {
            // 按键客户端调试监听
            DebugDevOption.handleKeyEvent(event, this.activity);
        }
        return false;
    }

    @Nullable
    public JSViewParent getViewParent() {
        return this.viewParent;
    }

    /**
     * Works like onNewIntent, but it also clears params and leaves the debug tip and
     * DebugDevOption as they were.
     */
    public void reload(Intent intent) {
        readIntentExtras(intent);

        boolean canOpen = JSViewApp.getInstance().getParamsParser().canParse(Uri.parse("intent://"), intent);
        if (!canOpen) {
            SentryLogcatAdapter.e("MainPageProxy", "url is empty!");
            return;
        }

        this.intent = intent;
        this.params = null;
        loadPage();
    }

    /**
     * With no container, the layout replaces the activity's content view.
     */
    public void onCreate(Bundle savedInstanceState) {
        create(savedInstanceState, null);
    }

    /**
     * Order matters here. JSViewApp.init gives the parser a context before any canParse, and the
     * layout must be set before findViewById. The view parent also gets its interfaces, controller
     * and observers before startLoad can load into it. When a container is given, the layout is
     * inflated into it at full size.
     */
    public void create(Bundle savedInstanceState, ViewGroup contentView) {
        JSViewApp.getInstance().init(activity);
        NetConnectionHelper.doInit(activity);

        networkHelper = new NetworkHelper();
        networkHelper.registerNetworkReceiver(activity.getApplicationContext());

        // 绑定核心服务
        this.activity.bindService(new Intent(this.activity, DataService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        if (contentView == null) {
            this.activity.setContentView(R.layout.jsv_activity_main_page);
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layoutView = inflater.inflate(R.layout.jsv_activity_main_page, null);
            contentView.addView(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }




        // 增加下层无闪烁surface view
        addNoBlinkView();

        // If create runs again, the earlier progress listener is removed, so the core manager
        // singleton does not keep two.
        if (loadProgress != null) {
            JSViewCoreManager.getInstance().removeLoadingListener(this.loadProgress);
        }

        FrameLayout downloadLayout = this.activity.findViewById(R.id.coreDownLoad);
        if (this.progressEnabled) {
            this.loadProgress = new DefaultCoreLoadProgress(downloadLayout);
            JSViewCoreManager.getInstance()
                    .addLoadingListener(this.loadProgress);
        }

        this.viewParent = (JSViewParent) this.activity
                .findViewById(R.id.jsViewParent);
        // Each map entry is exposed to JavaScript under its key.
        if (this.interfaces != null) {
            Iterator<Map.Entry<String, Object>> ite = this.interfaces.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, Object> entry = ite.next();
                this.viewParent.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
        }

        if (this.bridgeCreators != null) {
            for (JSViewBridgeCreator creator : this.bridgeCreators) {
                this.viewParent.addJavascriptInterface(creator);
            }
        }
        // The plugin manager shares the core download container with the load progress view.
        PluginManager pluginManager = new PluginManager(this.activity.getApplicationContext(), this.activity, downloadLayout);
        this.viewParent.setPluginManager(pluginManager);

        this.viewParent.setOnJSViewRuntimeException(this.runtimeExceptionListener);
        // Handed to the view parent and then dropped, so the proxy keeps no reference to it.
        this.runtimeExceptionListener = null;
        this.viewParent.setJsviewStateNotify(this.stateNotify);
        this.viewParent.setRuntimeBridgeCustom(this.bridgeCustom);

        if (this.viewController == null) {
            this.viewController = new DefaultJSViewController(this.viewParent) {
                @Override
                public boolean interceptOpen(MiniAppParams miniAppParams) {
                    return false;
                }
            };
        }
        this.viewParent.setJsViewController(this.viewController);
        // The host observer is registered before the internal one.
        this.viewParent.registerMiniAppObserver(this.miniAppObserver);
        this.viewParent.registerMiniAppObserver(this.internalObserver);
        this.viewParent.registerMiniAppLifecycleCallback(this.lifecycleListener);

        startLoad();

        // debugMode here comes from the launch intent's extras, read in startLoad even when the
        // intent was rejected.
        if (this.debugMode) {
            DebugDevOption.setViewParent(this.viewParent);
            // 显示调试提示
            this.activity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            this.activity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setViewParent(null);
        }
    }

    /**
     * Assumes create ran, since networkHelper is made there. unbindService throws
     * IllegalArgumentException when the service is not bound, so it sits in the try; a throw there
     * also skips removing the load progress listener.
     */
    public void onDestroy() {
        networkHelper.unregisterNetworkReceiver(activity.getApplicationContext());

        try {
            this.activity.unbindService(serviceConnection);
            if (this.loadProgress != null) {
                JSViewCoreManager.getInstance().removeLoadingListener(this.loadProgress);
                this.loadProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A rejected intent leaves the current page and stored intent as they were, though
     * readIntentExtras has already updated debugMode and devPort.
     */
    public void onNewIntent(Intent intent) {
        readIntentExtras(intent);

        boolean canOpen = JSViewApp.getInstance().getParamsParser().canParse(Uri.parse("intent://"), intent);
        if (!canOpen) {
            SentryLogcatAdapter.e("MainPageProxy", "url is empty!");
            return;
        }

        this.intent = intent;
        loadPage();
        if (this.debugMode) {
            DebugDevOption.setViewParent(this.viewParent);
            this.activity.findViewById(R.id.jsvTestTips).setVisibility(View.VISIBLE);
        } else {
            this.activity.findViewById(R.id.jsvTestTips).setVisibility(View.GONE);
            DebugDevOption.setViewParent(null);
        }
    }

    /**
     * Pause and resume are forwarded to the startup renderer, when one exists, and to
     * NetConnectionHelper.
     */
    public void onPause() {
        if (this.startupRenderer != null) {
            this.startupRenderer.pause();
        }
        NetConnectionHelper.onPause();
    }

    public void onResume() {
        if (this.startupRenderer != null) {
            this.startupRenderer.resume();
        }

        NetConnectionHelper.onResume();
    }

    public void onStart() {
    }

    public void onStop() {
    }


    /**
     * Takes effect at the next loadPage; a DEVPORT extra read later overrides it.
     */
    public void setDevPort(int devPort) {
        this.devPort = devPort;
    }

    /**
     * Applied at once if the view parent exists; otherwise create installs it in place of the
     * default controller.
     */
    public void setViewController(JSViewController controller) {
        this.viewController = controller;
        if (this.viewParent != null) {
            this.viewParent.setJsViewController(this.viewController);
        }
    }
}
