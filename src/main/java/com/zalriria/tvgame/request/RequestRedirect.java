package com.zalriria.tvgame.request;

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

import com.zalriria.tvgame.utils.TvGameLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves an item id by following a URL's redirects with OkHttp. When allowed, it also loads the
 * URL in a WebView with images blocked, full-screen video suppressed and .mp4 requests
 * intercepted.
 */
public class RequestRedirect {
    private WebView zpWebView;
    private WebSettings params;
    private String userAgent;
    private String id=null;
    private String TAG="RequestRedirect";
    private boolean shouldLoadWeb=true;
    private RedirectRequestListener mListener;

    /**
     * Shared by all instances. Once WebView construction fails, every later instance skips the
     * WebView.
     */
    private static boolean systemSupportWebView=true;

    public interface RedirectRequestListener {
        public void onItemIdRetrieveResult(boolean success, String id);
    }


    public RequestRedirect(Context context, String userAgent,boolean shouldLoadWeb,RedirectRequestListener mListener) {
        this.mListener=mListener;
        this.userAgent = userAgent;
        this.shouldLoadWeb=shouldLoadWeb;
        //WebView初始化可能失败
        if(this.shouldLoadWeb&&systemSupportWebView) {
            try {
                zpWebView = new WebView(context);
                if(zpWebView!=null){
                    systemSupportWebView=true;
                }else{
                    systemSupportWebView=false;
                }
                this.shouldLoadWeb=(zpWebView!=null);
            }catch (Throwable e){
                e.printStackTrace();
                // After a failure, this instance relies on the HTTP request alone.
                this.shouldLoadWeb=false;
                systemSupportWebView=false;
                utSendFailInfo();
            }
        }
        // This also covers instances created after an earlier failure.
        if(!systemSupportWebView){
            this.shouldLoadWeb=false;
        }
        if (this.shouldLoadWeb) {
            params = zpWebView.getSettings();
            params.setUserAgentString(this.userAgent);
            params.setBlockNetworkImage(true);
            params.setJavaScriptEnabled(true);
        }
    }

    private void utSendFailInfo(){
        Map<String,String> sysinfo=new HashMap<>();

        sysinfo.put("model", android.os.Build.MODEL);
        sysinfo.put("ua", userAgent);
        sysinfo.put("sdk_int", Build.VERSION.SDK_INT + "");
        sysinfo.put("version", Build.VERSION.RELEASE);

        for(String info:sysinfo.values()){
            TvGameLog.d(TAG,"sysinfo:"+info);
        }
    }


    /**
     * The listener can be called more than once per call. The calls come from OkHttp threads, not
     * the caller's thread.
     */
    public void requestPrams(String url) {
        TvGameLog.d(TAG, "requestParams:" + url);

        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        builder.addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                TvGameLog.d(TAG,"intercept:"+chain.request().url());
                Response response=chain.proceed(chain.request());
                // A network interceptor sees every redirect hop. Only the first "id" found in a
                // Location header is reported.
                if(response.isRedirect()){
                    Uri uri=Uri.parse(response.header("Location"));
                    TvGameLog.d(TAG,"response redirect location:"+uri);
                    if(uri.getQueryParameter("id")!=null&&id==null) {//重定向且id为空
                        id=uri.getQueryParameter("id");
                        if(mListener!=null){
                            mListener.onItemIdRetrieveResult(true,id);
                        }
                    }
                }else{
                    // A non-redirect hop before any id was found reports failure. onResponse may
                    // still report an id taken from the final URL afterwards.
                    if(id==null){
                        if(mListener!=null){
                            mListener.onItemIdRetrieveResult(false,id);
                        }
                    }
                }
                return response;
            }
        });
        OkHttpClient client = builder.build();

        Request request=new Request.Builder().url(url).addHeader("User-Agent", userAgent).build();
        Call call=client.newCall(request);
        // Reset before enqueueing so the interceptor treats this call as fresh. The field is
        // shared with any earlier call still in flight.
        id=null;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TvGameLog.d(TAG,"onFailure"+e.getMessage());
                if(mListener!=null){
                    // A network failure reports failure with a null id.
                    mListener.onItemIdRetrieveResult(false,null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String fid=null;
                fid=response.request().url().queryParameter("id");
                response.close();
                TvGameLog.d(TAG,"onResponse ,url:"+response.request().url()+", fid:"+fid+",id:"+id);
                // The final URL's id is reported only if it differs from the one already sent from
                // a redirect, so the same id is not delivered twice.
                if(fid!=null&&!fid.equals(id)){
                    if(mListener!=null){
                        mListener.onItemIdRetrieveResult(!TextUtils.isEmpty(fid), fid);
                    }
                }
            }
        });

        if(shouldLoadWeb) {
            zpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {//返回false，由当前WebView加载
                    // Returning false keeps every navigation, including redirects, inside this
                    // WebView.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    TvGameLog.i(TAG,"RequestRedirect page errorCode: " + errorCode);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    WebResourceResponse result;
                    if (!TextUtils.isEmpty(url) && Uri.parse(url) != null && Uri.parse(url).getPath() != null && Uri.parse(url).getPath().endsWith(".mp4")) {
                        TvGameLog.i(TAG,"shouldInterceptRequest, url has .mp4 ");
                        result = new WebResourceResponse(null, null, new InputStream() {
                            @Override
                            public int read() {
                                return -1;
                            }
                        });
                    } else {
                        result = super.shouldInterceptRequest(view, url);
                    }
                    return result;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    WebResourceResponse result;
                    TvGameLog.i(TAG,"shouldInterceptRequest 1， url = " + request.getUrl());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().getPath() != null
                            && request.getUrl().getPath().endsWith(".mp4")) {
                        // On API 21 and above, .mp4 requests get an empty 404 response with reason
                        // "blocked" instead of the video.
                        result = new WebResourceResponse(null, null, 404, "blocked", null, null);
                    } else {
                        result = super.shouldInterceptRequest(view, request);
                    }
                    return result;
                }
            });

            zpWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    //防止全屏播放
                }
            });
            // The page load runs alongside the OkHttp call. Nothing in this WebView reports an id
            // to the listener.
            zpWebView.loadUrl(url);
        }
    }
}
