/*
 * Receives a parse outcome: an int status code, the parsed params and a collection of extra
 * key-value entries.
 */
package com.pelravo.js_view_app.parser;

import com.pelravo.js_view_app.bean.MiniAppParams;

import java.util.Collection;
import java.util.Map;

public interface ParserCallback {
    void callback(int code, MiniAppParams params, Collection<Map.Entry<String, Object>> extra);
}
