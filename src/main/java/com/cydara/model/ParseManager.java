/*
 * Turns a channel's playUrl into a playable URL and optional headers. parseAt debounces requests
 * through uiHandler, and handleParsed passes the URL to SeldanixParserHelper or builds a ready
 * result itself. parseListener then reports directly or, by the packaged value, hands the result
 * to a SeldanixTE engine on its own HandlerThread, which answers through onTEResult or onTEFailed.
 * Results are matched to the newest request by comparing htmlUrl with lastPlayUrl. load must
 * succeed first, because it creates the helper and starts the TE thread.
 */
package com.cydara.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.SeldanixParserHelper;
import cn.seldanix.SeldanixTE;
import cn.seldanix.live_utils.HandlerUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.util.WarnLog;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * getInstance keeps one instance, and the Context passed on the first call is the one used. The
 * class also acts as the SeldanixTE result callback.
 */
public class ParseManager extends Manager implements SeldanixTE.TEResultCallback {

    private ParseCallback parseCallback;
    private Context context;

    private HandlerThread teThread;
    private Handler teHandler;

    /**
     * Bound to the main looper. Message 1 carries a debounced source that handleParsed processes
     * on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleParsed((JSONObject) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    // 1: create the TE engine, 2/5: resolve the url through TE (5 for packaged mode 2),
    // 3: stop, 4: release and quit the thread
    class TEHandler extends Handler {

        public TEHandler(Looper looper) {
            super(looper);
        }

        /**
         * teEngine is touched only in this method, so it is created, used and released only on the
         * TE thread. Messages run in queue order.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.e("ParseManager", "msg:" + msg.what);
            if (msg.what == 1) {
                if (teEngine == null) {
                    teEngine = new SeldanixTE(context, ParseManager.this);
                }
            } else if (msg.what == 2 || msg.what == 5) {
                if (teEngine != null) {
                    Log.e("ParseManager", "MSG_TEGetUrl:" + msg.obj);
                    org.json.JSONObject object = (org.json.JSONObject) msg.obj;
                    // If a key is missing, the JSONException stops the remaining reads. Values not
                    // yet read keep these defaults, and getTEUrl is still called with them.
                    String url = "about:null";
                    String html = "";
                    String heads = null;
                    try {
                        url = object.getString("preferredUrl");
                        if (url != null) {
                            url = url.trim();
                        }
                        html = object.getString("htmlUrl");
                        if (object.has("heads")) {
                            heads = object.getString("heads").toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The last argument is true only for message 5, which parseListener sends when
                    // packaged is 2. timeoutSeconds and frame come from the most recent
                    // handleParsed call.
                    if (msg.what == 5) {
                        teEngine.getTEUrl(html, url, heads, timeoutSeconds, frame,true);
                    } else {
                        teEngine.getTEUrl(html, url, heads, timeoutSeconds, frame, false);
                    }
                }
            } else if (msg.what == 3) {
                if (teEngine != null) {
                    teEngine.teStop();
                }
            } else if (msg.what == 4) {
                if (teEngine != null) {
                    teEngine.teRelease();
                    teEngine = null;
                }
                // Quitting ends this thread. A new thread is started only by a later load that
                // succeeds after release has cleared loaded.
                teThread.quit();
            }
        }
    }


    private SeldanixTE teEngine;

    private SeldanixParserHelper parserHelper;
    private int timeoutSeconds;
    private boolean parsing;
    /**
     * Set when the same playUrl is requested again while a parse is running. notifyCallback then
     * drops one null (failed) result and clears the flag.
     */
    private boolean playPending;
    /**
     * URL of the newest request, including any ts parameter. Parse and TE results are compared
     * against it to discard stale ones.
     */
    private String lastPlayUrl;


    private static ParseManager instance;
    private String frame;
    /**
     * Copied from the source's packaged field. A value of 1 or 2 routes results through TE; any
     * other value reports them directly.
     */
    private int packageMode;
    private ManagerLoadCallback loadCallback;
    /**
     * Updated on every parseAt call and used for the 300 ms debounce. It starts at zero, so the
     * first call always runs at once.
     */
    private long lastParseTime;

    private ParseManager(Context context) {
        this.context = context;
    }

    public synchronized static ParseManager getInstance(Context context) {
        if (instance == null) {
            instance = new ParseManager(context);
        }
        return instance;
    }

    public void parse(JSONObject source) {
        parseAt(source, -1);
    }

    /**
     * A startTime of zero or less leaves the URL unchanged, and parse passes -1. lastPlayUrl and
     * parsing are updated before the debounce, so stale results are rejected even while the new
     * request is still queued.
     */
    public void parseAt(JSONObject source, long startTime) {
        if (source == null) {
            Log.w("ParseManager", "parse: source is null...");
            return;
        }
        source = appendTimestamp(source, startTime);
        String thisPlayUrl = source.getString("playUrl");
        if (thisPlayUrl.equals(lastPlayUrl) && isParsing()) {
            playPending = true;
        }
        lastPlayUrl = thisPlayUrl;
        parsing = true;

        // requests arriving within 300 ms of each other are delayed so only the last one runs
        long current = System.currentTimeMillis();
        // Calls at 0, 200 and 450 ms: the first runs at once, the second is queued for 500 ms, and
        // the third, 250 ms after the second, replaces it and runs at 750 ms. A call more than 300
        // ms after the previous one runs at once and cancels anything still queued.
        if (current - lastParseTime > 300) {
            uiHandler.removeMessages(1);
            lastParseTime = current;
            handleParsed(source);
        } else {
            lastParseTime = current;
            uiHandler.removeMessages(1);
            Message msg = uiHandler.obtainMessage();
            msg.what = 1;
            msg.obj = source;
            uiHandler.sendMessageDelayed(msg, 300);
        }
    }

    /**
     * Stores frame, packaged and timeout (5 seconds when absent) in fields that later TE requests
     * read. It then stops the helper's current parse before starting a new one, so results from
     * the old parse are ended.
     */
    private void handleParsed(JSONObject source) {
        frame = source.getString("frame");
        packageMode = source.getIntValue("packaged");
        String playUrl = source.getString("playUrl");
        String type = source.getString("type");
        Log.d("ParseManager", "packaged=" + packageMode);
        Log.d("ParseManager", "frame=" + frame);
        if (source.containsKey("timeout")) {
            timeoutSeconds = source.getIntValue("timeout");
            Log.d("ParseManager", "has time out:" + timeoutSeconds);
        } else {
            timeoutSeconds = 5;
        }

        parserHelper.stop();
        // For an unknown type nothing is fetched. A result with res 200 and both URLs set to
        // playUrl goes straight to parseListener, so it follows the same packaged routing as a
        // real helper result.
        if (type.contains("unknown")) {
            org.json.JSONObject fakeParse = new org.json.JSONObject();
            try {
                fakeParse.put("preferredUrl", playUrl);
                fakeParse.put("htmlUrl", playUrl);
                fakeParse.put("status", true);
                fakeParse.put("res", 200);
                parseListener.onParseResult(fakeParse);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        } else {
            parserHelper.parse(playUrl, parseListener, parseListener);
        }
    }

    /**
     * Drops one trailing slash, then appends ts in whole seconds. It uses ? when the URL has no
     * query and & when it has one. For example, .../live/ with startTime 90500 becomes
     * .../live?ts=90.
     */
    private JSONObject appendTimestamp(JSONObject source, long startTime) {
        if (startTime > 0) {
            JSONObject result;
            String url = source.getString("playUrl");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            StringBuilder newUrl = new StringBuilder(url);
            Set<String> params = Uri.parse(url).getQueryParameterNames();
            if (params.size() == 0) {
                newUrl.append("?ts=");
            } else {
                newUrl.append("&ts=");
            }
            newUrl.append(startTime / 1000);
            result = (JSONObject) source.clone();
            result.remove("playUrl");
            result.put("playUrl", newUrl.toString());
            return result;
        }
        return source;
    }


    /**
     * Once loaded, it reports success at once with no rebuild. Otherwise the new helper's update
     * callback clears loading, sets loaded and starts the TE thread on success, and reports to the
     * stored callback once, then clears it.
     */
    public void load(ManagerLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        if (!isLoaded()) {
            loading = true;
            parserHelper = new SeldanixParserHelper(context, new SeldanixParserHelper.OnUpdateCompliteListner() {
                @Override
                public void onUpdateComplete(boolean success) {
                    loading = false;
                    if (success) {
                        loaded = true;
                        startTEThread();
                    }
                    if (ParseManager.this.loadCallback != null) {
                        ParseManager.this.loadCallback.onLoaded(success);
                        ParseManager.this.loadCallback = null;
                    }
                }
            });
        } else if (loadCallback != null) {
            this.loadCallback = null;
            loadCallback.onLoaded(true);
        }
    }

    private void startTEThread() {
        teThread = new HandlerThread("TEThread");
        teThread.start();
        teHandler = new TEHandler(teThread.getLooper());
        // Message 1 is queued first, so the engine exists before any resolve message that the same
        // queue handles later.
        teHandler.sendEmptyMessage(1);
    }

    public void setParseCallback(ParseCallback callback) {
        this.parseCallback = callback;
    }

    /**
     * Clears parsing before reporting. A null URL is held back only while playPending is set, that
     * is, when a request was repeated during an earlier parse. Any non-null URL is passed on
     * whenever a callback is set.
     */
    private void notifyCallback(String playUrl, Map<String, String> heads) {
        parsing = false;
        if (!(playPending && playUrl == null)) {
            if (parseCallback != null) {
                parseCallback.onParsed2(playUrl, heads);
            }
        }
        playPending = false;
    }

    public boolean isParsing() {
        return parsing;
    }

    /**
     * Handles helper results and the built result for unknown types; results for a different
     * htmlUrl are ignored. At 200, missing both preferredUrl and poster counts as failure,
     * packaged 1 or 2 sends the result to TE, and other values stop TE and report preferredUrl. A
     * poster is added under seldanix_poster even when preferredUrl is empty. A non-200 result
     * reports failure, and a JSON read error reports failure without checking the URL.
     */
    private SeldanixParserHelper.parsecallback parseListener = new SeldanixParserHelper.parsecallback() {
        @Override
        public void onParseResult(org.json.JSONObject response) {
            int status;
            String url;
            try {
                status = response.getInt("res");
                url = response.getString("htmlUrl");
                if (status == 200) {
                    String playUrl = response.getString("preferredUrl");
                    if (lastPlayUrl.equals(url)) {
                        String poster = response.optString("poster");
                        boolean noUrl = TextUtils.isEmpty(playUrl);
                        if (noUrl && TextUtils.isEmpty(poster)) {
                            WarnLog.onSourceParseOk(false);
                            METVLog.onSourceParseOk(false);
                            notifyCallback(null, null);
                        } else {
                            WarnLog.onSourceParseOk(true);
                            METVLog.onSourceParseOk(true);
                            if (packageMode == 1) {
                                HandlerUtil.sendMessage(teHandler, 2, response);
                            } else if (packageMode == 2) {
                                HandlerUtil.sendMessage(teHandler, 5, response);
                            } else {
                                stopTE();
                                Map<String, String> heads = null;
                                if (response.has("heads")) {
                                    heads = parseHeads(response.getString("heads"));
                                }
                                if (!TextUtils.isEmpty(poster)) {
                                    if (heads == null) {
                                        heads = new HashMap<>();
                                    }
                                    heads.put("seldanix_poster", poster);
                                }
                                notifyCallback(playUrl, heads);
                            }
                        }
                    }
                } else {
                    if (lastPlayUrl.equals(url)) {
                        WarnLog.onSourceParseOk(false);
                        METVLog.onSourceParseOk(false);
                        notifyCallback(null, null);
                    }
                }
            } catch (org.json.JSONException e) {
                notifyCallback(null, null);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onTEResult(String res) {
        JSONObject response;
        try {
            response = JSON.parseObject(res);
            String url = response.getString("preferredUrl");
            String htmlUrl = response.getString("htmlUrl");
            if (lastPlayUrl.equals(htmlUrl)) {
                if (TextUtils.isEmpty(url)) {
                    WarnLog.onTEResult(false);
                    METVLog.onTEResult(false);
                    notifyCallback(null, null);
                } else {
                    Map<String, String> heads = null;
                    if (response.containsKey("heads")) {
                        heads = parseHeads(response.getString("heads"));
                    }
                    WarnLog.onTEResult(true);
                    METVLog.onTEResult(true);
                    notifyCallback(url, heads);
                }
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            notifyCallback(null, null);
        }
    }

    @Override
    public void onTEFailed(String htmlUrl) {
        if (lastPlayUrl.equals(htmlUrl) && parseCallback != null) {
            parseCallback.onTEError();
        }
    }


    /**
     * Only queues message 3, so the engine stops after any resolve request already waiting in the
     * TE queue. It does nothing before load has started the thread or after release.
     */
    private void stopTE() {
        if (teHandler != null) {
            teHandler.sendEmptyMessage(3);
        }
    }

    public void stop() {
        stopTE();
        if (parserHelper != null) {
            parserHelper.stop();
        }
    }

    /**
     * Queues message 4 and drops teHandler, so later stopTE calls do nothing. Clearing loaded
     * makes the next load build a new helper and a new TE thread.
     */
    public void release() {
        if (parserHelper != null) {
            parserHelper.release();
        }
        if (teHandler != null) {
            teHandler.sendEmptyMessage(4);
            teHandler = null;
        }
        loaded = false;
    }

    /**
     * Delegates to the helper and returns null until load has created it; getParsedHeads below
     * does the same.
     */
    public String getParsedUrl() {
        if (parserHelper != null) {
            return parserHelper.getParsedUrl();
        }
        return null;
    }

    public String getParsedHeads() {
        if (parserHelper == null) {
            return null;
        }
        return parserHelper.getParsedHeads();
    }

    public interface ParseCallback {
        void onParsed2(String playUrl, Map<String, String> heads);

        void onTEError();
    }

    /**
     * Reads newline-separated header lines into a map. For example, "User-Agent: x:y" gives the
     * key User-Agent and the value " x:y", keeping the leading space. Empty text or a read error
     * returns null, and a repeated name keeps the last value.
     */
    private Map<String, String> parseHeads(String headInfo) {
        Map<String, String> headMap = null;
        BufferedReader bufferedReader = new BufferedReader(new StringReader(headInfo));
        String str;
        try {
            while ((str = bufferedReader.readLine()) != null) {
                Log.e("ParseManager", "line:" + str);
                if (headMap == null) {
                    headMap = new HashMap<>();
                }
                String[] strings = str.split(":", 2);
                // Each line is split at its first colon only, so a value may itself contain
                // colons. A line with no colon is skipped.
                if (strings.length < 2) {
                    continue;
                }
                headMap.put(strings[0], strings[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            headMap = null;
        }
        return headMap;
    }
}
