/*
 * Sends ad behaviour events and a daily distribution record as GET query parameters through
 * Utils.getWithParams. The three ad event methods share the same fixed fields and differ only in
 * the event name and the timing fields they add. No method keeps state between calls.
 * sendAdDistributionLog reports to a separate log store with device details.
 */
package com.cydara.model.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import com.cydara.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AdLog {

    /**
     * Click event. info is sent only when additional is non-empty, so null and "" produce the same
     * request.
     */
    public static void sendAdClick(Context context, String adProvider, String adID, String additional){
        final HashMap<String, String> params = new HashMap<>();
        params.put("APIVersion", "0.6.0");
        params.put("ad_position", "CENTER");
        params.put("ad_provider", adProvider);
        params.put("ad_type", "metvssp");
        params.put("ad_version", "10883");
        params.put("event", "ad_click");
        params.put("media_id", adID);
        params.put("referrer", "metv");
        params.put("reporter", "metv");
        // The uuid is fetched from SystemInfo on every call.
        params.put("uuid", SystemInfo.getNewUUID(context));
        if (!TextUtils.isEmpty(additional)) {
            params.put("info", additional);
        }
        Log.d("wccc", "sendAdClick:");
        Utils.getWithParams("http://behavior-log.example/logstores/ott_event/track", params);
    }

    /**
     * Quit event: adds ad_timer from adDuration, the watched duration, and state as the type
     * field.
     */
    public static void sendAdQuit(Context context, String adProvider, String adID, String additional, String adDuration, String duration, String state){
        final HashMap<String, String> params = new HashMap<>();
        params.put("APIVersion", "0.6.0");
        params.put("ad_position", "CENTER");
        params.put("ad_provider", adProvider);
        params.put("ad_timer", adDuration);
        params.put("ad_type", "metvssp");
        params.put("ad_version", "10883");
        params.put("event", "ad_quit");
        params.put("media_id", adID);
        params.put("referrer", "metv");
        params.put("reporter", "metv");
        params.put("type", state);
        params.put("uuid", SystemInfo.getNewUUID(context));
        params.put("duration", duration);
        if (!TextUtils.isEmpty(additional)) {
            params.put("info", additional);
        }
        Log.d("wccc", "sendAdQuit:");
        Utils.getWithParams("http://behavior-log.example/logstores/ott_event/track", params);
    }

    /**
     * Show event: the click fields plus ad_timer.
     */
    public static void sendAdShow(Context context, String adProvider, String adID, String additional, String adDuration){
        final HashMap<String, String> params = new HashMap<>();
        params.put("APIVersion", "0.6.0");
        params.put("ad_position", "CENTER");
        params.put("ad_provider", adProvider);
        params.put("ad_type", "metvssp");
        params.put("ad_version", "10883");
        params.put("event", "ad_show");
        params.put("media_id", adID);
        params.put("referrer", "metv");
        params.put("reporter", "metv");
        params.put("ad_timer", adDuration);
        params.put("uuid", SystemInfo.getNewUUID(context));
        if (!TextUtils.isEmpty(additional)) {
            params.put("info", additional);
        }
        Log.d("wccc", "sendAdShow:");
        Utils.getWithParams("http://behavior-log.example/logstores/ott_event/track", params);
    }

    /**
     * Device-level distribution record for the given ad type, fixed to the splash position. The
     * topic is today's date as yyyy-MM-dd in the device's default time zone, URL-encoded, and it
     * is left out if encoding throws.
     */
    public static void sendAdDistributionLog(Context context, String adType) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("APIVersion", "0.6.0");
        try {
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            params.put("__topic__", URLEncoder.encode(fmt.format(new Date()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("uuid", SystemInfo.getNewUUID(context.getApplicationContext()));
        params.put("mac", SystemInfo.getMacAddressFromLocalFile());
        params.put("version", "2.11.3");
        // Sent as "-1" when decoding the model throws.
        String model = "-1";
        try {
            model = URLDecoder.decode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("model", model);
        params.put("vendor", "partner");
        params.put("adType", adType);
        params.put("position", "splash");
        Utils.getWithParams("http://collector-log.example/logstores/dangb_ad_dist/track", params);
    }
}
