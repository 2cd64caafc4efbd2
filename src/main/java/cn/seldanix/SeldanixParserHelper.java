/*
 * Receives URL-parse results as JSON text and hands each one to a waiting caller. Callers wait in
 * callbackMaps, where each entry holds a URL, two callbacks and a direct-link flag.
 * notifyParseResult reads "preferredUrl" and "htmlUrl" from the text, finds the first entry whose
 * URL contains htmlUrl, calls one of its callbacks and removes it. Initializer installs the Lua
 * files, reinstalls them when it finds an empty one, starts urlParser and reports the outcome to
 * updateListener. RtspProxyStarter creates or restarts rtspServer with this helper as its result
 * callback, so proxy results come back through the same matching path.
 */
package cn.seldanix;

import android.content.Context;
import android.util.Log;

import com.seldanix.parseradapter.UpdateSeldanixLua;
import com.seldanix.parseradapter.VideoUrlParser;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.sentry.android.core.SentryLogcatAdapter;

public class SeldanixParserHelper implements VideoUrlParser.ParseResultCallback
{
	public interface OnUpdateCompliteListner
	{
		void onUpdateComplete(boolean success);//更新之后的回调接口。
	}
	
	public interface parsecallback
	{
		void onParsed(JSONObject result);//网页解析，播放回调。
	}
	
	/**
	 * May be null; Initializer calls it once per run, with true or false.
	 */
	OnUpdateCompliteListner      updateListener;
	UpdateSeldanixLua               updateLua;
	VideoUrlParser               urlParser;
	Context                      context;
	/**
	 * Created on the first RtspProxyStarter run and reused after that.
	 */
	SeldanixRtspServer              rtspServer;
	
	/**
	 * Synchronized, so results arriving on different threads are matched and removed from
	 * callbackMaps one at a time.
	 */
	@Override
	public synchronized void notifyParseResult(boolean status, String info)
	{
		handleParseResult(status, info);
	}
	/** 回调结果*/
	private void handleParseResult(final boolean success,
			final String info)
	{
		// If the text is not valid JSON or lacks "htmlUrl", url stays null and the method returns
		// without touching callbackMaps. For example, {"preferredUrl":"","htmlUrl":"h"} gives
		// paserurl "" and url "h".
		String paserurl = "";
		JSONObject parserData =null;
		String url = null;

		try {
			parserData = new JSONObject(info);
			paserurl = parserData.getString("preferredUrl");
			url = parserData.getString("htmlUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (url==null)
			return;
		if (success)
		{
			int i = 0;
			while (true)
			{
				if (i >= callbackMaps.size())
					return;
				if (!callbackMaps.get(i).url.contains(url))
				{
					i++;
					continue;
				}

				parsecallback callback =callbackMaps.get(i).successCallback;
				if (callback != null)
				{
					// Direct-link entries, and results with an empty preferredUrl, go to the
					// success callback; a non-empty preferredUrl goes to the secondary callback.
					if (callbackMaps.get(i).isDirect)
					{
						callback.onParsed(parserData);
					}
					else if (paserurl==null || paserurl.isEmpty())
					{
						callback.onParsed(parserData);
					}
					else
					{
						callbackMaps.get(i).secondaryCallback.onParsed(parserData);
					}
				}
				// The entry is removed even when it had no callback, so each entry is answered at
				// most once.
				callbackMaps.remove(i);
				Log.i("SeldanixParserHelper", "jdoe costTime::" + (System
						.currentTimeMillis() - startTime));
				return;
			}
		}
		else
		{
			int j = 0;
			while (true)
			{
				if (j >= callbackMaps.size())
					return;
				// On failure, entries with a null URL are skipped, and the first match gets only
				// its secondary callback.
				if ((callbackMaps.get(j).url != null) && (callbackMaps.get(j).url.contains(url)))
				{
					parsecallback callback =
							callbackMaps.get(j).secondaryCallback;
					if (callback != null)
						callback.onParsed(parserData);
					callbackMaps.remove(j);
					return;
				}
				j++;
			}
		}
	}
	
	/**
	 * Kept in insertion order, and only the first match is served. Two entries for the same URL
	 * therefore need two results.
	 */
	private ArrayList<parse_callback_map>       callbackMaps = new ArrayList<parse_callback_map>();
	private class parse_callback_map
	{
		public String url;
		public parsecallback successCallback;//成功回调接口
		public parsecallback secondaryCallback;
		public boolean isDirect;//是否为直链
	}
	
	private long startTime;
	/**
	 * Set to true only when Initializer's parser init succeeds; nothing shown resets it.
	 */
	boolean initialized;
	

	/**
	 * helper must be set before run. The whole sequence blocks the calling thread.
	 */
	static class Initializer
			implements Runnable
	{
		SeldanixParserHelper helper;

		@Override
		public void run()
		{
			// the result of these package checks is not used
			if (!helper.context.getPackageName().equals("com.cydara.tv") && !helper.context.getPackageName().equals("com.kantvlive.tv")
					&& !helper.context.getPackageName().equals("com.cydara.tv_test"))
			{
				helper.context.getPackageName().equals("com.cibnos.mvideo");
			}
			long startTime = System.currentTimeMillis();
			helper.updateLua.installLuaFiles();
			SentryLogcatAdapter.d("SeldanixParserHelper", "parser init：" + (System.currentTimeMillis() - startTime));
			File luaDir = new File(helper.updateLua.getLuaDir());
			File[] files = null;
			// listFiles can return null, and files stays null when the directory is missing; both
			// cases skip the empty-file check.
			if (luaDir.exists())
				files = luaDir.listFiles();

			if ((files != null) && (files.length > 0))
			{
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					Log.d("SeldanixParserHelper", "size:" + file.length());
					// an empty file means the lua files are broken, so they are installed again
					if (file.length() == 0L)
					{
						// Clearing before installing gives a fresh copy; the break limits this to
						// one reinstall per run.
						helper.updateLua.clearLuaFiles();
						helper.updateLua.installLuaFiles();
						break;
					}
				}
			}

			boolean initOk;
			try
			{
				// Only a thrown error leads to a reinstall and a second attempt; a plain false
				// return is reported as failure with no retry.
				initOk = helper.urlParser.init();
			}
			catch (Throwable throwable)
			{
				throwable.printStackTrace();
				helper.updateLua.clearLuaFiles();
				helper.updateLua.installLuaFiles();
				try
				{
					initOk = helper.urlParser.init();
				}
				catch (Throwable retryThrowable)
				{
					retryThrowable.printStackTrace();
					initOk = false;
				}
			}

			if (initOk)
			{
				helper.initialized = true;
				if (helper.updateListener != null)
					helper.updateListener.onUpdateComplete(true);
			}
			else if (helper.updateListener != null)
			{
				helper.updateListener.onUpdateComplete(false);
			}
		}
	}

	/**
	 * url and helper must be set before run. An existing server is stopped, then reused, keeping
	 * its native handle.
	 */
	static class RtspProxyStarter implements Runnable {
		String url;
		SeldanixParserHelper helper;
		public void run() {
			if (helper.rtspServer == null) {
				helper.rtspServer = new SeldanixRtspServer(helper.context, helper);
			} else {
				helper.rtspServer.stopServer();
			}
			// startProxy reports back synchronously through helper.notifyParseResult.
			helper.rtspServer.startProxy(url);
		}
	}
}
