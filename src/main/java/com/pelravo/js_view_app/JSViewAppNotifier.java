/*
 * Passes SDK events to the callbacks the host registered on the JSViewApp singleton. Each static
 * method skips an unset callback and catches and prints any Throwable. Boolean methods return
 * false both when no callback is set and when it throws, so callers take the not-handled path.
 * Start-up resolution of params and intents falls back to a built-in hook that defers to
 * StartUpHookHelper when the host set none, while the legacy intent check has no such fallback.
 */
package com.pelravo.js_view_app;

import android.content.Intent;

import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

/**
 * 通知父应用内部状态变化
 */
public class JSViewAppNotifier {

    /**
     * Fallback used only by notifyStartUp and handleIntentAsync; each method passes this hook
     * itself to the StartUpHookHelper call.
     */
    private static final StartUpHook defaultHook = new StartUpHook() {

        @Override
        public boolean handleIntentLegacy(Intent intent) {
            return StartUpHookHelper.shouldInterceptIntent(this, intent);
        }

        @Override
        public void onParamsResolve(MiniAppParams params, MiniAppInfo appInfo, Common.CommonResultCallback<MiniAppParams> callback) {
            StartUpHookHelper.proceedWithParams(this, params, appInfo, callback);
        }

        @Override
        public void onIntentResolve(Intent intent, MiniAppInfo appInfo, Common.CommonResultCallback<Intent> callback) {
            StartUpHookHelper.proceedWithIntent(this, intent, appInfo, callback);
        }
    };

    /**
     * MainPageProxy relies on this result for load error -4: true means the host took the params,
     * and false leads to restarting the activity.
     */
    public static boolean notifyOpenMiniApp(String version, MiniAppParams miniAppParams) {
        try {
            return JSViewApp.getInstance().getObserver() != null && JSViewApp.getInstance().getObserver().onOpenMiniApp(version, miniAppParams);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean notifyWarmLoad(JsViewManager jsViewManager, int currentKey) {
        try {
            return JSViewApp.getInstance().getObserver() != null && JSViewApp.getInstance().getObserver().onWarmLoad(jsViewManager, currentKey);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean notifyWarmUp(JsViewManager jsViewManager, String version) {
        try {
            return JSViewApp.getInstance().getObserver() != null && JSViewApp.getInstance().getObserver().onWarmUp(jsViewManager, version);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean notifyRemoveWarmed(JsViewManager jsViewManager, String version) {
        try {
            return JSViewApp.getInstance().getObserver() != null && JSViewApp.getInstance().getObserver().onRemoveWarmed(jsViewManager, version);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lifecycle notifications return no result; a missing callback is skipped, and a throwing one
     * is printed and ignored.
     */
    public static void notifyAppCreate(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getLifecycleCallback() != null) {
                JSViewApp.getInstance().getLifecycleCallback().onAppCreate(miniApp);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void notifyAppRelease(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getLifecycleCallback() != null) {
                JSViewApp.getInstance().getLifecycleCallback().onAppRelease(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void notifyAppStart(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getLifecycleCallback() != null) {
                JSViewApp.getInstance().getLifecycleCallback().onAppStart(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void notifyAppStop(MiniApp miniApp) {
        try {
            if (JSViewApp.getInstance().getLifecycleCallback() != null) {
                JSViewApp.getInstance().getLifecycleCallback().onAppStop(miniApp);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the history handler's decision, or false when no handler is set or it throws.
     */
    public static boolean notifyHistoryAdd(MiniAppInfo miniAppInfo) {
        try {
            if (JSViewApp.getInstance().getHistoryHandler() != null) {
                return JSViewApp.getInstance().getHistoryHandler().shouldAddToHistory(miniAppInfo);
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean notifyHistoryRemove(MiniAppInfo miniAppInfo) {
        try {
            if (JSViewApp.getInstance().getHistoryHandler() != null) {
                return JSViewApp.getInstance().getHistoryHandler().shouldRemoveFromHistory(miniAppInfo);
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The app name from appInfo is copied into params before any hook sees them, so hooks can read
     * it there. The callback is handed on to the chosen hook, which is responsible for calling it.
     * If anything throws first, such as setAppName on null params with a non-null appInfo, the
     * Throwable is only printed and this method does not call the callback.
     */
    public static void notifyStartUp(MiniAppParams params, MiniAppInfo appInfo,  Common.CommonResultCallback<MiniAppParams> callback) {
        try {
            if (appInfo != null) {
                params.setAppName(appInfo.getAppName());
            }
            if (JSViewApp.getInstance().getStartUpHook() != null) {
                JSViewApp.getInstance().getStartUpHook().onParamsResolve(params, appInfo, callback);
            } else {
                defaultHook.onParamsResolve(params, appInfo, callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two resolve paths, this never falls back to defaultHook: with no host hook, the
     * intent is reported as not handled.
     */
    public static boolean notifyStartUpIntent(Intent intent) {
        try {
            if (JSViewApp.getInstance().getStartUpHook() != null) {
                return JSViewApp.getInstance().getStartUpHook().handleIntentLegacy(intent);
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chooses the hook the same way as notifyStartUp, but passes the intent on unchanged.
     */
    public static void handleIntentAsync(Intent intent, MiniAppInfo appInfo, Common.CommonResultCallback<Intent> callback) {
        try {
            if (JSViewApp.getInstance().getStartUpHook() != null) {
                JSViewApp.getInstance().getStartUpHook().onIntentResolve(intent, appInfo, callback);
            } else {
                defaultHook.onIntentResolve(intent, appInfo, callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
