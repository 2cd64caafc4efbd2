/*
 * Handles "jsvconfig" URIs. Each URI is mapped to a real address, the JSON config at that address
 * is fetched asynchronously, and MiniAppParams are filled from it. Relative updateurl,
 * coreupdateurl and authorityserver values in the JSON are resolved against the config's own
 * address. So are the params' url, updateUrl and coreUpdateUrl. Arguments come from the JSON
 * first, then the query and fragment, then Map extend data. A JSON body reports code 1. A body
 * that is not JSON, or a failed fetch, reports code 2 with the raw query entries.
 */
package com.pelravo.js_view_app.extension.parser;

import android.net.Uri;
import android.text.TextUtils;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import io.sentry.android.core.SentryLogcatAdapter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSVConfigParser implements MiniAppParamsParser {

    private String resolveUrl(URI selfUri, String other) throws URISyntaxException {
        URI otherUri = new URI(other);
        String scheme = otherUri.getScheme();
        if (scheme == null) {
            otherUri = selfUri.resolve(otherUri);
            return otherUri.toString();
        }
        return otherUri.toString();
    }

    @Override
    public boolean canParse(Uri uri, Object extendData) {
        if (uri == null) return false;
        String url = uri.toString();
        // A case-sensitive prefix test on the whole URI text.
        return url.startsWith("jsvconfig");
    }

    @Override
    public void parse(final Uri uri, final Object extendData, final ParserCallback callback) {
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // url 处理
        path = authority + ":/" + path;
        HashMap queryParams = new HashMap<>();
        // A repeated query name keeps only its first value.
        for (String name : uri.getQueryParameterNames()) {
            queryParams.put(name, uri.getQueryParameter(name));
        }
        final String fragment = uri.getEncodedFragment();

        MiniAppParams appParams = new MiniAppParams();
        appParams.setOriginUrl(uri.toString());

        final String finalPath = path;
        JSViewHttpRequester.fetchTextAsync(path, new JSViewHttpRequester.HttpResponseCallback<String>() {
            @Override
            public void onSuccess(String content) {
                JSONObject jsonObject = Common.parseJson(content);
                if (jsonObject != null) {
                    // 处理相对路径
                    ArrayList<String> modifyKeys = new ArrayList<>();
                    // Keys match case-insensitively. Matching keys are only collected here and
                    // rewritten in a second pass, so the object is not changed while its key
                    // iterator is still in use.
                    for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (key.equalsIgnoreCase("updateurl") //
                                || key.equalsIgnoreCase("coreupdateurl") //
                                || key.equalsIgnoreCase("authorityserver")) {
                            try {
                                String field = jsonObject.optString(key);
                                if (!TextUtils.isEmpty(field)) {
                                    // Empty or unparseable values are skipped, so they keep their
                                    // original text.
                                    URI uri = new URI(field);
                                    String scheme = uri.getScheme();
                                    if (scheme == null) {
                                        modifyKeys.add(key);
                                    }
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A failure on one key stops the loop, so the keys after it stay relative.
                    try {
                        URI selfUri = new URI(finalPath);
                        for (String key : modifyKeys) {
                            String field = jsonObject.optString(key);
                            String url = resolveUrl(selfUri, field);
                            jsonObject.put(key, url);
                        }

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Arguments from the JSON come first, then those from the query and fragment,
                    // then those from Map extend data.
                    Collection<Map.Entry<String, Object>> arguments = MiniAppParams.fillFromJson(appParams, jsonObject);
                    arguments.addAll(Common.appendParamsToUrl(appParams, queryParams, fragment));
                    if (extendData instanceof Map) {
                        Map<String, Object> extendArguments = (Map<String, Object>) extendData;
                        arguments.addAll(MiniAppParams.fillFromEntries(appParams, extendArguments.entrySet()));
                    }
                    // 相对路径处理
                    try {
                        URI selfUri = new URI(finalPath);
                        if (!TextUtils.isEmpty(appParams.getUrl())) {
                            appParams.setUrl(resolveUrl(selfUri, appParams.getUrl()));
                        }
                        if (!TextUtils.isEmpty(appParams.getUpdateUrl())) {
                            appParams.setUpdateUrl(resolveUrl(selfUri, appParams.getUpdateUrl()));
                        }
                        if (!TextUtils.isEmpty(appParams.getCoreUpdateUrl())) {
                            appParams.setCoreUpdateUrl(resolveUrl(selfUri, appParams.getCoreUpdateUrl()));
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    callback.callback(1, appParams, arguments);
                } else {
                    // The body is not a JSON object: the params carry only the origin URL.
                    SentryLogcatAdapter.d("jsvconfig", "error jsv config :" + content);
                    callback.callback(2, appParams, queryParams.entrySet());
                }
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                SentryLogcatAdapter.d("jsvconfig", "Get jsvconfig no content data");
                callback.callback(2, appParams, queryParams.entrySet());
            }
        });
    }
}
