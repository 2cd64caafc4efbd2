/*
 * Keeps one downloaded resource file in step with a JSON descriptor on a server, recording the
 * file path and md5 in a SharedPreferences profile. updateResourceFromCloud fetches the descriptor
 * on a worker thread and, when the md5 differs from the recorded one, deletes the old file and
 * downloads the new one through HttpDownload. clearFileForFirstStartup writes RESET into the md5
 * key when the app version or update time changes, forcing the next update to download again.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONObject;

public class ConfigurableResourceUpdate{

	private static String TAG = "ConfigurableResourceUpdate";
	private static String FILE_NAME = "filename";
	private static String MD5 = "md5";
	
	Handler mMainThreadHandler = new Handler();
	
	public void updateResourceFromCloud(final String url, final String targetFileDir, final SharedPreferences profile) {
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						final String file_url, md5;
						String targetFilePath;
						SystemClock.sleep(6000);
						try {
							String jsonfilestr = HttpCommunication.getFileStringFromServerNoCache(url);
							Log.i(TAG, "updateResourceFromCloud:json str=" + jsonfilestr);
							JSONObject cfgObj = new JSONObject(jsonfilestr);
							file_url = cfgObj.getString("url");
							md5 = cfgObj.getString("md5");
							// The local name is the last path segment of the URL appended to
							// targetFileDir, so the dir needs a trailing separator: a url ending
							// in /x/res.zip with dir /data/res/ gives /data/res/res.zip.
							targetFilePath = targetFileDir + file_url.substring(file_url.lastIndexOf('/') + 1);
						} catch (Exception e) {
							Log.e(TAG, "zyl: updateResourceFromCloud json error,url=" + url);
							return;
						}
						final String file_full_path = targetFilePath;
						if (profile != null) {
							String file_name = profile.getString(FILE_NAME, null);
							String md5_old = profile.getString(MD5, null);
							if (md5_old != null && md5_old.equals(md5)) {
								return;
							}
							if (file_name != null) {
								// The old file is removed before the new one has downloaded, so
								// after a failed download there is no resource file until a later
								// run succeeds.
								DiskIOUtils.deleteFileOrDir(file_name);
							}
							//create resource directory if necessary.
							try {
								DiskIOUtils.createDir(targetFileDir);
							} catch (Exception e) {
								Log.e(TAG, "Create dir failed");
								return;						
							}
							// The download is started on the handler's thread; only the descriptor
							// fetch and file deletion above run on the worker.
							mMainThreadHandler.post(
									new Runnable() {
										@Override
										public void run() {
											new HttpDownload(file_url, file_full_path, false,
											new HttpDownload.StatusCallback() {
												public void onProgress(double persent) {
													Log.i(TAG, "file downloading");
												}
												public void onError(int error_code) {
													Log.i(TAG, "file download error, error_code=" + error_code);
													DiskIOUtils.deleteFileOrDir(file_full_path);
												}
												public void onDone() {
													Log.i(TAG, "file download done");
													// The profile is updated only when the checksum
													// matches, so a mismatched download is fetched again
													// on the next call; it is not deleted here.
													if (MD5Util.checkMd5sum(file_full_path, md5)) {
														profile.edit().putString(FILE_NAME, file_full_path).commit();
														profile.edit().putString(MD5, md5).commit();
													}
												}
											});
										}
									}
							);						
						}						
					}
				}
		).start();
	}
	
	/**
	 * Meant to run at startup before updateResourceFromCloud: when the timestamp marker is
	 * missing, the recorded file is deleted and md5 set to RESET, which no descriptor md5 is
	 * expected to equal.
	 */
	public static void clearFileForFirstStartup(Context context, String targetFileDir, final SharedPreferences profile) {
		if (context == null || targetFileDir == null || profile == null) {
			Log.e(TAG, "clearFileForFirstStartup(): parameters is null");
			return;
		}
		String name = checkResourceTimestamp(context, targetFileDir);
		if (name != null) {
			DiskIOUtils.deleteFileOrDir(profile.getString(FILE_NAME, null));
			profile.edit().putString(MD5, "RESET").commit();
			File confVersionFile = new File(targetFileDir, name);
			try{
				confVersionFile.createNewFile();
			}catch(IOException e){
				Log.e(TAG, "clearFileForFirstStartup(): Failed to write timestamp!");
			}
		}
	}
	
	/**
	 * Check timestamp files in the resource dir and delete those not matching the current package.
	 * @return the timestamp file name if it is not present yet, otherwise null.
	 */
	private static String checkResourceTimestamp(Context context, String targetFileDir) {
		File resDir = new File(targetFileDir);
		/*make sure that resDir exists.*/
		if (!resDir.exists() && !resDir.mkdirs()) {
			Log.e(TAG, "Unable to create resources directory!");
			return null;
		}

		/*get current package info.*/
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		boolean bfound = false;
		try {
			pi = SeldaNixPackageInfo.getSelfPackageInfo(context);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "checkResourceTimestamp(): NameNotFoundException");
			return null;
		}
		if (pi == null) {
			Log.e(TAG, "checkResourceTimestamp(): getPackageInfo error");
			return null;
		}
		
		// Example: versionCode 12 and lastUpdateTime 1000 give config_timestamp-12-1000, so
		// updating or reinstalling the app yields a new name.
		String name = "config_timestamp-" + pi.versionCode + "-" + pi.lastUpdateTime;
		String[] files = resDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (filename.startsWith("config_timestamp-"));
			}
		});
		for (int i=0; i < files.length; ++i) {
			if (name.equals(files[i])) {
				bfound = true;
				break;
			}
			else{
				// A marker with another name is deleted as the loop goes; the loop stops at the
				// match, so markers listed after it are kept.
				String strRealTimeDir = targetFileDir + "/" + files[i];
				DiskIOUtils.deleteFileOrDir(strRealTimeDir);
			}
		}
		return (bfound ? null : name);
	}
}
