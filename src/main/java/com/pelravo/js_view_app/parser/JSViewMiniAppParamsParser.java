/*
 * Sends mini-app Uri parsing to a per-scheme parser found through ServiceLoader. On first use it
 * builds a map from scheme to parser out of each MiniAppParamsParserFactory annotated with
 * SupportSchemes. InternalCallback wraps the caller's callback, parses again any result that
 * points at another scheme, runs ServiceLoader-found pre-handlers on final results, and then hands
 * them to Common.runOnMainThread. setContext must come before the first lookup, because parsers
 * and pre-handlers are created only once.
 */
package com.pelravo.js_view_app.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.Common;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class JSViewMiniAppParamsParser implements MiniAppParamsParser {
    public static final JSViewMiniAppParamsParser INSTANCE = new JSViewMiniAppParamsParser();
    private Map<String, MiniAppParamsParser> parsers;
    private Context context;
    private JSViewMiniAppParamsParser() {
    }

    private ClassLoader getClassLoader() {
        return MiniAppParamsParserFactory.class.getClassLoader();
    }

    /**
     * Synchronized so that concurrent first calls build the map only once; later calls return the
     * cached map without rescanning.
     */
    private synchronized Map<String, MiniAppParamsParser> getParsers() {
        if (parsers == null) {
            parsers = new HashMap<>();

            // This local variable shadows the field, which is why the loop writes through
            // this.parsers.
            ServiceLoader<MiniAppParamsParserFactory> parsers = ServiceLoader.load(MiniAppParamsParserFactory.class, getClassLoader());
            Log.i("MiniAppParamsParser", "getParserAble: " + parsers.iterator());
            for (MiniAppParamsParserFactory factory : parsers) {
                Log.i("MiniAppParamsParser", "getParserAble factory: " + factory);
                // A factory without the annotation is logged and skipped, so none of its parsers
                // are created.
                SupportSchemes supportSchemes = factory.getClass().getAnnotation(SupportSchemes.class);
                if (supportSchemes == null) {
                    SentryLogcatAdapter.e("MiniAppParamsParser","supportSchemes is null in " + factory);
                    continue;
                }

                String[] schemes = supportSchemes.value();
                if (schemes == null) {
                    SentryLogcatAdapter.e("MiniAppParamsParser","schemes is null in " + factory);
                    continue;
                }

                for (String scheme : schemes) {
                    Log.i("MiniAppParamsParser", "find a parser: " + scheme);
                    // Creates one parser per listed scheme, even from a single factory; if two
                    // factories list the same scheme, the later one iterated replaces the earlier
                    // one.
                    this.parsers.put(scheme, factory.createParser(context));
                }
            }
        }

        return parsers;
    }

    @Override
    public boolean canParse(Uri uri, Object o) {
        String scheme = uri != null ? uri.getScheme() : null;
        MiniAppParamsParser parser = getParsers().get(scheme);
        return parser != null && parser.canParse(uri, o);
    }

    @Override
    public void parse(Uri uri, Object o, ParserCallback callback) {
        String scheme = uri != null ? uri.getScheme() : null;
        MiniAppParamsParser parser = getParsers().get(scheme);
        if (parser != null) {
            parser.parse(uri, o, new InternalCallback(uri.toString(), callback));
        } else {
            SentryLogcatAdapter.e("MiniAppParamsParser","Unsupported scheme " + scheme);
            // An unknown scheme is reported with code 3 and no params or extra.
            Common.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.callback(3,  null, null);
                }
            });
        }
    }

    private List<ParserResultPreHandler> preHandlers;

    /**
     * 设置Context
     */
    public void setContext(Context context) {
        // Must be set before the first canParse or parse, since parsers are created with whatever
        // context is stored at that moment.
        this.context = context;
    }

    private class InternalCallback implements ParserCallback {
        private final ParserCallback delegate;
        private final String uri;

        InternalCallback(String uri, ParserCallback callback) {
            this.delegate = callback;
            this.uri = uri;
        }

        @Override
        public void callback(int code, final MiniAppParams params, final Collection<Map.Entry<String, Object>> extra) {
            // Pre-handlers are created once, on the first result, with the context current at that
            // time.
            if (preHandlers == null) {
                ServiceLoader<ParserResultPreHandlerFactory> preHandlerFactories = ServiceLoader.load(ParserResultPreHandlerFactory.class, getClassLoader());
                preHandlers = new ArrayList<>();
                for (ParserResultPreHandlerFactory factory : preHandlerFactories) {
                    preHandlers.add(factory.createHandler(context));
                }
            }

            // a result pointing to another non-http/file scheme is parsed again
            if (code == 1 && params != null && !TextUtils.isEmpty(params.getUrl()) && !params.getUrl().startsWith("http") && !params.getUrl().startsWith("file")) {
                parse(Uri.parse(params.getUrl()), null, delegate);
                return;
            }

            // Null entries are skipped. Each remaining handler sees the final params and extra in
            // load order, on the thread that reported the result.
            for (ParserResultPreHandler handler : preHandlers) {
                if (handler == null) {
                    continue;
                }

                handler.handleResult(params,  extra);
            }

            Common.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    delegate.callback(code, params, extra);
                }
            });
        }
    }
}
