/*
 * Receives the timeout notification from SeldanixTimeout, with the stored payload.
 */
package cn.seldanix.live_utils;

public interface SeldanixTimeoutCallback {
	public void onTimeout(Object payload);
}
