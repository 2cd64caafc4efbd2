/*
 * Loads native media libraries and turns video URLs into playable URLs through native calls. The
 * constructor loads four libraries, one from the app data directory, and sets IS_AVAILABLE;
 * te_setup then runs native init and sets INIT_SUCCESS. getTEUrl, teStop and teRelease queue tasks
 * on one executor, so their native calls run in order. A successful getTEUrl records an
 * htmlUrl/videoUrl pair, and notifyTEError uses that pair to turn an error for the current video
 * URL into onError with its page URL. Both flags are static and shared by all instances.
 */
package cn.seldanix;

import android.content.Context;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around native transcoding libraries. All native work runs on a single worker thread.
 */
public final class SeldanixTE
{
    private static final boolean DEBUG_ENABLE = true;
    private static final String TAG = "seldanix_te";
    /**
     * Shared by all instances. While it is false, getTEUrl returns the input URL unchanged instead
     * of calling native code.
     */
    public static boolean INIT_SUCCESS;
    /**
     * Holds the load result of the most recently constructed instance.
     */
    public static boolean IS_AVAILABLE;
    private Context cx = null;
    private SeldanixTE.TEResultCallback callback;
    private ExecutorService threads;
    /**
     * teVideoUrl and teHtmlUrl hold the last successful result. stop, release and each new native
     * request reset them to "".
     */
    private String teVideoUrl;
    private String teHtmlUrl;

    public SeldanixTE(Context context, SeldanixTE.TEResultCallback resultCallback)
    {
        this.callback = resultCallback;
        this.cx = context;
        this.teHtmlUrl = "";
        this.teVideoUrl = "";
        this.threads = Executors.newSingleThreadExecutor();
        try
        {
            System.loadLibrary("avutil");
            System.loadLibrary("avcodec");
            // Loaded by absolute path under dataDir/luafiles, not from bundled libraries. A
            // failure at any step skips the later loads.
            System.load(context.getApplicationInfo().dataDir + "/luafiles/libavformat.so");
            System.loadLibrary("ff_te");
            IS_AVAILABLE = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            SentryLogcatAdapter.d("seldanix_te", "load so failed!");
            e.printStackTrace();
            IS_AVAILABLE = false;
        }
        // Runs on the constructor's thread, not on the executor.
        if (te_setup())
            Log.d("seldanix_te", "init success!");
    }

    private native String getUrl(String url, String header, int mediaType, String referer);


    /**
     * Returns at once; the JSON result arrives through callback.onResult on the worker thread.
     * referer is used only on the non-m3u8 path.
     */
    public void getTEUrl(String htmlUrl , final String videoUrl, final String beforeReferer, final int mediatype, final String referer, final boolean istm3u8)
    {
        this.threads.execute(new Runnable()
        {
            public void run()
            {
                String currReferer = null;
                int res;
                String preferredUrl = null;
                boolean status = true;
                Log.i("seldanix_te", "url:" + videoUrl);
                if (SeldanixTE.INIT_SUCCESS)
                {
                    long startthreadtime = System.currentTimeMillis();
                    // Stops the previous job and clears the pair first, so an error for the old
                    // URL reported during this request is ignored.
                    SeldanixTE.this.stop();
                    long stopFinished = System.currentTimeMillis();
                    SeldanixTE.this.teHtmlUrl = "";
                    SeldanixTE.this.teVideoUrl = "";
                    try {
                        if (istm3u8) {
                            preferredUrl = SeldanixTE.this.m3u8Download(videoUrl, beforeReferer, mediatype);
                        } else {
                            preferredUrl = SeldanixTE.this.getUrl(videoUrl, beforeReferer, mediatype, referer);
                        }
                    } catch (UnsatisfiedLinkError err) {
                        Log.d("seldanix_te", "Trans failed");
                        preferredUrl = null;
                    }

                    long finish = System.currentTimeMillis();
                    Log.d("seldanix_te", "stop time:" + (stopFinished - startthreadtime));
                    Log.d("seldanix_te", "trans time:" + (finish - stopFinished));
                    // A null result gives status false, res -1 and preferredUrl "".
                    if (preferredUrl != null) {
                        res = 200;
                    } else {
                        status = false;
                        res = -1;
                        preferredUrl = "";
                    }

                }
                else
                {
                    // Passing through: res 200, the original videoUrl, and beforeReferer returned
                    // as "heads".
                    res = 200;
                    preferredUrl = videoUrl;
                    currReferer = beforeReferer;
                }
                // Failures leave the pair cleared, so later errors are not forwarded.
                if (status)
                {
                    SeldanixTE.this.teHtmlUrl = htmlUrl;
                    SeldanixTE.this.teVideoUrl = preferredUrl;
                }
                JSONObject result = new JSONObject();
                try
                {
                    result.put("preferredUrl", preferredUrl);
                    result.put("htmlUrl", htmlUrl);
                    result.put("status", status);
                    result.put("res", res);
                    if (currReferer != null)
                        result.put("heads", currReferer);
                }
                catch (JSONException jsonException)
                {
                    jsonException.printStackTrace();
                }
                SeldanixTE.this.callback.onResult(result.toString());
            }
        });
    }

    private native int init(String rootDir, Context context, SeldanixTE te);

    private native String m3u8Download(String url, String header, int mediaType);

    /**
     * Forwards only errors for the recorded video URL. For example, with teVideoUrl "u1" an error
     * for "u2" is dropped, while an error for "u1" calls onError with teHtmlUrl.
     */
    public void notifyTEError(String url)
    {
        Log.d("seldanix_te", "te notify error:" + url);
        if ((url != null) && (url.equals(this.teVideoUrl)))
            this.callback.onError(this.teHtmlUrl);
    }

    private native int release();

    private native int stop();

    /**
     * Queued behind pending tasks. Clearing INIT_SUCCESS makes later getTEUrl calls pass URLs
     * through until te_setup succeeds again.
     */
    public void teRelease()
    {
        this.threads.execute(new Runnable()
        {
            public void run()
            {
                if (!SeldanixTE.INIT_SUCCESS)
                {
                    Log.d("seldanix_te", "Failed to release te");
                    return;
                }
                Log.d("seldanix_te", "te release...");
                SeldanixTE.this.release();
                SeldanixTE.this.teHtmlUrl = "";
                SeldanixTE.this.teVideoUrl = "";
                SeldanixTE.INIT_SUCCESS = false;
            }
        });
    }

    /**
     * Unlike teRelease, this keeps INIT_SUCCESS, so the next getTEUrl still uses native code.
     */
    public void teStop()
    {
        this.threads.execute(new Runnable()
        {
            public void run()
            {
                if (!SeldanixTE.INIT_SUCCESS)
                {
                    Log.d("seldanix_te", "Failed to stop te");
                    return;
                }
                Log.d("seldanix_te", "stop...");
                SeldanixTE.this.stop();
                SeldanixTE.this.teHtmlUrl = "";
                SeldanixTE.this.teVideoUrl = "";
            }
        });
    }

    public boolean te_setup()
    {
        if (!IS_AVAILABLE)
        {
            Log.d("seldanix_te", "Failed to open te lib.");
            return false;
        }
        String rootDir = this.cx.getApplicationInfo().dataDir;
        Log.d("seldanix_te", "rootdir = " + rootDir);
        // A negative init result is failure; zero or positive counts as success.
        if (init(rootDir, this.cx, this) < 0)
        {
            Log.d("seldanix_te", "Failed to init te");
            return false;
        }
        INIT_SUCCESS = true;
        return true;
    }

    /**
     * onResult receives the JSON text; onError receives the page URL recorded for the failing
     * video URL.
     */
    public static abstract interface TEResultCallback
    {
        public abstract void onError(String htmlUrl);

        public abstract void onResult(String result);
    }
}
