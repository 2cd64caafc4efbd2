/*
 * Runs adb command lines as child processes and captures their standard output into the shared
 * result field. The synchronous variants block the caller; adbRunCommand and disconnect run on a
 * new thread, and adbRunCommand raises the bConnectDone flag once its output is stored. adbConnect
 * chains these: it starts the command, polls the flag through waitForConnectDone, then tests
 * result for the word connected.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AdbConnect {
	private static AdbConnect instance = null;
	private static final String TAG = "AdbConnect"; 
	public String result;
	private boolean bConnectDone = false;
	public static AdbConnect getInstance() {
		if (instance == null)
			instance = new AdbConnect();
		return instance;
	}
	
	public void disconnectSync() {
		String cmdStr = "adb disconnect";
		// The command line is split on single spaces with no quoting, so no argument can contain a
		// space.
		String[] args = cmdStr.split(" ");
		try {
			// The process is not waited on, so bConnectDone is cleared as soon as it starts.
			Runtime.getRuntime().exec(args);
			bConnectDone = false;
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void disconnect() {
		final String cmdStr = "adb disconnect";
		final String[] args = cmdStr.split(" ");
		new Thread(
				new Runnable(){
					public void run() {
						try {
							Process process = Runtime.getRuntime().exec(args);
							process.waitFor();

							BufferedReader reader = new BufferedReader(
					                new InputStreamReader(process.getInputStream()));
					        
					        StringBuffer output = new StringBuffer(); 
					        String line = "";           
					        while ((line = reader.readLine())!= null) {
					        	output.append(line).append("\n");
					        }
					        result = output.toString();
							Log.i(TAG,"adb cmd result="+result);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				).start();
	
	}
	
	public String adbRunCommandSync(String command) {
		String[] args = command.split(" ");
		Log.i(TAG,command);
		try {
				Process process = Runtime.getRuntime().exec(args);
				process.waitFor();

				BufferedReader reader = new BufferedReader(
		                new InputStreamReader(process.getInputStream()));
		        
		        StringBuffer output = new StringBuffer(); 
		        String line = "";           
		        while ((line = reader.readLine())!= null) {
		        	output.append(line).append("\n");
		        }
		        result = output.toString();
		        reader.close();
		    	// The flag is set only on success; adbRunCommand clears it before its command starts.
		    	bConnectDone = true;
		        
				Log.i(TAG,"adb cmd result="+result);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// On failure result still holds the previous command's output, or null if no command has
		// stored any.
		return result; 
	}
	public String adbRunCommand(String command) {
		final String cmdStr = command;
		final String[] args = cmdStr.split(" ");
		Log.i(TAG,command);
		// Cleared before the thread starts so that waitForConnectDone blocks until this command's
		// output is stored.
		bConnectDone = false;
		new Thread(
				new Runnable() {
					public void run() {
						try {
							Process process = Runtime.getRuntime().exec(args);
							process.waitFor();

							BufferedReader reader = new BufferedReader(
					                new InputStreamReader(process.getInputStream()));
					        
					        StringBuffer output = new StringBuffer(); 
					        String line = "";           
					        while ((line = reader.readLine())!= null) {
					        	output.append(line).append("\n");
					        }
					        result = output.toString();
					    	bConnectDone = true;
					        
							Log.i(TAG,"adb cmd result="+result);
						}catch (Exception e) {
							e.printStackTrace();
							// Failure still raises the flag, with an empty result, so a waiting
							// caller is released.
							result = "";
							bConnectDone = true;
						}
					}
				}
				).start();
		// Returns at once, before the thread has run the command, so the value is whatever result
		// held at that moment.
		return result; 
	}
	
	private void waitForConnectDone() {
		// Polls every 100 ms with no time limit; an interrupt is only printed and the loop goes
		// on.
		while(bConnectDone == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		bConnectDone = false;
	}

	/**
	 * Reports success only when the output contains "connected"; a command that fails to run
	 * leaves an empty result.
	 */
	public boolean adbConnect(String remote_ip){
	    boolean connected = false;
		String cmdStr = "adb connect " + remote_ip; 
	    // Calls through the static instance, so getInstance must have run first; the flag and
	    // result waited on below belong to that instance.
	    instance.adbRunCommand(cmdStr);
	    waitForConnectDone();
	    if(result.contains("connected")){
	    	Log.e(TAG,"adb connected"+result);
	    	connected = true;
	    }else{
	    	Log.e(TAG,"you can not connect"+result);
	    }
	    return connected;
	}

}
