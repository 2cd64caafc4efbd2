/*
 * Both lifecycle notification methods have empty bodies, so calling either one has no effect.
 */
package com.pelravo.js_view_app;

public final class MiniAppLifecycleHelper {
    public static void notifyAppStarted(MiniAppLifecycleCallback callback, MiniApp app) {
    }

    public static void notifyAppStopped(MiniAppLifecycleCallback callback, MiniApp app) {
    }
}
