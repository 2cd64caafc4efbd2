/*
 * Finds DNS-SD services of type _http._udp through Android's NsdManager and keeps those whose name
 * begins with the key message. It resolves them one at a time and reports each host address and
 * name to the listener; lost matching services are reported by name. Found services go into a
 * lock-guarded queue whose head is the service being resolved. A find starts resolution only when
 * the queue was empty, and each resolve callback removes the head and posts resolution of the next
 * through a Handler. On API levels below 16 the public methods do nothing.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class NsdSystemClient {

	public static final String TAG = "NsdSystemClient";

	private Context mContext;
	NsdManager mNsdManager;
	/**
	 * Set by the onDiscoveryStarted callback rather than by discoverDevices(), and cleared by
	 * stopDiscover().
	 */
	boolean mDiscoveryStarted = false;
	String mKeyMessage;
	NsdListener mNsdListener;
	
	NsdManager.DiscoveryListener mDiscoveryListener;
	NsdManager.ResolveListener mResolveListener;
	/**
	 * Created on the constructing thread, whose Looper later runs the posted resolve requests.
	 */
	Handler mHandler = new Handler();
	/**
	 * The head is the service currently being resolved; later entries wait their turn.
	 */
	private LinkedList<NsdServiceInfo> mToResolveDeviceList = new LinkedList<NsdServiceInfo>();
	private ReentrantLock mToResolveDeviceLocker = new ReentrantLock();
	
	public interface NsdListener {
		public void foundDevice(String ipString, String name);
		public void removeDevice(String name);
	}

	public NsdSystemClient(Context context, String keyMessage, NsdListener nsdListener) {
		mContext = context;
		mKeyMessage = keyMessage;
		mNsdListener = nsdListener;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			mNsdManager = (NsdManager) mContext
					.getSystemService(Context.NSD_SERVICE);
			
			initialDiscoveryListener();
			initializeResolveListener();
		}
	}

	public void discoverDevices() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			return;
		}
		
		if (mDiscoveryStarted == true) {
			Log.i(TAG, "stopDiscover(): already started");
			return;
		}
		mNsdManager.discoverServices("_http._udp", NsdManager.PROTOCOL_DNS_SD,
				mDiscoveryListener);
	}

	public void stopDiscover() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			return;
		}
		
		if (mDiscoveryStarted == false) {
			Log.i(TAG, "stopDiscover(): already stopped");
			return;
		}
		mNsdManager.stopServiceDiscovery(mDiscoveryListener);
		mDiscoveryStarted = false;
	}

	private void initialDiscoveryListener() {
		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			//  Called as soon as service discovery begins.
			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d(TAG, "Service discovery started");
				mDiscoveryStarted = true;
			}

			@Override
			public void onServiceFound(NsdServiceInfo service) {
				String msg = service.getServiceName();
				Log.d(TAG, "Service discovery success msg=" + msg);

				// 只处理带KeyMessage的带头字符串
				if (msg.indexOf(mKeyMessage) == 0) {
					mToResolveDeviceLocker.lock();
					mToResolveDeviceList.addLast(service);
					// A size of 1 means nothing was being resolved; otherwise the pending
					// resolve's callback reaches this entry through resolveNextDevice().
					if (mToResolveDeviceList.size() == 1) {
						mNsdManager.resolveService(service, mResolveListener);
					}
					mToResolveDeviceLocker.unlock();
				}
				
				
			}

			@Override
			public void onServiceLost(NsdServiceInfo service) {
				Log.e(TAG, "service lost" + service);
				String name = service.getServiceName();
				// Losses need no resolution, and a lost service that is still queued gets resolved
				// anyway.
				if(name.indexOf(mKeyMessage) == 0 && mNsdListener != null) {
					mNsdListener.removeDevice(name);
				}
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.i(TAG, "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(TAG, "Discovery start failed: Error code:" + errorCode);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(TAG, "Discovery stop failed: Error code:" + errorCode);
			}
		};
	}

	private void initializeResolveListener() {
		mResolveListener = new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo,
					int errorCode) {
				Log.e(TAG, "Resolve failed name=" + serviceInfo.getServiceName() + " code=" + errorCode);
					
				// A failure also advances the queue; without this the head would never be removed
				// and later services would never be resolved.
				resolveNextDevice();
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				Log.i(TAG, "Resolve Succeeded. ");
				
				// A resolved service without a host is logged instead of reported.
				if(mNsdListener != null && serviceInfo.getHost() != null)
				{
					mNsdListener.foundDevice(serviceInfo.getHost().getHostAddress(), serviceInfo.getServiceName());
				}
				else
				{
					Log.e(TAG, "onServiceResolved(): resolved device not reported name=" + serviceInfo.getServiceName());
				}
				
				resolveNextDevice();
			}
		};
	}

	private void resolveNextDevice()
	{
		mToResolveDeviceLocker.lock();
		// Removes the service whose resolve just completed; the next head stays queued until its
		// own callback runs.
		mToResolveDeviceList.removeFirst();
		if (mToResolveDeviceList.size() > 0) {
			final NsdServiceInfo service_to_resolve = mToResolveDeviceList.getFirst();
			mHandler.post(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					mNsdManager.resolveService(service_to_resolve, mResolveListener);
				}
			});
		}
		mToResolveDeviceLocker.unlock();
	}
}
