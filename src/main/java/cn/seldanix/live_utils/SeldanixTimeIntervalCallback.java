/*
 * Receives each periodic tick from SeldanixTimeInterval, with its payload.
 */
package cn.seldanix.live_utils;

public interface SeldanixTimeIntervalCallback {
	public void onTick(Object payload);
}
