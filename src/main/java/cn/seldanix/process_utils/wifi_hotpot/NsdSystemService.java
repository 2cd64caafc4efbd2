package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Advertises mCastMessage as the service name under _http._udp so that NsdSystemClient, given the
 * same key prefix, can find it.
 */
@SuppressLint("NewApi")
public class NsdSystemService {

	public static final String TAG = "NsdSystemService";

	private Context mContext;
	private NsdManager mNsdManager;
	private String mCastMessage;

	private NsdManager.RegistrationListener mRegistrationListener;
	private boolean mServiceStarted = false;

	public NsdSystemService(Context context, String message) {
		mContext = context;
		mCastMessage = message;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mNsdManager = (NsdManager) mContext
					.getSystemService(Context.NSD_SERVICE);
			initializeRegistrationListener();
		}
	}

	public void enableService() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Log.e(TAG, "enableService(): API level < 16");
			return;
		}

		// mServiceStarted changes right after the register call, before any callback, so it does
		// not show whether registration succeeded.
		if (mServiceStarted == true) {
			Log.i(TAG, "enableService(): already enabled");
			return;
		} else {
			addRegistration();

			mServiceStarted = true;
		}
		Log.i(TAG, "enableService(): service enabled");
	}

	public void disableService() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Log.e(TAG, "disableService(): API level < 16");
			return;
		}

		if (mServiceStarted == false) {
			Log.i(TAG, "disableService(): already disabled");
			return;
		} else {
			removeRegistration();
			mServiceStarted = false;
		}

		Log.i(TAG, "disableService(): service disabled");
	}

	private void addRegistration() {
		// Create the NsdServiceInfo object, and populate it.
		NsdServiceInfo serviceInfo = new NsdServiceInfo();

		// The name is subject to change based on conflicts
		// with other services advertised on the same network.
		serviceInfo.setServiceName(mCastMessage);
		serviceInfo.setServiceType("_http._udp.");
		// Port 0 asks the system for a free port, which is read back here. If the socket cannot be
		// opened, 1025 is used instead.
		int port = 0;
		try {
			ServerSocket s = new ServerSocket(port);
			port = s.getLocalPort();
		} catch (IOException e) {
			Log.e(TAG, "addRegistration(): new ServerSocket failed");
			port = 1025;
		}
		serviceInfo.setPort(port);

		// Registers, unregisters and registers again; the removal can reach the system before or
		// after the first registration finishes. The first listener stays in use until its
		// removal is confirmed, so the second registration takes a new one.
		mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD,
				mRegistrationListener);
		mNsdManager.unregisterService(mRegistrationListener);
		initializeRegistrationListener();
		mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD,
				mRegistrationListener);
	}

	private void removeRegistration() {
		// Unregisters with the listener of the last registerService in addRegistration().
		mNsdManager.unregisterService(mRegistrationListener);
	}

	private void initializeRegistrationListener() {
		mRegistrationListener = new NsdManager.RegistrationListener() {

			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				String serviceName = serviceInfo.getServiceName();
				Log.i(TAG, "onServiceRegistered(): serviceName=" + serviceName);
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo,
					int errorCode) {
				String serviceName = serviceInfo.getServiceName();
				Log.i(TAG, "onRegistrationFailed(): serviceName=" + serviceName);
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				// Service has been unregistered. This only happens when you
				// call
				// NsdManager.unregisterService() and pass in this listener.
				String serviceName = serviceInfo.getServiceName();
				Log.i(TAG, "onServiceUnregistered(): serviceName=" + serviceName);
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
					int errorCode) {
				// Unregistration failed.
				String serviceName = serviceInfo.getServiceName();
				Log.i(TAG, "onUnregistrationFailed(): serviceName=" + serviceName);
			}

		};
	}
}
