/*
 * Wraps a shared connection manager for a client. initialize keeps the application context and
 * passes the url and token to the manager's static init. The instance methods then forward
 * connect, disconnect, authenticate and the status queries to the manager's single instance.
 * setListener wraps the caller's listener so that each connection event reaches this class's
 * overridable hook first and the caller second. release calls the onRelease hook before it
 * releases the manager.
 */
package com.velreren.tv.client;

import android.content.Context;

import com.velreren.tv.client.impl.connection.ClientManager;

public class BaseClient {

    protected Context mContext;

    protected BaseClient() {
    }

    /**
     * @category 初始化连接
     * @param context  上下文
     */
    public void initialize(Context context, String url) {
        // Same as the three-argument form with a null token.
        initialize(context, url, null);
    }

    /**
     * @category 初始化连接
     * @param context  上下文
     */
    public void initialize(Context context, String url, String token) {
        // Keeping the application context instead of the given one means this long-lived object
        // does not hold an Activity alive.
        mContext = context.getApplicationContext();
        ClientManager.init(mContext, url, token);
    }

    /**
     * @category 资源释放
     */
    public void release() {
        // Runs the subclass hook first, so its cleanup happens before the manager is released.
        onRelease();
        ClientManager.release();
    }

    public boolean isConnected() {
        return ClientManager.getInstance().isConnected();
    }

    public boolean isAuthSuccess() {
        return ClientManager.getInstance().isAuthSuccess();
    }

    /**
     * @category 设置回调接口
     */
    public void setListener(ConnectionListener listener) {
        // Each call installs a new proxy. A null listener is allowed: events still reach the
        // subclass hooks.
        ClientManager.getInstance().setListener(new ProxyListener(listener));
    }

    /**
     * @category 主动发起连接请求
     */
    public void connect() {
        ClientManager.getInstance().connect();
    }

    /**
     * @category 主动关闭连接
     */
    public void disconnect() {
        ClientManager.getInstance().disconnect();
    }

    /**
     * @category 开始服务器身份校验
     */
    public void authenticate() {
        ClientManager.getInstance().authenticate();
    }

    protected void onInitlized() {

    }

    /**
     * 连接建立后回调
     */
    protected void onConnected() {

    }

    /**
     * 连接断开后回调
     */
    protected void onDisconnected() {

    }

    /**
     * 连接出错后回调
     */
    protected void onError(int th) {

    }

    /**
     * 验证成功后回调
     */
    protected void onAuthSuccess() {

    }

    /**
     * 资源释放前回调
     */
    protected void onRelease() {

    }

    /**
     * Fans each event out to the enclosing client's protected hook, then to the optional external
     * listener, in that order.
     */
    class ProxyListener implements ConnectionListener {

        private ConnectionListener listener;
        private BaseClient client = BaseClient.this;

        public ProxyListener(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(int e) {
            client.onError(e);
            if(listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public void onConnected() {
            client.onConnected();
            if(listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onDisconnected() {
            client.onDisconnected();
            if(listener != null) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onAuthSuccess() {
            client.onAuthSuccess();
            if(listener != null) {
                listener.onAuthSuccess();
            }
        }

    }

}
