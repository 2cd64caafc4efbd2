/*
 * Resolves "jsvappid" URIs into MiniAppParams. The URI's authority is looked up as a key in a JSON
 * mapping file at up to three local paths, and falls back to the authority itself. The id found
 * this way is sent to a discovery endpoint. The entry for that id inside the response's "data"
 * object supplies the app URL. Query parameters, the fragment and any Map extend data become
 * arguments, reported through the callback with code 1. Every failure reports code 2, with params
 * holding only the origin URL and the raw query entries as arguments.
 */
package com.pelravo.js_view_app.extension.parser;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.http.JSViewHttpRequester;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppIdParser implements MiniAppParamsParser {

    /**
     * Reads to the end in 1024-byte chunks and decodes as UTF-8 only once at the end, so a
     * multi-byte character split across two chunks still decodes correctly. The input stream is
     * not closed here; the caller closes it.
     */
    private static String readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 创建字节数组
        byte[] buf = new byte[1024];
        // 定义读取的长度
        int len = 0;
        // 循环读取
        while ((len = inStream.read(buf)) != -1) {
            // 根据读取的长度写入到os对象中
            byteArrayOutputStream.write(buf, 0, len);
        }
        // 释放资源
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        // 返回字符串
        return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
    }


    /**
     * Returns null when the file is missing or unreadable, when its content is not a JSON object,
     * or when the key is absent. Exceptions are printed and swallowed, so the caller simply moves
     * on to the next path.
     */
    private static String readJsonValue(File file, String key) {
        try {
            if (file.exists()) {
                FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
                String content = readStream(fileInputStream);
                fileInputStream.close();
                JSONObject jsonObject = new JSONObject(content);
                return jsonObject.optString(key, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canParse(Uri uri, Object extendData) {
        // Only the scheme decides; extendData is ignored.
        if (uri != null)
            return "jsvappid".equals(uri.getScheme());
        return false;
    }

    @Override
    public void parse(final Uri uri, final Object extendData, final ParserCallback callback) {
        // getQueryParameter returns the first value, so a repeated query name keeps only its first
        // value.
        final HashMap queryParams = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            queryParams.put(name, uri.getQueryParameter(name));
        }
        final String fragment = uri.getEncodedFragment();

        final String host = uri.getAuthority();
        // The first file that yields a non-null value wins, tried in this order. Example:
        // authority "demo" with a mapping of {"demo":"123"} gives app id "123". With no file or no
        // entry, the id stays "demo".
        String value = readJsonValue(new File("/data/local/tmp/AppIdMapping.json"), host);
        if (value == null)
            value = readJsonValue(new File("/sdcard/AppIdMapping.json"), host);
        if (value == null) {
            Log.d("AppIdParser", "ExternalStorageDirectory:" + Environment.getExternalStorageDirectory());
            value = readJsonValue(new File(Environment.getExternalStorageDirectory() + "/AppIdMapping.json"), host);
        }
        if (value == null)
            value = host;

        final String appId = value;

        String launcherServer = "launcher.cluster.example";
        if (JSViewApp.getInstance().hasValue("domain")) {
            launcherServer = (String) JSViewApp.getInstance().getValue("domain");
        }
        launcherServer = "https://"+launcherServer+"/discovery/entrance?category=lightapp&subtype=latestInfo&appid="+value;
        JSViewHttpRequester.fetchTextAsync(launcherServer, new JSViewHttpRequester.HttpResponseCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONObject jsonObject = Common.parseJson(s);

                MiniAppParams appParams = new MiniAppParams();
                appParams.setOriginUrl(uri.toString());
                // The body's own "status" field must be 200. optInt yields 0 when the field is
                // absent, so a missing status counts as an error.
                if (jsonObject == null || jsonObject.optInt("status") != 200) {
                    SentryLogcatAdapter.d("AppIdParser", "content data error");
                    callback.callback(2, appParams, queryParams.entrySet());
                    return;
                }
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (dataObject == null) {
                    SentryLogcatAdapter.d("AppIdParser", "no data");
                    callback.callback(2, appParams, queryParams.entrySet());
                    return;
                }
                // The resolved id, not the URI authority, is the key into "data". A missing entry
                // goes through onFail, so it reports code 2 like the other errors.
                JSONObject appObject = dataObject.optJSONObject(appId);
                if (appObject == null) {
                    onFail(new Exception("fail appid"));
                    return;
                }
                // The URL stays null when the entry has no "url".
                appParams.setUrl(appObject.optString("url", null));
                Collection<Map.Entry<String, Object>> arguments = Common.appendParamsToUrl(appParams, queryParams, fragment);
                // Map extend data is applied after the query parameters, and the entries it
                // returns are appended to the same argument list.
                if (extendData instanceof Map) {
                    Map<String, Object> extendArguments = (Map<String, Object>) extendData;
                    arguments.addAll(MiniAppParams.fillFromEntries(appParams, extendArguments.entrySet()));
                }
                callback.callback(1, appParams, arguments);
            }

            @Override
            public void onFail(Exception e) {
                e.printStackTrace();
                SentryLogcatAdapter.d("AppIdParser", "Get APPID no content data");
                MiniAppParams appParams = new MiniAppParams();
                appParams.setOriginUrl(uri.toString());
                callback.callback(2, appParams, queryParams.entrySet());
            }
        });


    }
}
