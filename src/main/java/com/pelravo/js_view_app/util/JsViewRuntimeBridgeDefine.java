package com.pelravo.js_view_app.util;

/**
 * Marks the runtime bridge that pages reach as "jJsvRuntimeBridge".
 */
public interface JsViewRuntimeBridgeDefine {
}
