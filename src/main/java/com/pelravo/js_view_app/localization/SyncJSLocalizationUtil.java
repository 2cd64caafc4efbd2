package com.pelravo.js_view_app.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that holds the bound service and tasks queued until the bind completes.
 */
public class SyncJSLocalizationUtil {
    public static final SyncJSLocalizationUtil instance = new SyncJSLocalizationUtil();
    ISyncJSLocalization service;
    boolean connecting;
    /**
     * This is a plain ArrayList with no locking, so it must only be touched from one thread, such
     * as the main thread that delivers ServiceConnection callbacks.
     */
    final List<Runnable> pendingTasks = new ArrayList<>();


    private SyncJSLocalizationUtil() {
    }
}
