package com.pelravo.js_view_app.bridge;

import com.pelravo.js_view_app.MiniApp;

/**
 * Supplies one bridge object to each mini app, under the name from getBridgeName.
 */
public interface JSViewBridgeCreator {

    /**
     * 给小程序提供的bridge对象的名字
     *
     * @return bridge对象的名字
     */
    String getBridgeName();

    /**
     * 创建一个bridge实例给小程序
     *
     * @param app 小程序实例
     * @return bridge实例
     */
    Object createBridge(MiniApp app);

    /**
     * 把小程序实例交给这个bridgecreator
     *
     * @param app 小程序实例
     */
    void attach(MiniApp app);
}
