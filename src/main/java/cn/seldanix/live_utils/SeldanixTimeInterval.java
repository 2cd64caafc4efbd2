/*
 * Repeats a callback at a fixed interval. A background thread sleeps intervalMs, then posts
 * onTick(payload) to a Handler created by the constructor, so ticks run on the constructing
 * thread's Looper. stop only sets a flag that is checked after each sleep.
 */
package cn.seldanix.live_utils;

import android.os.Handler;

/**
 * 定时器
 */
public class SeldanixTimeInterval {
	private SeldanixTimeIntervalCallback callback;
	private int intervalMs;
	private Object payload;
	private boolean stopped = false;
	
	/**
	 * @param callback 回调对象 实现SeldanixTimeIntervalCallback接口
	 * @param tick_ms 定时器触发间隔时间 单位:毫秒
	 */
	public SeldanixTimeInterval(SeldanixTimeIntervalCallback callback, int tick_ms, Object payload) {
		this.callback = callback;
		this.intervalMs = tick_ms;
		this.payload = payload;
		final Handler handler = new Handler();
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true) {
					try {
						Thread.sleep(intervalMs);
					} catch (InterruptedException e) {
						// An interrupted sleep is logged, and the loop goes on to the stop check.
						e.printStackTrace();
					}
					// A tick already posted still runs after stop; the thread exits after at most
					// one more sleep.
					if (stopped) {
						break;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							SeldanixTimeInterval.this.callback.onTick(SeldanixTimeInterval.this.payload);
						}
					});
				}
			}
		});
		task.start();
	}

	public void stop() {
		stopped = true;
	}
}
