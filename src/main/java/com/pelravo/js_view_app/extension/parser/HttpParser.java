/*
 * Builds MiniAppParams from a URI whose text starts with "http" or "file" and passes them to the
 * callback with the argument entries gathered for them, adding entries from extra data when that
 * data is a Map.
 */
package com.pelravo.js_view_app.extension.parser;

import android.net.Uri;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.parser.ParserCallback;
import com.pelravo.js_view_app.util.Common;

import java.util.Collection;
import java.util.Map;

public class HttpParser implements MiniAppParamsParser {


    @Override
    public boolean canParse(Uri uri, Object extendData) {
        if (uri == null) return false;
        String url = uri.toString();
        // The prefix test also accepts "https" URLs.
        return url.startsWith("http") || url.startsWith("file");
    }

    @Override
    public void parse(final Uri uri, final Object extendData, final ParserCallback callback) {

        // Expects a non-null uri, which canParse guarantees when it runs first.
        MiniAppParams appParams = new MiniAppParams();
        appParams.setUrl(uri.toString());
        Collection<Map.Entry<String, Object>> arguments = Common.appendParamsToUrl(appParams, null, null);
        // Extra data of any other type is ignored.
        if (extendData instanceof Map) {
            Map<String, Object> extendArguments = (Map<String, Object>) extendData;
            arguments.addAll(MiniAppParams.fillFromEntries(appParams, extendArguments.entrySet()));
        }
        callback.callback(1, appParams, arguments);
    }
}
