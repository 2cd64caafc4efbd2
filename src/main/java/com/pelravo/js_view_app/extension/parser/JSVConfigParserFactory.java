/*
 * Registered through AutoService as a MiniAppParamsParserFactory for the "jsvconfig" scheme; it
 * ignores the context and returns a new JSVConfigParser on every call.
 */
package com.pelravo.js_view_app.extension.parser;

import android.content.Context;

import com.google.auto.service.AutoService;
import com.pelravo.js_view_app.parser.MiniAppParamsParser;
import com.pelravo.js_view_app.parser.MiniAppParamsParserFactory;
import com.pelravo.js_view_app.parser.SupportSchemes;

@SupportSchemes("jsvconfig")
@AutoService(MiniAppParamsParserFactory.class)
public class JSVConfigParserFactory implements MiniAppParamsParserFactory {

    @Override
    public MiniAppParamsParser createParser(Context context) {
        return new JSVConfigParser();
    }
}
