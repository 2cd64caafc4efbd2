/*
 * Contract for one parser: canParse tests a Uri plus an extra object, and parse reports the
 * outcome through a ParserCallback.
 */
package com.pelravo.js_view_app.parser;

import android.net.Uri;

public interface MiniAppParamsParser {
    boolean canParse(Uri uri, Object o);

    void parse(Uri uri, Object context, ParserCallback callback);
}
