/*
 * Maps each event name to the ordered list of field keys its report must supply.
 * DataCollectorBase.report looks up this map, rejects a call whose value count differs from the
 * key count, and pairs the i-th value with the i-th key, so the array order here defines the
 * argument order callers must use.
 */
package com.solvetra.data_collector_common;

import java.util.HashMap;
import java.util.Map;

public class LogsConfig {
    /**
     * An event absent from this map is rejected by report rather than sent with guessed keys.
     */
    public static final Map<String, String[]> eventFields;

    static
    {
        // Filled once by the static initializer when the class loads, before any report can read
        // it.
        eventFields = new HashMap<String, String[]>();
        eventFields.put("app_download", new String[]{ "package_name", "referrer", "app_version", "info" });
        // Same keys as app_download in a different order, so callers must follow each entry's own
        // order rather than a shared one.
        eventFields.put("app_install", new String[]{ "app_version", "referrer", "package_name", "info" });
        eventFields.put("app_startup", new String[]{ "package_name", "app_version", "referrer", "info" });
        // Fifteen keys, so a page_click report needs exactly fifteen values.
        eventFields.put("page_click", new String[]{ "page_type", "page_version", "page_title", "page_vendor", "page_area", "xaxis", "yaxis", "item_title", "item_id", "material_id", "click_type", "material_title", "info", "rec_args", "is_rec" });
        eventFields.put("video_start", new String[]{ "video_id", "video_name", "show_id", "category", "package_name", "app_version", "type" });
        eventFields.put("video_finish", new String[]{ "video_id", "video_name", "show_id", "category", "package_name", "app_version", "cur_time" });
        eventFields.put("video_download", new String[]{ "video_id", "video_name", "show_id", "category", "package_name", "app_version" });
        eventFields.put("app_view", new String[]{ "package_name", "app_version", "info" });
        eventFields.put("activity_switch", new String[]{ "package_name", "referrer", "info" });
        eventFields.put("app_upgrade", new String[]{ "package_name", "app_version", "info" });
        eventFields.put("jsview_startup", new String[]{ "coat_ver", "core_ver", "package_name", "info" });
        // Used by reportJsViewRun, whose six arguments line up one for one with these six keys.
        eventFields.put("jsview_run", new String[]{ "package_name", "app_version", "referrer", "sdk_ver", "core_ver", "info" });
        eventFields.put("app_delete", new String[]{ "package_name", "app_version", "referrer", "info" });
        eventFields.put("app_click", new String[]{ "package_name", "app_version", "xaxis", "yaxis", "material_id", "material_title", "info" });
        eventFields.put("app_quit", new String[]{ "package_name", "info" });
        eventFields.put("page_upgrade", new String[]{ "page_type", "page_version", "info" });
        eventFields.put("page_view", new String[]{ "page_type", "page_version", "page_title", "page_vendor", "referrer", "info" });
        eventFields.put("page_quit", new String[]{ "page_type", "page_version", "page_title", "page_vendor", "info" });
        eventFields.put("system_startup", new String[]{ "rom_ver", "git_ver", "rom_vendor", "wire", "info" });
        // Eleven keys, the longest list after page_click.
        eventFields.put("launcher_startup", new String[]{ "coat_ver", "core_ver", "rom_vendor", "rom_ver", "wire_mac", "wifi_mac", "ip", "git_ver", "cpu_id", "imei", "info" });
        eventFields.put("launcher_upgrade", new String[]{ "info" });
        eventFields.put("material_show", new String[]{ "material_id", "material_title", "page_type", "page_vendor", "rec_args", "is_rec", "xaxis", "yaxis" });
        eventFields.put("ad_install", new String[]{ "referrer", "ad_type", "ad_version", "ad_provider", "ad_timer", "rom_vendor", "media_id", "info" });
        eventFields.put("ad_show", new String[]{ "media_id", "ad_type", "ad_version", "ad_provider", "ad_position", "ad_timer", "rom_vendor", "referrer", "info" });
        eventFields.put("ad_quit", new String[]{ "referrer", "ad_type", "ad_version", "ad_provider", "ad_position", "ad_timer", "rom_vendor", "media_id", "type", "info" });
        eventFields.put("ad_startup", new String[]{ "wire_mac", "wifi_mac", "app_version", "ad_version", "rom_vendor", "rom_ver", "device_type", "platform", "manufacturer", "info" });
        eventFields.put("ad_click", new String[]{ "referrer", "ad_type", "ad_version", "ad_provider", "ad_position", "rom_vendor", "media_id", "info" });
        // Here reporter is an event field, and addCommonFields also writes the reporter key; which
        // value the entry keeps depends on the builder's put.
        eventFields.put("h5center_startup", new String[]{ "reporter", "version", "vendor", "cpu_id", "wire_mac", "wifi_mac", "info" });
        eventFields.put("h5center_scan", new String[]{ "reporter", "type", "info" });
        eventFields.put("h5app_startup", new String[]{ "reporter", "version", "referrer", "url", "app_name", "info"});
        // Used by reportH5PluginStartup, which passes five values bound to these keys in this
        // order.
        eventFields.put("h5plugin_startup", new String[]{ "reporter", "version", "referrer", "package_name", "info" });
        // Used by reportH5PluginError with three values.
        eventFields.put("h5plugin_error", new String[]{ "reporter", "error_name", "info" });
    }
}
