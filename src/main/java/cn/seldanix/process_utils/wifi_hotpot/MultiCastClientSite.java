/*
 * Receives multicast datagrams on MultiCastServerSite's group and port, and passes each one that
 * starts with the pair prefix to the listener along with the sender's IP address. start() spawns
 * one receiving thread, and stop() clears the running flag and bumps a token. The thread checks
 * both after every receive or timeout. Because the thread captures the token at start, restart()
 * can launch a new thread while the old one is still exiting, and only the current thread resets
 * the flag.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class MultiCastClientSite
{
	private static final String TAG = "MultiCastClientSite";
	
	private WifiManager.MulticastLock mMulticastLock;
	private Context mContext;
	private MultiCastClientListener mMultiCastClientListener = null;
	private boolean mIsRunning = false;
	/**
	 * Incremented by stop(); a thread whose captured value no longer matches leaves its loop and
	 * does not touch mIsRunning.
	 */
	private int mRunningToken = 0;
	private Thread mCurrentThread = null;
	
	public interface MultiCastClientListener
	{
		public void onMultiCastMessage(String remoteIP, String message);
	}
	
	public MultiCastClientSite(Context context)
	{
		mContext = context;
		AllowMulticast();
	}
	
	public void setListener(MultiCastClientListener listener)
	{
		mMultiCastClientListener = listener;
	}
	
	public void start()
	{
		if (mIsRunning)
		{
			Log.i(TAG, " still has running thread");
			return;
		}
		
		mIsRunning = true;
		
		final int current_running_token = mRunningToken;
		
		mCurrentThread = new Thread(new Runnable() {

			@Override
			public void run() {
				MulticastSocket ms = null;
				InetAddress ina;
				// Datagrams longer than 4096 bytes are cut to the buffer size.
				byte[] buffer = new byte[4096];
				
				try {
					ina = InetAddress.getByName(MultiCastServerSite.CAST_GROUP_NAME);
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length, ina, MultiCastServerSite.CAST_PORT);
					
				    ms = new MulticastSocket(MultiCastServerSite.CAST_PORT); 
				    // In Java, passing true disables loopback of this host's own outgoing
				    // multicast.
				    ms.setLoopbackMode(true);
				    ms.joinGroup(ina); 
				    // Each receive gives up after 200 ms with an InterruptedIOException, so a
				    // stop() is noticed within about that time.
				    ms.setSoTimeout(200);
				    
				    while (mIsRunning && current_running_token == mRunningToken)
				    {
				    	try {
							ms.receive(dp);
							String message = new String(dp.getData(),0,dp.getLength());
							Log.i(TAG, "Get data:" + message + " from IP:" + dp.getAddress().getHostAddress());
							if(message.indexOf(MultiCastServerSite.PAIR_MESSAGE) == 0 && mMultiCastClientListener != null)
							{
								// Skips the prefix plus one separator character, e.g. "SeldaNix:abc"
								// yields "abc". A message that is exactly "SeldaNix" throws
								// StringIndexOutOfBoundsException, which is not caught here.
								mMultiCastClientListener.onMultiCastMessage(dp.getAddress().getHostAddress(), message.substring(MultiCastServerSite.PAIR_MESSAGE.length() + 1));
							}
						} catch (InterruptedIOException e) {
							//take the waiting as success, continue;
						}
				    }
				    ms.leaveGroup(ina);
				} catch (UnknownHostException e) {
					Log.e(TAG, "GetData UnknownHostException error");
				} catch (IOException e) {
					Log.e(TAG, "GetData IOException error");
				} finally {
					if (ms != null)
					{
						ms.close();
					}
					// After stop() or restart() the token has moved on, so this check leaves a
					// newer thread's running flag alone.
					if (current_running_token == mRunningToken)
					{
						mIsRunning = false;
					}
				}
			}	
		});
		mCurrentThread.start();
	}
	
	public void stop()
	{
		mIsRunning = false;
		mRunningToken ++;
	}
	
	public void restart()
	{
		stop();
		start();
	}
	
	
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	private void AllowMulticast()
	{
		WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mMulticastLock = manager.createMulticastLock("multicast.SeldaNixReceiver");
		// Held from construction so the Wi-Fi stack delivers multicast packets to this app.
		mMulticastLock.acquire();
	}
}
