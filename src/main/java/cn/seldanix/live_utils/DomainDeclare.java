/*
 * Fills the shared static base URLs for logging, file data, service, API, app and launcher
 * requests. initDomain must run before the fields are read, because each one starts empty. A
 * "Domain" string saved in the "SeldanixLiveSave" preferences takes priority; without it, fixed
 * hosts are assigned.
 */
package cn.seldanix.live_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cydara.tv.METV;

/**
 * 域名配置
 */
public class DomainDeclare {
	/**
	 * Empty until initDomain runs; each value ends with "/" so a path can be appended directly.
	 */
	public static String warnLogUrl 	= "";
	public static String fileDataUrl 	= "";
	public static String serviceUrl 	= "";
	public static String serviceUrl2 	= "";
	public static String apiUrl 		= "";
	public static String appUrl 		= "";
	public static String launcherUrl   = "";
	
	static public void initDomain(Context context) {
		// Reads this app's private preferences; the "Domain" key is null when it has never been
		// written.
		SharedPreferences sharePreferences = context.getSharedPreferences("SeldanixLiveSave", Context.MODE_PRIVATE);
		String domain = sharePreferences.getString("Domain", null);
		Log.i("DomainDeclare", "domain:" + domain);
		if (domain != null) {
			warnLogUrl 		= "http://warn.log." + domain + "/";
			fileDataUrl = "http://filedata." + domain + "/";
			serviceUrl 		= "http://service." + domain + "/";	
			serviceUrl2 		= "http://service." + domain + "/";	
			apiUrl 	 		= "http://api." + domain + "/";	
			appUrl 	 		= "http://app." + domain + "/";
			launcherUrl 	= "http://launcher.cluster." + domain + "/";

		} else if (METV.isMetvBuild()) {
			warnLogUrl 		= "http://warn.log.tvportal.example/";
			fileDataUrl 	= "http://filedata.tvportal.example/";
			serviceUrl 		= "http://service.tvportal.example/";
			serviceUrl2 		= "http://service.tvportal.example/";
			apiUrl 	 		= "http://api.tvportal.example/";
			appUrl 	 		= "http://app.tvportal.example/";
			launcherUrl 	= "http://launcher.cluster.tvportal.example/";

			
		} else {
			warnLogUrl 		= "http://warn.log.tvportal.example/";
			fileDataUrl 	= "http://filedata.tvportal.example/";
			serviceUrl 		= "http://service.tvportal.example/";		
			serviceUrl2 		= "http://service.tvportal.example/";		
			apiUrl 	 		= "http://api.tvportal.example/";	
			appUrl 	 		= "http://app.tvportal.example/";		
			launcherUrl 	= "http://launcher.cluster.tvportal.example/";

	
		}
	}
	
}
