package com.pelravo.js_view_app;

/**
 * 自定义Runtime实现
 */
@Deprecated
public interface RuntimeBridgeCustom {
    /**
     * bridge 初始化时调用
     */
    void onBridgeInit();

    /**
     * 当JS发送消息时调用
     * @param msg 小程序js提交的信息
     */
    void onBridgeMessage(String msg);

    /**
     * bridge 销毁时调用
     */
    void onBridgeDestroy();
}
