/*
 * Follows a URL to recover an item id and reports it through RedirectRequestListener. It can also
 * load the same URL in a WebView that blocks network images and runs JavaScript. The constructor
 * decides once whether the WebView path is used, and a creation failure clears a static flag so
 * later instances in the process skip WebView creation. requestPrams queues an asynchronous OkHttp
 * call: its network interceptor checks each redirect's Location header, and its callback checks
 * the final request URL. Both share the id field, which is reset before the call is queued, and
 * the listener may be called more than once per request, from OkHttp worker threads.
 */
package com.yunos.tvbuyview.request;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yunos.tvbuyview.util.TvBuyLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestRedirect {
    /**
     * Holds the first id found in a redirect Location. It stays null until then and is reset to
     * null at the start of each requestPrams call.
     */
    private String id = null;
    private String TAG = "RequestRedirect";
    private RedirectRequestListener mListener;
    /**
     * Whether requestPrams also loads the URL in the WebView. It starts as the caller's choice and
     * is forced to false when the WebView cannot be created or an earlier instance found it
     * unsupported.
     */
    private boolean shouldLoadWeb = true;
    private WebSettings settings;
    private WebView zpWebView;

    private static final boolean IS_SYSTEM_SUPPORT_WEBVIEW = true; //系统是否支持WebView，用于保护WebView
    /**
     * Static, so one failed WebView creation turns off the WebView path for every later instance
     * in the process.
     */
    private static boolean systemSupportWebView = IS_SYSTEM_SUPPORT_WEBVIEW;
    private String userAgent;

    public interface RedirectRequestListener {
        public void onItemIdRetrieveResult(boolean result, String id);
    }

    public RequestRedirect(Context context, String userAgent, boolean shouldLoadWeb, RedirectRequestListener listener) {
        this.mListener = listener;
        this.userAgent = userAgent;
        this.shouldLoadWeb = shouldLoadWeb;

        if (shouldLoadWeb && systemSupportWebView) {
            try {
                zpWebView = new WebView(context);
                systemSupportWebView = (zpWebView != null);
                this.shouldLoadWeb = (zpWebView != null);
            } catch (Throwable t) {
                // Any Throwable, including errors raised while loading the WebView provider, turns
                // the WebView path off for this instance and for later ones.
                t.printStackTrace();

                this.shouldLoadWeb = false;
                systemSupportWebView = false;

                utSendFailInfo();
            }
        }
        // Covers the case where an earlier instance already cleared the static flag: the try block
        // was skipped, so zpWebView is still null here.
        if (!systemSupportWebView) {
            this.shouldLoadWeb = false;
        }

        if (this.shouldLoadWeb) {
            settings = zpWebView.getSettings();
            settings.setUserAgentString(this.userAgent);

            settings.setBlockNetworkImage(true);
            settings.setJavaScriptEnabled(true);
        }
    }

    /**
     * Only logs the device model, user agent, SDK level and release version, one value per line.
     * HashMap iteration order decides the order of the log lines.
     */
    private void utSendFailInfo() {
        final Map<String, String> args = new HashMap<String, String>();
        args.put("model", android.os.Build.MODEL);
        args.put("ua", userAgent);
        args.put("sdk_int",  "" + android.os.Build.VERSION.SDK_INT);
        args.put("version", android.os.Build.VERSION.RELEASE);

        Collection<String> collect = args.values();
        for (String s : collect) {
            TvBuyLog.d(TAG, "sysinfo:" + s);
        }
    }

    /**
     * Returns at once and delivers results through mListener. Each call builds a new OkHttpClient.
     */
    public void requestPrams(String url) {
        TvBuyLog.d(TAG, "requestParams:" + url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A network interceptor sees each redirect hop separately, so every 3xx Location can be
        // read before OkHttp follows it.
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                TvBuyLog.d(TAG, "intercept:" + chain.request().url());
                Response originalResponse = chain.proceed(chain.request());
                if (originalResponse.isRedirect()) {
                    Uri uri = Uri.parse(originalResponse.header("Location"));
                    TvBuyLog.d(TAG, "response redirect location:" + uri);
                    if (uri.getQueryParameter("id") != null) {
                        if(id == null) {
                            id = uri.getQueryParameter("id");
                            if (mListener != null) {
                                mListener.onItemIdRetrieveResult(true, id);
                            }
                        }

                    }
                } else {
                    // Any non-redirect response while id is still null reports false with a null
                    // id. The final response of a chain lands here too, so a failure callback can
                    // come before onResponse reports an id taken from the final URL.
                    if (id == null) {
                        if (mListener != null) {
                            mListener.onItemIdRetrieveResult(false, id);
                        }
                    }
                }
                return originalResponse;
            }
        });
        OkHttpClient httpClient = builder.build();
        Request.Builder reqBuilder = new Request.Builder().url(url);
        reqBuilder.addHeader("User-Agent", userAgent);
        Request request = reqBuilder.build();
        Call call = httpClient.newCall(request);
        // Cleared before enqueue so the interceptor and callback, which run on OkHttp threads,
        // start with no id for this request.
        id = null;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TvBuyLog.d(TAG, "onFailure" + e.getMessage());
                if (mListener != null) {
                    mListener.onItemIdRetrieveResult(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The request that remains after all redirects were followed; its own id parameter
                // serves as a fallback source.
                String url = response.request().url().toString();
                String fid = response.request().url().queryParameter("id");
                // Closed right away because only the URL is needed, which releases the connection
                // without reading the body.
                response.close();

                TvBuyLog.d(TAG, "onResponse ,url:" + url + ", fid:" + fid + ",id:" + id);

                // Reports only when the final URL's id differs from the one the interceptor sent,
                // so an id seen both in a redirect and at the end is reported once. An empty id
                // parameter yields a false result carrying the empty string.
                if (fid != null && !fid.equals(id)) {
                    if (mListener != null) {
                        mListener.onItemIdRetrieveResult(!TextUtils.isEmpty(fid), fid);
                    }
                }
            }

        });

        // The WebView load runs alongside the HTTP call and reports nothing to the listener. Its
        // clients are replaced on each call.
        if (shouldLoadWeb) {
            zpWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    TvBuyLog.i(TAG, "RequestRedirect page errorCode: " + errorCode);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {

                    if (!TextUtils.isEmpty(url) && Uri.parse(url)!=null && Uri.parse(url).getPath()!=null &&
                            Uri.parse(url).getPath().endsWith(".mp4")) {
                        TvBuyLog.i(TAG, "shouldInterceptRequest, url has .mp4 ");
                        // Returns end of data on the first read, giving an empty body with null
                        // MIME type and encoding.
                        InputStream stream = new InputStream() {
                            @Override
                            public int read() {
                                return -1;
                            }
                        };
                        return new WebResourceResponse(null, null, stream);
                    }

                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public  WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
                    TvBuyLog.i(TAG, "shouldInterceptRequest 1， url = " + request.getUrl());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().getPath() != null && request.getUrl().getPath().endsWith(".mp4")) {

                        return new WebResourceResponse(null, null, 404, "blocked", null, null);
                    }

                        return super.shouldInterceptRequest(view, request);
                }



            });


            // The empty body ignores requests to show full-screen custom views and never invokes
            // the callback.
            zpWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback){

                }
            });

            // Loads the URL as given, not any redirect target found by the HTTP call.
            zpWebView.loadUrl(url);
        }

    }

}
