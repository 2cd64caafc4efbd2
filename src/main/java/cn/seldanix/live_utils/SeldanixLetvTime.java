/*
 * Provides a clock corrected from a server's HTTP Date header. Creating the singleton fires one
 * asynchronous OkHttp request. Its callback parses the header into serverTime and records the
 * monotonic millisecond reading in syncElapsedMs. getCurrentTime then adds the monotonic time
 * elapsed since that reading to serverTime; until a usable header arrives, it returns the device
 * clock.
 */
package cn.seldanix.live_utils;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 获取网络时间
 */
public class SeldanixLetvTime {

	/**
	 * Zero means not synced, so a failed request or an unparsable header leaves the device clock
	 * in use, since parseNetDate returns 0 on every error.
	 */
	private static long serverTime = 0;
	private static long syncElapsedMs = 0;
	private static SeldanixLetvTime instance;
	
	public static synchronized SeldanixLetvTime getInstance() {
		if (instance == null)
			instance = new SeldanixLetvTime();
		return instance;
	}
	
	private SeldanixLetvTime() {
		OkHttpClient client = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		String url = "http://update-store.example/do_not_delete/time";
		builder.url(url);
		builder.addHeader("If-Modified-Since", "0");
		Request request = builder.build();
		// The request is made only in the constructor, so once per process, and the callbacks run
		// on an OkHttp background thread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException exceptions) {
				Log.d("GetTime", "Exception:" , exceptions);
			}

			@Override
			public void onResponse(Call call, Response response) {
				String netDate = response.header("Date");
				
				Log.d("SeldanixLetvTime", netDate==null?"null":netDate);
				
				serverTime = parseNetDate(netDate);
				// Stored together with serverTime so later reads can measure the time passed since
				// the header was received.
				syncElapsedMs = System.nanoTime() / 1000000;
			}
		});
		
	}
	
	/**
	 * 解析时间服务器返回的Date头，转换成毫秒数
	 * @param net_date  格式：Xxx, dd MMM yyyy HH:mm:ss GMT
	 * @return 北京时间时间戳(毫秒)
	 */
	private long parseNetDate(String net_date) {
		try {
			int year, month = 1, day;

			// read time from net date
			if (net_date == null) {
				SentryLogcatAdapter.d("GetTime", "ERROR: null net date");
				return 0;
			}
			// Splitting on spaces gives the day at index 1, the month name at 2, the year at 3 and
			// HH:mm:ss at 4; an unknown month name leaves month at 1.
			String[] date_array = net_date.split(" ");
			if (date_array.length < 5) {
				SentryLogcatAdapter.d("GetTime", "ERROR: format error net_date=" + net_date);
				return 0;
			}
			day = Integer.parseInt(date_array[1]);
			String[] month_str = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			for (int i = 0; i < month_str.length; i++) {
				if (date_array[2].equals(month_str[i])) {
					month = i + 1;
					break;
				}
			}
			year = Integer.parseInt(date_array[3]);

			// The fields are parsed in the device's default time zone, and 8 hours are then added
			// to the result.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date_string = year + "-" + month + "-" + day + " " + date_array[4];

			Date date = null;
			try {
				date = df.parse(date_string);
			} catch (ParseException e) {
				SentryLogcatAdapter.e("GetTime", "Parse time error date_string=" + date_string, e);
				return 0;
			}

			// 转换为毫秒 增加8小时时区
			return date.getTime() + 8 * 3600 * 1000;
		} catch (NumberFormatException e) {
		}

		return 0;
	}	

	/**
	 * 获取当前时间
	 */
	public long getCurrentTime() {
		if (serverTime == 0)
			return System.currentTimeMillis(); 
		else 
			return serverTime + (System.nanoTime() / 1000000 - syncElapsedMs);
	}

	/**
	 * 获取当前日期
	 */
	public String getCurrentDate() {
		long timestamp = getCurrentTime();
		Date date = new Date(timestamp);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");   
		return simpleDate.format(date);
	}

	/**
	 * 获取当前日期
	 */
	public String getCurrentDateStr() {
		long timestamp = getCurrentTime();
		Date date = new Date(timestamp);
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");   
		return simpleDate.format(date);
	}
	
}
