/*
 * Callbacks a host implements to follow a mini app from creation through start, resume, pause and
 * stop to release.
 */
package com.pelravo.js_view_app;

public interface MiniAppLifecycleCallback {
    /**
     * app 创建
     */
    void onAppCreate(MiniApp miniApp);

    void onAppStart(MiniApp miniApp);

    void onAppResume(MiniApp miniApp);

    void onAppPause(MiniApp miniApp);

    void onAppStop(MiniApp miniApp);

    void onAppRelease(MiniApp miniApp);
}
