package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public class ActivityDiscovery {
	private final String TAG = "ActivityDiscovery";
	public static final int MENU_SCAN_SINGLE = 0;
	public static final int MENU_OPTIONS = 1;
	public static final int MENU_HELP = 2;
	private static final int MENU_EXPORT = 3;
	protected NetInfo net;
	private DefaultDiscovery mDiscoveryTask = null;
	private List<HostBean> hosts = null;
	private long network_ip = 0L;
	private long network_start = 0L;
	private long network_end = 0L;
	@SuppressWarnings("unused")
	private static LayoutInflater mInflater = null;
	public static final int SCAN_PORT_RESULT = 1;
	private int currentNetwork = 0;
	public static final long VIBRATE = 250;
	private IpScanListener mListener = null;
	
    public ActivityDiscovery(Context ctx,IpScanListener listener) {
    	net = null;
    	mListener = listener;
        net = new NetInfo(ctx);
        setInfo();
    }
    public static interface IpScanListener
    {
    	public void onIpScanned(String ip);
    }
    protected void setInfo() {
        // Detect if there is a change in network info
        if(currentNetwork != net.hashCode()) {
        	// Log new network info and store hascode for next compare
        	Log.i(TAG,"Network info has changed");
        	currentNetwork = net.hashCode();
        	// Reset the network info view
        	cancelTasks();        	
        	// Calculate network start and end IP address
        	network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
       		// The prefix is forced to 24 here, so the range is always the /24 holding the device
       		// address, whatever the real netmask is.
       		net.cidr = 24;
       		int shift = (32 - net.cidr);
            if (net.cidr < 31) {
            	network_start = (network_ip >> shift << shift) + 1;
            	network_end = (network_start | ((1 << shift) - 1)) - 1;
            } else {
            	// For /31 and /32 there is no network or broadcast address to skip, so the range
            	// covers every address.
            	network_start = (network_ip >> shift << shift);
            	network_end = (network_start | ((1 << shift) - 1));
            }
        }
    }
    protected void cancelTasks() {
		// Cancel the old task
		if (mDiscoveryTask != null) {
			// Stops the executor before cancelling, so queued probes do not keep reporting to this
			// object.
			mDiscoveryTask.shutdownExecutor();  			
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}    	
    }
	public void startDiscovering()
	{
		  Log.i(TAG,"zyl:startDiscovering(),ip="+network_ip+",start="+network_start+",end="+network_end);
    	  // Cancel the old task
			cancelTasks();
			// Setup the new task
			mDiscoveryTask = new DefaultDiscovery(ActivityDiscovery.this);
			// Set the network to discover
			mDiscoveryTask.setNetwork(network_ip,network_start,network_end);
			// Start running the task...
			mDiscoveryTask.execute();		
			// The host list is replaced after the task starts, so addHost must not be reached
			// before startDiscovering has run, or hosts is still null.
			initList();	
	}
	/**
	 * When stop discovering,clean the task
	 */
	public void stopDiscovering()
	{
		Log.i(TAG,"zyl:stopDiscovering()");
		cancelTasks();
	}
	/**
	 * Create a new list
	 */
	private void initList() {
		hosts = new ArrayList<HostBean>();
	}
	/**
	 * Add a host to the list and notify the listener.
	 * 
	 * @param host The HostBean to add
	 */
	public void addHost(HostBean host)
	{
		Log.i(TAG,"zyl:host="+host.hostname);
		// Position is the index the host gets in the list, so positions count up from 0 in the
		// order hosts arrive.
		host.position = hosts.size();
		hosts.add(host);
		if(mListener!=null)
		mListener.onIpScanned(host.ipAddress);
	}
}
