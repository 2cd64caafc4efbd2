package com.solvetra.data_collector_http;

import android.util.Log;

import com.solvetra.data_collector_common.LogBuilderBase;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds one log entry and posts it as JSON to the log server named by the setting
 * "datacollector.server"; without that setting the entry is only written to logcat.
 */
public class LogBuilder extends LogBuilderBase {

    private final int type;
    private final JSONObject entry = new JSONObject();

    private LogBuilder(int type) {
        this.type = type;
    }

    public static LogBuilderBase create(int type) {
        return new LogBuilder(type);
    }

    @Override
    public void put(String field, String data) {
        try {
            entry.put(field, data);
        } catch (Exception e) {
            Log.d("LogBuilder", "put error. " + e);
        }
    }

    @Override
    public void flush() {
        final String server = System.getProperty("datacollector.server");
        Log.d("LogBuilder", "log " + type + " " + entry);
        if (server == null || server.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + "?type=" + type).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(entry.toString().getBytes("UTF-8"));
                    }
                    Log.d("LogBuilder", "upload " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.d("LogBuilder", "upload error. " + e);
                }
            }
        }).start();
    }
}
