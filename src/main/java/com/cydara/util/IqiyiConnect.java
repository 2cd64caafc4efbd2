/*
 * Routes media-play requests to an external video client. If the installed client's version code
 * is below 99385, the original intent is rebroadcast. Otherwise the request goes through the
 * QiyiClient SDK. When the SDK is not connected and authenticated, the request is parked in
 * pendingParams and a connection is started; the listener plays the parked request on auth
 * success. The static pendingParams and lastAttemptTime are shared between openMedia2 and that
 * listener. init must run first to initialize the client.
 */
package com.cydara.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velreren.tv.client.ConnectionListener;
import com.velreren.tv.client.QiyiClient;
import com.velreren.tv.client.data.Media;
import com.velreren.tv.client.feature.common.MediaFactory;

import org.json.JSONObject;

public class IqiyiConnect {
    /**
     * Holds only the latest request; any newer call before authentication overwrites it.
     */
    private static String pendingParams;
    /**
     * Zero means no connection attempt is in progress; it is reset on auth success or error so the
     * next request can connect again.
     */
    private static long lastAttemptTime;
    private static ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d("iqiyi", "onConnected");

        }

        @Override
        public void onAuthSuccess() {
            Log.d("iqiyi", "onAuthSuccess");
            lastAttemptTime = 0;
            if (pendingParams != null) {
                // The parked request is played first and only then cleared.
                playMediaInternal(pendingParams);
                pendingParams = null;
            }
        }

        @Override
        public void onDisconnected() {
            Log.d("iqiyi", "onDisconnected");
        }

        @Override
        public void onError(int i) {
            Log.d("iqiyi", "onError:" + i);
            // An error clears the throttle but keeps the parked params; the next openMedia2 call
            // starts a new connection and replaces them.
            lastAttemptTime = 0;
        }
    };

    public static void init(Context context) {
        QiyiClient.instance().initialize(context, "YOUR_QIYI_APP_KEY", "com.gitvvideo.shanghaishijiu");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solvetra.intent.action.disconnect");
        // Registers a receiver for the disconnect action that drops the SDK connection only if one
        // is currently open.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (QiyiClient.instance().isConnected()) {
                    QiyiClient.instance().disconnect();
                }
            }
        }, intentFilter);
    }

    public static void forwardToClient(Context context, Intent intent) {
        int versionCode = 0;
        try {
            // If the package is not installed, versionCode stays 0, which is below 99385, so the
            // intent goes out as a broadcast.
            versionCode = context.getPackageManager()
                    .getPackageInfo("com.gitvvideo.shanghaishijiu", 16384).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("iqiyi", "versionCode:" + versionCode);
        if (versionCode < 99385) {
            context.sendBroadcast(intent);
        } else {
            openMedia2(intent.getStringExtra("params"));
        }
    }

    public static void openMedia2(String mediaParams) {
        final QiyiClient client = QiyiClient.instance();
        // Throttle: if a connection was attempted in the last 30,000 ms, only the params are
        // replaced. They play when that attempt authenticates.
        if (lastAttemptTime > System.currentTimeMillis() - 1000L * 30) {
            //三十秒只内不连接
            pendingParams = mediaParams;
            return;
        }

        if (client.isAuthSuccess() && client.isConnected()) {
            playMediaInternal(mediaParams);
        } else {
            // The params and timestamp are recorded and the listener attached before connect(), so
            // callbacks from the connection find them set.
            pendingParams = mediaParams;
            lastAttemptTime = System.currentTimeMillis();
            client.setListener(connectionListener);
            client.connect();
        }
    }

    /**
     * { “mediaType”:, “mediaId”:, “sourceCode”: }
     * 可选: series, channelId, albumId, videoId
     */
    private static void playMediaInternal(String mediaParams) {
        try {
            // mediaType and mediaId are required; if either is missing or the JSON is malformed,
            // an exception is thrown, caught below, and nothing opens.
            JSONObject params = new JSONObject(mediaParams);
            Media media;

            int mediaType = params.getInt("mediaType");
            String mediaId = params.getString("mediaId");
            String sourceCode = params.optString("sourceCode", "0");
            int series;
            int channelId;
            String albumId = mediaId;
            String tvId = mediaId;
            String kind = "ALBUM";
            // Type 1 opens a VIDEO with tvId set to mediaId, defaulting to series 0 and channel 1.
            // Type 2 opens an ALBUM with albumId set to mediaId, defaulting to series 1 and
            // channel 2. Type 3 opens a PLAYLIST. Any other type is logged but still opened as an
            // ALBUM, with mediaId as both ids, series 0 and channel 1.
            switch (mediaType) {
                case 1:
                    kind = "VIDEO";
                    series = params.optInt("series", 0);
                    channelId = params.optInt("channelId", 1);
                    albumId = params.optString("albumId", "");
                    tvId = mediaId;
                    break;
                case 2:
                    kind = "ALBUM";
                    series = params.optInt("series", 1);
                    channelId = params.optInt("channelId", 2);
                    albumId = mediaId;
                    tvId = params.optString("videoId", "");
                    break;
                case 3:
                    kind = "PLAYLIST";
                    albumId = mediaId;
                    tvId = mediaId;
                    series = 0;
                    channelId = 1;
                    break;
                default:
                    series = 0;
                    channelId = 1;
                    Log.e("iqiyi", "openMedia type is error" + kind);
            }
            media = MediaFactory.createMedia(kind, albumId, tvId, sourceCode, series, channelId);
            media.setFromSdk(true);
            QiyiClient.instance().openMedia(media);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
