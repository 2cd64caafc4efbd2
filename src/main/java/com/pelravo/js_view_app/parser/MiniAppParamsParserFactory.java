/*
 * Builds a parser from a Context; JSViewMiniAppParamsParser finds implementations through
 * ServiceLoader.
 */
package com.pelravo.js_view_app.parser;

import android.content.Context;

public interface MiniAppParamsParserFactory {
    MiniAppParamsParser createParser(Context context);
}
