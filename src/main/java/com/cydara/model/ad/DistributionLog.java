/*
 * Reports push-operation events to a log store, combining device fields cached by init with the
 * position, package and outcome of each call. init must run before sendPushLog; otherwise uuid,
 * mac, vendor and version are sent as null.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.os.Build;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DistributionLog {
    /**
     * Static and shared by every call; only init fills these fields.
     */
    private static String uuid;
    private static String mac;
    private static String vendor;
    private static String version;

    public static void init(Context context){
        uuid = SystemInfo.getNewUUID(context);
        mac = SystemInfo.getMacAddressFromLocalFile();
        vendor = "partner";
        version = CurrentAppVersion.getVersionName(context);
    }

    public static void sendPushLog(String position, String packageName, String operate, String status) {
        final Map<String, String> params = new HashMap<>();
        try {
            // The topic is today's date, yyyy-MM-dd in the default time zone, URL-encoded; it is
            // left out if encoding throws.
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            params.put("__topic__", URLEncoder.encode(fmt.format(new Date()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("APIVersion", "0.6.0");
        params.put("uuid", uuid);
        params.put("mac", mac);
        params.put("vendor", vendor);
        try {
            // The model is URL-encoded, and the field is left out if that throws.
            params.put("model", URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("version", version);

        params.put("position", position);
        params.put("package", packageName);
        // A null operate or status is reported as "-1".
        params.put("operate", operate == null? "-1": operate);
        params.put("opt_status", status == null? "-1": status);
        Utils.getWithParams("http://collector-log.example/logstores/metv_service_push/track", params);
    }
}
