/*
 * Builds a result pre-handler from a Context; JSViewMiniAppParamsParser loads implementations
 * through ServiceLoader.
 */
package com.pelravo.js_view_app.parser;

import android.content.Context;

public interface ParserResultPreHandlerFactory {
    ParserResultPreHandler createHandler(Context context);
}
