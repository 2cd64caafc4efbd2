/*
 * Samples the device's total received bytes every two seconds on a Handler and pushes the derived
 * rate to up to four registered listeners. The constructor creates the Handler and starts the
 * loop, so it must run on a thread with a Looper, and listener callbacks arrive on that thread.
 */
package cn.seldanix.live_utils;

import android.net.TrafficStats;
import android.os.Handler;

/** 
 * 网速监控工具类
 */
public class NetSpeed {

	/**
	 * 网速变更回调接口
	 */
	public interface OnNetSpeedRefreshListener {
		void onSpeedRefresh(float speed);
	}

	/**
	 * 监听器数量
	 */
	private int listenerSlots = 4;

	/**
	 * 监听器队列
	 */
	private OnNetSpeedRefreshListener[] listeners = new OnNetSpeedRefreshListener[] { null, null, null, null };

	/**
	 * 发送回调任务Handler
	 */
	private Handler handler;

	/**
	 * TrafficStats.getTotalRxBytes返回值，内部保存流量总数
	 */
	private long rxTotal = 0;

	/**
	 * 上次的rxTotal
	 */
	private long lastRxTotal = 0;

	/**
	 * 当前网速
	 */
	private float speed;

	/**
	 * 网速锁
	 */
	private final Object speedLock= new Object();

	private Runnable refreshTask = new Runnable() {
		public void run() {
			updateSpeed();
			handler.postDelayed(refreshTask, 2000);
		}
	};

	public NetSpeed() {
		init();
		startMonitoring();
	}

	private void init() {
		handler = new Handler();
	}

	private void updateSpeed() {
		rxTotal = TrafficStats.getTotalRxBytes();
		// Counts bytes received since the previous sample. The first sample compares against 0, so
		// its delta is the whole counter, and any delta above 100000000 is dropped without
		// notifying anyone.
		long rx = rxTotal - lastRxTotal;
		lastRxTotal = rxTotal;
		if( rx > 100000000) {
			return;
		}
		synchronized (speedLock) {
			// Integer division of a two-second byte delta by 2048 gives KB per second, e.g. 409600
			// bytes becomes 200.
			speed = rx / 2048;
		}
		for (int i = 0; i < listenerSlots; i++) {
			OnNetSpeedRefreshListener listener = listeners[i];
			if (listener != null) {
				listener.onSpeedRefresh(speed);
			}
		}
	}

	/**
	 * 开始网速监控
	 */
	public void startMonitoring() {
		// Removing pending runs first keeps repeated calls from starting a second loop.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 1000);
	}

	/**
	 * 移除网速监听
	 * @param listener
	 */
	public void removeOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
		for (int i = 0; i < listenerSlots; i++) {
			if (listeners[i] == listener) {
				listeners[i] = null;
				break;
			}
		}
	}

	/**
	 * 设置网速回调
	 * @param listener
	 */
	public void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
		// Takes the first empty slot; when all four slots are full the listener is silently not
		// added, and the same listener may fill several slots.
		for (int i = 0; i < listenerSlots; i++) {
			if (listeners[i] == null) {
				listeners[i] = listener;
				break;
			}
		}
	}
}
