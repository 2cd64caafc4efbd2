/*
 * Wraps a native RTSP proxy server that is reached through a numeric handle. The static block
 * loads two native libraries once and records the result in libLoaded. The context constructor
 * calls setupServer, which stores a non-zero handle on success. proxyRtspUrl, stopServer and
 * getProxyUrl each check libLoaded and the handle before calling into native code, and return
 * false or "" if a check fails. startProxy chains proxying and URL lookup, then reports a JSON
 * result to the callback.
 */
package cn.seldanix;

import android.content.Context;
import android.util.Log;

import com.seldanix.parseradapter.VideoUrlParser;

import org.json.JSONException;
import org.json.JSONObject;

public final class SeldanixRtspServer
{
    /**
     * True only if both libraries loaded; it is fixed for the life of the process.
     */
    public static final boolean libLoaded;
    private VideoUrlParser.ParseResultCallback callback;
    /**
     * Zero means no server. Every native call except setup needs a non-zero value.
     */
    private long serverHandle = 0L;

    static
    {
        boolean flag;
        try
        {
            Log.d("rtsp_server", "rtsp - libServiceProxyRTSP.so loading...");
            System.loadLibrary("ServiceProxyRTSP");
            Log.d("rtsp_server", "rtsp - libServiceProxyRTSP.so finish.");
            Log.d("rtsp_server", "rtsp - librtspJNI.so loading...");
            // This load runs only if the first one succeeded; either failure leaves libLoaded
            // false.
            System.loadLibrary("rtspJNI");
            Log.d("rtsp_server", "rtsp - librtspJNI.so finish.");
            flag = true;
        }
        catch (UnsatisfiedLinkError error)
        {
            error.printStackTrace();
            flag = false;
        }
        libLoaded = flag;
    }

    /**
     * A failed setup is only logged. The handle stays 0, so later proxy calls return false.
     */
    public SeldanixRtspServer(Context context, VideoUrlParser.ParseResultCallback resultCallback)
    {
        this.callback = resultCallback;
        if (setupServer(context))
            Log.d("rtsp_server", "set up success!");
    }

    /**
     * Leaves the callback unset and the handle at 0 until setupServer is called.
     */
    public SeldanixRtspServer()
    {
    }

    public boolean setupServer(Context context)
    {
        if (!libLoaded)
        {
            Log.d("rtsp_server", "Failed to open rtsp server lib.");
            return false;

        }
        {
            try
            {
                // A thrown exception is ignored and leaves serverHandle unchanged, so a zero
                // handle is reported as failure below.
                this.serverHandle = setup(context);
            }
            catch (Exception ignored)
            {
            }
            if (this.serverHandle == 0L)
            {
                Log.d("rtsp_server", "rtsp_setup:Failed to setup rtsp server");
                return false;
            }
        }
        return true;
    }

    public boolean proxyRtspUrl(String url)
    {

        if (!libLoaded)
        {
            Log.d("rtsp_server", "Failed to open rtsp server lib");
            return false;
        }

        if (this.serverHandle==0L)
        {
            Log.d("rtsp_server", "rtsp_proxy:Failed to get rtsp server");
            return false;
        }
        else {
            Log.d("rtsp_server", "proxy rtsp url:rtsp://...");

            boolean proxied = proxy(serverHandle, url);
            if (!proxied) {
                Log.d("rtsp_server", "Failed to proxy rtsp url:rtsp://...");
                return false;
            }
            return proxied;
        }

    }

    public void startProxy(String url)
    {
        Log.i("rtsp_server", "rtsp url:rtsp://..");
        boolean proxied = proxyRtspUrl(url);
        // These defaults mean failure: status false, res -1 and an empty preferredUrl. If proxying
        // succeeds and getProxyUrl returns a non-null string, the result becomes status true, res
        // 200 with that string.
        boolean status = false;
        String preferredUrl = "";
        int res = -1;
        if (proxied)
        {
            String proxyUrl = getProxyUrl();
            if (proxyUrl != null)
            {
                status = true;
                res = 200;
                preferredUrl = proxyUrl;
            }
        }
        JSONObject result = new JSONObject();
        try
        {
            result.put("preferredUrl", preferredUrl);
            // The input URL is sent back as htmlUrl so the receiver can match the result to its
            // pending request.
            result.put("htmlUrl", url);
            result.put("status", status);
            result.put("res", res);
        }
        catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        }
        Log.i("rtsp_server", "status:, info:");
        // Runs on the caller's thread before startProxy returns.
        this.callback.notifyParseResult(status, result.toString());
    }

    private native long setup(Context context);


    public boolean stopServer()
    {
        if (!libLoaded)
        {
            Log.d("rtsp_server", "Failed to open rtsp server lib");
            return false;
        }
        if (this.serverHandle==0L)
        {
            Log.d("rtsp_server", "rtsp_stop:Failed to get rtsp server");
            return false;
        }
        Log.d("rtsp_server", "rtsp_stop...");
        // The handle is kept after stopping, which lets the same object proxy another URL.
        stop(serverHandle);
        return true;
    }

    private native void stop(long handle);

    public String getProxyUrl()
    {
        if (!libLoaded)
        {
            Log.d("rtsp_server", "Failed to open rtsp server lib");
            return "";
        }
        if (this.serverHandle==0L)
        {
            Log.d("rtsp_server", "rtsp_getUrl, Failed to get rtsp server");
            return "";
        }
        return getUrl(serverHandle);
    }

    private native String getUrl(long handle);

    private native boolean proxy(long handle, String url);
}
