/*
 * Runs a sender thread that polls the delegate and multicasts its message at a fixed tick rate. It
 * uses the same running flag and token scheme as MultiCastClientSite, so stop() ends the loop
 * within one 200 ms sleep and restart() can start a new thread at once. start() refuses to run
 * without a delegate and records the local IP address that getLocalIpAddr() later returns. The
 * tick count per send is read on every loop, so setCastingInterval() also affects a thread that is
 * already running.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends "SeldaNix:<message>" to group CAST_GROUP_NAME on CAST_PORT every mTimeInterval ticks of 200
 * ms while running.
 */
public class MultiCastServerSite
{
	public static final String TAG = "MultiCastServerSite";
	public static final String CAST_GROUP_NAME = "233.0.0.135";
	public static final int CAST_PORT = 6312;
	
	public static final String PAIR_MESSAGE = "SeldaNix";
	
	private Context mContext;
	private MultiCastServerDelegate mMultiCastServerDelegate;
	private Boolean mIsRunning = false; 
	private Thread mCurrentThread;
	private int mRunningToken = 0;
	private int mTimeInterval = 8;	//每TimeInterval * 200毫秒，发送一次组播
	private String mLocalIpAddress = "0.0.0.0";
	
	public interface MultiCastServerDelegate
	{
		//返回null，表示不想发送
		public String getCastingMessage();
	}
	
	public MultiCastServerSite(Context context, MultiCastServerDelegate delegate)
	{
		mContext = context;
		mMultiCastServerDelegate = delegate; 
	}
	
	public void start()
	{
		// Without a delegate no thread starts and the running flag stays unchanged.
		if(mMultiCastServerDelegate == null)
		{
			Log.e(TAG, "start(): Delegate is null");
			return;
		}
		
		if(mIsRunning == false)
		{
			mIsRunning = true;
		}
		else
		{
			return;
		}
		
		final int current_running_token = mRunningToken;
		// Read once per start; before the first start, getLocalIpAddr() returns 0.0.0.0.
		mLocalIpAddress = SystemInfo.getIPAddress(true);
		
		mCurrentThread = new Thread(new Runnable() {
			@Override
			public void run() {
				MulticastSocket multicastSocket = null;
				try {
					InetAddress group = null;
					
					group = InetAddress.getByName(CAST_GROUP_NAME);
					multicastSocket = new MulticastSocket(CAST_PORT);
					multicastSocket.joinGroup(group);
					multicastSocket.setLoopbackMode(true);
					int current_loop = 0;
			
					while (mIsRunning && current_running_token == mRunningToken) 
					{
						current_loop ++;
						current_loop %= mTimeInterval;
						// With the default interval 8, current_loop cycles 1,2,...,7,0,1, so a
						// packet goes out on the first tick and then every eighth tick, about
						// every 1.6 s.
						if(current_loop == 1)
						{
							// Called on the sender thread; a null result skips this tick without
							// sending.
							String msg = mMultiCastServerDelegate.getCastingMessage();
							if(msg != null)
							{
								// The client strips PAIR_MESSAGE plus one character from the
								// received text, which recovers msg.
								byte buf[] = (PAIR_MESSAGE + ":" + msg).getBytes();
								DatagramPacket packet = new DatagramPacket(buf, buf.length, group, CAST_PORT);
								multicastSocket.send(packet);
								Log.d(TAG,"Send:"+buf);
							}
						}
						
						SystemClock.sleep(200);
					}
					multicastSocket.leaveGroup(group);
				} catch (SocketException e) {
					Log.i(TAG, "sendData, SocketException");
				} catch (UnknownHostException e) {
					Log.i(TAG, "sendData, UnknownHostException");
				} catch (IOException e) {
					Log.i(TAG, "sendData, IOException");
				} finally {
					if(multicastSocket != null)
					{
						multicastSocket.close();
					}
					if(current_running_token == mRunningToken)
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
	
	public void restart() {
		stop();
		start();
	}
	
	public void setCastingInterval(int interval)
	{
		//注意mTimeInterval是如果类似每3秒发送一次，则拟设置为3000 / 200; 200为多播的interval，在新建socket中，这里为8
		mTimeInterval = interval;
	}
	
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	public String getLocalIpAddr()
	{
		return mLocalIpAddress;
	}
}
