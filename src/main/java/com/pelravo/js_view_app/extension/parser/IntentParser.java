/*
 * Turns an Android Intent passed as extend data into MiniAppParams. The intent's extras are copied
 * first. The URL is then taken from the intent's data, with "jsvhttp" rewritten to "http", or is
 * built as a "jsvappid" URI from an APPID extra. If a parse URL is present, it is handed to the
 * app-wide parser through parseResolved. Otherwise JSViewAppNotifier's startup hook decides: code
 * 1 continues with its result, and any other code blocks the launch with code 2. On a successful
 * inner parse, the intent's params are merged in and its origin URL is kept.
 */
package com.pelravo.js_view_app.extension.parser;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewAppNotifier;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.util.Common;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Collection;
import java.util.Map;

public class IntentParser implements MiniAppParamsParser {
    @Override
    public boolean canParse(Uri uri, Object extendData) {
        // The uri argument is ignored. An intent qualifies if it has a non-empty scheme or a "URL"
        // extra.
        if (extendData instanceof Intent) {
            Intent intent = (Intent) extendData;
            return !TextUtils.isEmpty(intent.getScheme()) || intent.hasExtra("URL");
        }
        return false;
    }

    private void parseResolved(final MiniAppParams request, final ParserCallback callback) {
        JSViewApp.getInstance().getParamsParser().parse(Uri.parse(request.getUrl()), null, new ParserCallback() {
            @Override
            public void callback(int reason, MiniAppParams params, Collection<Map.Entry<String, Object>> arguments) {
                // Only a successful inner parse (code 1) merges the intent's values into the
                // parsed params.
                if (reason == 1) {
                    params.merge(request);
                }
                if (params != null) {
                    params.setOriginUrl(request.getOriginUrl());
                }
                // When the inner parser returns no params, the original request is passed on
                // instead.
                callback.callback(reason, params == null ? request : params, arguments);
            }
        });
    }

    @Override
    public void parse(Uri uri, Object extendData, final ParserCallback callback) {
        if (extendData instanceof Intent) {
            Intent intent = (Intent) extendData;
            MiniAppParams params = new MiniAppParams();
            MiniAppParams.fillFromBundle(params, intent.getExtras());
            String scheme = intent.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                String url = intent.getDataString();
                if (scheme.startsWith("jsvhttp")) {
                    url = url.replace("jsvhttp", "http");
                }
                params.setUrl(url);
            } else if (intent.hasExtra("APPID")) {
                params.setUrl("jsvappid://" + intent.getStringExtra("APPID"));
            } else if (!intent.hasExtra("URL")) {
                // With no scheme, no APPID and no URL extra, this reports code 1 with null params
                // and null arguments.
                callback.callback(1, null, null);
                return;
            }
            Log.i("IntentParser", "parseUrl: " + params.getParseUrl());
            if (!TextUtils.isEmpty(params.getParseUrl())) {
                parseResolved(params, callback);
            } else {
                // With no parse URL, startup listeners receive the params and may return a
                // resolved result.
                JSViewAppNotifier.notifyStartUp(params, null, new Common.CommonResultCallback<MiniAppParams>() {
                    @Override
                    public void onResult(int code, MiniAppParams result) {
                        if (code == 1) {
                            parseResolved(result, callback);
                        } else {
                            SentryLogcatAdapter.d("IntentParser", "拦截跳转");
                            callback.callback(2, null, null);
                        }
                    }
                });
            }
        } else {
            // Extend data that is not an Intent fails with code 2 and null params.
            SentryLogcatAdapter.d("BundleParser", "extendData is not a bundle");
            callback.callback(2, null, null);
        }

    }
}
