/*
 * JSViewMiniAppParamsParser calls it with each final result and its extras, before the result goes
 * to the caller's callback.
 */
package com.pelravo.js_view_app.parser;

import com.pelravo.js_view_app.bean.MiniAppParams;

import java.util.Collection;
import java.util.Map;

public interface ParserResultPreHandler {
    /**
     * 预处理
     */
    void handleResult(MiniAppParams params, Collection<Map.Entry<String, Object>> extra);
}
