package cn.seldanix.live_utils;

/**
 * 超时器状态：超时时间、取消标记、超时回调及回调参数
 */
public class SeldanixTimeout {
    /**
     * Setting cancelled before timeoutMs elapses suppresses the callback.
     */
    boolean cancelled;
    SeldanixTimeoutCallback callback;
    int timeoutMs;
    Object payload;
}
