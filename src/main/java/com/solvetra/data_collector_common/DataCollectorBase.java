/*
 * Base for event reporters: subclasses supply a log builder per entry type and an init hook, while
 * this class keeps device identity fields and turns named events into log entries. init must run
 * first, and only its first call takes effect. report then looks up the event's ordered field keys
 * in LogsConfig, adds the common fields, binds the given values to keys by position and flushes.
 */
package com.solvetra.data_collector_common;

import android.content.Context;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

public abstract class DataCollectorBase {

    public enum AdPosition {
        LEFT, RIGHT, TOP, BOTTOM, LEFTTOP, RIGHTTOP, LEFTBOTTOM, RIGHTBOTTOM, CENTER
    }

    protected boolean initialized = false;
    protected String reporter = "";
    protected String wifiMac = "";
    protected String wireMac = "";
    protected String deviceInfo = "";
    protected String uuid = "";

    protected Context context;

    /**
     * May return null, in which case report logs the event and drops it.
     */
    protected abstract LogBuilderBase createLogBuilder(int type);

    protected abstract void onInit();

    private void addCommonFields(LogBuilderBase logBuilder, String event) {
        logBuilder.put("uuid", uuid);
        logBuilder.put("bi_version", "71");
        logBuilder.put("reporter", reporter);
        logBuilder.put("event", event);
    }

    public static String encrypt(String raw) {
        return RsaEncrypt.encrypt2(raw);
    }

    // 上报
    protected void report(String event, int entryType, String... extra) {
        LogBuilderBase logBuilder = createLogBuilder(entryType);
        if (logBuilder == null) {
            SentryLogcatAdapter.d("DataCollector", "get build failed " + event + " " + entryType);
            return;
        }

        String[] fields = LogsConfig.eventFields.get(event);
        if (fields == null || fields.length != extra.length) {
            SentryLogcatAdapter.d("DataCollector", "send " + event + "error. " + (fields == null ? "config not contain." : ((fields.length != extra.length) ? "length not match." : "")));
            return;
        }
        addCommonFields(logBuilder, event);
        for (int i = 0;i < fields.length;++i) {
            logBuilder.put(fields[i], extra[i]);
        }
        logBuilder.flush();
    }

    // 上报
    public void reportH5PluginStartup(String uuid, String version, String package_name, String referrer, String info) {
        // Entry type 1 is passed to createLogBuilder here and in reportH5PluginError, while
        // jsview_run uses 0.
        report("h5plugin_startup", 1, uuid, version, package_name, referrer, info);
    }
    public void reportH5PluginError(String uuid, String error, String info) {
        report("h5plugin_error", 1, uuid, error, info);
    }
    public void reportJsViewRun(String package_name, String app_version, String referrer, String sdk_version, String core_vesion, String info) {
        report("jsview_run", 0, package_name, app_version, referrer, sdk_version, core_vesion, info);
    }

    // 初始化
    public void init(Context context, String reporter, String wifiMac, String wireMac, String deviceInfo, String uuid) {
        // Later calls are ignored even with different arguments, so the identity fields set here
        // stay fixed.
        if (!initialized) {
            Log.d("DataCollector", "bi version 71");
            initialized = true;

            this.context = context;
            this.uuid = uuid;
            this.reporter = reporter;
            this.wireMac = wireMac;
            this.wifiMac = wifiMac;
            this.deviceInfo = deviceInfo;

            onInit();
        }
    }
}
