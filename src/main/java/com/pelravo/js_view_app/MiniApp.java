/*
 * Holds one mini app's state, namely its params, info, start time and load state, along with the
 * JsView it is bound to. Before binding, JS interfaces and bridge creators are queued.
 * attachJsView runs the ready callbacks, adds the queued interfaces and adds one bridge per
 * creator. Finish and reload requests are forwarded to listeners the owner sets. The synchronized
 * methods share the instance lock, so queuing and binding do not interleave.
 */
package com.pelravo.js_view_app;

import android.os.Build;
import android.util.ArrayMap;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JSViewBridgeCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小程序实例
 *
 * @see #getAppInfo() 小程序元信息
 * @see #getParams() 启动参数
 */
public class MiniApp {
    private JsView jsView;
    private GetJsViewCallback onJsViewReady;
    /**
     * Run once from attachJsView and then cleared, like onJsViewReady.
     */
    private GetJsViewCallback onJsViewReadyOnce;
    /**
     * 有序队列
     */
    private List<JSViewBridgeCreator> bridgeCreators;
    /**
     * 待添加的 JS 接口
     */
    private Map<String, Object> jsInterfaces;
    private MiniAppParams params;
    private MiniAppInfo appInfo;
    private long startTime;
    private int loadState = 0;

    private FinishAble finishListener;
    private ReloadAble reloadListener;

    public MiniApp() {

    }

    /**
     * 添加 bridge 创建者
     * 重要： 请在MiniApp构造之后，绑定JsView之前调用
     *
     * @param bridgeCreator 添加 bridge 创建者
     */
    synchronized public void addBridgeCreator(JSViewBridgeCreator bridgeCreator) {
        // Creators added after binding are ignored, since attachJsView reads the list only when
        // binding.
        if (getJsView() == null) {
            if (bridgeCreators == null) {
                bridgeCreators = new ArrayList<>();
            }
            bridgeCreators.add(bridgeCreator);
        }
    }

    /**
     * 添加 JS 接口
     * <p>
     * 若 JsView 尚未绑定，接口将在绑定 JsView 之后被添加
     *
     * @param bridge      bridge
     * @param bridgesName bridge name
     */
    synchronized public void addJsInterface(Object bridge, String bridgesName) {
        if (getJsView() == null) {
            if (jsInterfaces == null) {
                // android.util.ArrayMap exists from API 19, so older devices use a HashMap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsInterfaces = new ArrayMap<>();
                } else {
                    jsInterfaces = new HashMap<>();
                }
            }
            // A later interface with the same name replaces the queued one.
            jsInterfaces.put(bridgesName, bridge);
        } else {
            // Once a view is bound, the interface is added to it at once.
            getJsView().addJavascriptInterface(bridge, bridgesName);
        }
    }

    public void notifyFinish() {
        if (finishListener != null) {
            finishListener.finish(this);
        }
    }

    /**
     * 小程序信息
     */
    public MiniAppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * 小程序 JsView
     */
    synchronized public JsView getJsView() {
        return jsView;
    }

    /**
     * 启动参数
     */
    public MiniAppParams getParams() {
        return params;
    }

    /**
     * 启动时间
     *
     * @return 时间戳
     */
    public long getStartTime() {
        return startTime;
    }

    public int getLoadState() {
        return loadState;
    }

    public void initBridges() {
        // Runs each creator's attach only once a JsView is bound; the list is kept after binding,
        // so this can follow attachJsView.
        if (getJsView() != null && bridgeCreators != null) {
            for (JSViewBridgeCreator creator : bridgeCreators) {
                creator.attach(this);
            }
        }
    }

    public void reload() {
        if (reloadListener != null) {
            reloadListener.reload(this);
        }
    }

    public void setAppInfo(MiniAppInfo appInfo) {
        // Only the first non-null info is kept; later calls are ignored.
        if (this.appInfo != null) {
            return;
        }
        this.appInfo = appInfo;
    }

    public void setFinishListener(FinishAble finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * 绑定 JsView
     */
    synchronized public void attachJsView(JsView view) {
        jsView = view;
        // Each ready callback runs once and is then cleared.
        if (onJsViewReady != null) {
            onJsViewReady.onJsViewReady(jsView);
            onJsViewReady = null;
        }
        if (onJsViewReadyOnce != null) {
            onJsViewReadyOnce.onJsViewReady(jsView);
            onJsViewReadyOnce = null;
        }
        // Queued interfaces are added, then the queue is dropped; later addJsInterface calls go
        // straight to the view.
        if (jsInterfaces != null) {
            for (Map.Entry<String, Object> entry : jsInterfaces.entrySet()) {
                jsView.addJavascriptInterface(entry.getValue(), entry.getKey());
            }
            jsInterfaces = null;
        }
        // Each creator builds its bridge for this app and adds it under its own name, in list
        // order.
        if (bridgeCreators != null) {
            for (JSViewBridgeCreator creator : bridgeCreators) {
                jsView.addJavascriptInterface(creator.createBridge(this), creator.getBridgeName());
            }
        }
    }

    public void setParams(MiniAppParams params) {
        this.params = params;
    }

    public void setReloadListener(ReloadAble reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public interface GetJsViewCallback {
        void onJsViewReady(JsView jsView);
    }

    public interface FinishAble {
        void finish(MiniApp app);
    }

    public interface ReloadAble {
        void reload(MiniApp app);
    }
}
