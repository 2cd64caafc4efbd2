/*
 * Checks every address from start to end on a three-thread pool, one CheckRunnable per address,
 * over two passes run one after the other. Each pass queues all addresses through launch, shuts
 * the pool down and waits for it, and the second pass gets a fresh pool. Results flow from the
 * worker threads through publish into publishProgress, adding hardware vendor and host name on the
 * way. Between passes doInBackground stops if the task was cancelled or shutdownExecutor set
 * mStopped.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Scans the network range in two passes: the first one only looks up ARP entries,
 * the second one also tries to ping each host.
 */
@SuppressWarnings("unused")
public class DefaultDiscovery extends AbstractDiscovery {
	/**
	 * Pool size per pass, so at most three addresses are checked at once.
	 */
	private static final int THREADS = 3;
	private final String TAG = "DefaultDiscovery";
	private ExecutorService mPool;
	/**
	 * Written by shutdownExecutor from another thread and read by doInBackground after the first
	 * pass, hence volatile.
	 */
	private volatile boolean mStopped = false;
	/**
	 * Direction of the next launch in the back-and-forth walk: 1 takes p and moves down, 2 takes n
	 * and moves up.
	 */
	private int pt_move = 2;

	public DefaultDiscovery(ActivityDiscovery act){
		super(act);
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		ActivityDiscovery discovery = null;
		if(mDiscover != null && (discovery = mDiscover.get()) != null
		){
		}
	}

	private static final int TIMEOUT_SCAN = 3600; // seconds
	private static final int TIMEOUT_SHUTDOWN = 10;// seconds

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void ... params){
		ActivityDiscovery discovery = null;
		if(mDiscover != null && (discovery = mDiscover.get()) != null
		){
			Log.v(TAG , "start=" + NetInfo.getIpFromLongUnsigned(start) + " (" + start + "), end=" + NetInfo.getIpFromLongUnsigned(end) + " (" + end + "), length=" + size);
			mPool = Executors.newFixedThreadPool(THREADS);
	
			// if current device is in range
			if (ip<= end && ip>= start) {
				Log.i(TAG, "Back and forth scanning");
	
				// scan Current IP +1 -, then arround
	            launch(start, true);
	            // Trace with start=10, end=14, ip=12, size 5: 10 is launched first, then 13, 12,
	            // 14 and, once n passes end, 11, covering all five.
	            long p = ip;
	            long n = ip + 1;
	            long to = (size - 1);
	            // Runs size - 1 times because start was already launched above.
	            for (int i=0; i<to ; i++){
	            	// Once p reaches start, which is already queued, only upward steps remain;
	            	// once n passes end, only downward ones.
	            	if(p<=start) {
	            		pt_move=2;
	            	}
	            	else if(n>end){
	            		pt_move=1;
	            	}
	            	if(pt_move==1){
	            		launch(p, true);
	            		p--;
	            		pt_move=2;
	            	}
	            	else if(pt_move==2){
	            		launch(n, true);
	            		n++;
	            		pt_move=1;
	            	}
	            }
			}
			else{
				Log.i(TAG, "Sequencial scanning");
				for(long i=start; i<=end; i++) launch(i, true);
			}
			// shutdown rejects new tasks but lets queued checks finish; awaitTermination then
			// blocks for up to TIMEOUT_SCAN seconds.
			mPool.shutdown();
			mPool.shutdown();
			Log.e(TAG, "run= mpool shutdown");
			
			try {
				try {
					// If checks are still running after the hour, they are interrupted and given
					// TIMEOUT_SHUTDOWN more seconds.
					if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
						Log.e(TAG, "Shutting down pool");
						mPool.shutdownNow(); // Cancel currently executing tasks
						if (!mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS))
							Log.e(TAG, "Pool did not terminate");
					}
				} catch (InterruptedException ie) {
					Log.e(TAG, "mpool awaitTermination exception"+ie.getMessage());
				}
			} catch (Throwable e) {
				throw e;
			}
			
			// A cancel or shutdownExecutor during the first pass skips the second pass entirely.
			if (isCancelled() || mStopped) {
				return null;
			}
			mPool = Executors.newFixedThreadPool(THREADS); // the first pool is shut down, so create a new one for the second pass
			// if current device is in range
			if (ip<=end && ip>=start) {
				Log.i(TAG, "Back and forth scanning");
	
				// scan Current IP +1 -, then arround
				launch(start, false);
				// Same walk as the first pass, with arp false so each check may also ping.
				long p = ip;
				long n = ip + 1;
				long to = (size	- 1);
				for (int i = 0; i < to; i++) {
					if(p<=start) {
						pt_move=2;
					}
					else if(n>end){
						pt_move=1;
					}
					if(pt_move==1){
	            		launch(p, false);
	            		p--;
	            		pt_move=2;
	            	}
	            	else if(pt_move==2){
	            		launch(n, false);
	            		n++;
	            		pt_move=1;
	            	}
				}
			}
			else{
				Log.i(TAG, "Sequencial scanning");
				for(long i=start; i<=end; i++) launch(i, false);
			}
			mPool.shutdown();
			Log.e(TAG, "run= mpool shutdown");
			try
			{
				try
				{
					if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS))
					{
						Log.e(TAG,  "Shutting down pool");
						mPool.shutdownNow(); // Cancel currently executing tasks
						if (!mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS))
							Log.e(TAG,  "Pool did not terminate");
					}
				}
				catch (InterruptedException ie)
				{
					Log.e(TAG,  "mpool awaitTermination exception"+ie.getMessage());
				}
			}
			catch (Throwable e)
			{
				throw e;
			}
			Log.i(TAG, "run= after awaitTermination");
		}
		return null;
	}

	/**
	 * mStopped is set before the pool stops, so when awaitTermination returns doInBackground sees
	 * it and skips the next pass.
	 */
	public void shutdownExecutor(){
		mStopped = true;
		if(mPool != null)
		{
			synchronized(mPool){
				mPool.shutdownNow();
			}
		}
	}

	/**
	 * Does not set mStopped; doInBackground sees isCancelled instead after its wait returns.
	 */
	@Override
	protected void onCancelled(){
		if(mPool != null)
		{
			synchronized(mPool){
				mPool.shutdownNow();
			}
		}
		super.onCancelled();
	}

	private class CheckRunnable implements Runnable {
		private String addr;
		private boolean arp=true;

		/**
		 * Constructor to pass the ip address
		 *
		 * @param addr
		 *            ip address to check
		 * @param a
		 *            true to rely on ARP lookups only, without ping
		 */
		CheckRunnable(String addr, boolean a) {
			this.addr = addr;
			arp=a;
		}

		public void run() {
			if(isCancelled()){
				publish(null);
			}
			Log.i(TAG, "run="+ addr);
			// responseTime holds getRate's value, 2000.
			HostBean entry = new HostBean();
			entry.responseTime = getRate();
			entry.ipAddress = addr;
			try {
				InetAddress address = InetAddress.getByName(addr);
				entry.hardwareAddress = HardwareAddress.getHardwareAddress(addr);
				// A hardware address other than 00:00:00:00:00:00 counts as found.
				if (!"00:00:00:00:00:00".equals(entry.hardwareAddress)) {
					Log.i(TAG, "kxm:found using arp #1 "+addr);
					publish(entry);
				} else if (!arp && address.isReachable(getRate())) {
					Log.i(TAG, "kxm:found using InetAddress ping "+addr);
					publish(entry);
				} else {
					// The table is read up to two more times; in the second pass this follows
					// isReachable, whose traffic can add the host.
					entry.hardwareAddress = HardwareAddress.getHardwareAddress(addr);
					if (!"00:00:00:00:00:00".equals(entry.hardwareAddress)) {
						Log.i(TAG, "kxm:found using arp #2 "+addr);
						publish(entry);
					} else {
						entry.hardwareAddress = HardwareAddress.getHardwareAddress(addr);
						if (!"00:00:00:00:00:00".equals(entry.hardwareAddress)) {
							Log.i(TAG, "kxm:found using arp #3 "+addr);
							publish(entry);
						}
						else{
							publish(null);
						}
					}
				}
			} catch (IOException e) {
				publish(null);
				Log.e(TAG, "CheckRunnable getHardwareAddress error "+e.getMessage());
			}
		}
	}

	/**
	 * Once the pool is shut down by shutdownExecutor or onCancelled, remaining addresses are
	 * skipped instead of being rejected by execute.
	 */
	private void launch(long entry, boolean arp) {
		if (!mPool.isShutdown())
			mPool.execute(new CheckRunnable(NetInfo.getIpFromLongUnsigned(entry), arp));
	}

	/**
	 * Returns 2000, used both as the isReachable timeout in milliseconds and as responseTime.
	 */
	private int getRate() {
		ActivityDiscovery discovery = null;
		if(mDiscover != null && (discovery = mDiscover.get()) != null
		){
		}
		return 2000;
	}

	/**
	 * Publish results and update status; the gateway and this device itself are not published
	 *
	 * @param host
	 *            Bean of each host
	 */
	private void publish(HostBean host) {
		// Counts every call, including null results and the gateway and own address.
		hosts_done++;
		if (host == null) {
			// A null progress value lets the listener advance without a host.
			publishProgress((HostBean) null);
		} else {
			ActivityDiscovery discovery = null;
			if(mDiscover != null && (discovery = mDiscover.get()) != null
			){
				// Rereads the hardware address when it is still all zeros, as after a ping hit.
				if("00:00:00:00:00:00".equals(host.hardwareAddress)){
					host.hardwareAddress = HardwareAddress.getHardwareAddress(host.ipAddress);
				}
				host.nicVendor = HardwareAddress.getNicVendor(host.hardwareAddress);
				// The gateway and this device return before publishProgress, so they are counted
				// but not reported.
				if(discovery.net.gatewayIp.equals(host.ipAddress)) {
					host.deviceType = 0;
					return;
				}
				else if(discovery.net.ip.equals(host.ipAddress)){
					return;
				}

				else{
					if(host.hostname == null){
						try {
							// getCanonicalHostName returns the address text itself when reverse
							// lookup gives no name.
							host.hostname = InetAddress.getByName(host.ipAddress).getCanonicalHostName();
						} catch (UnknownHostException e) {
							Log.e(TAG , "get host name error " + e.getMessage());
						}
					}
				}
		 	}
		// Also reached when the activity is gone, publishing the host without vendor or name.
		Log.i(TAG, "publishProgress");
		publishProgress(host);
		}
	}

}
