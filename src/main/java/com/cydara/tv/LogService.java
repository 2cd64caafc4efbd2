/*
 * IntentService that handles its intents one at a time on a worker thread. "action.LOG_SEND" does
 * a blocking GET of the "url" extra and logs the body, and "action.LOG_RELEASE" kills the current
 * process.
 */
package com.cydara.tv;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.cydara.util.http.OkHttpUtil;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;

public class LogService extends IntentService {
    public LogService() {
        super("log");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if(intent == null)
            return;

        switch (intent.getAction()){
            case "action.LOG_RELEASE":
                // Ends the whole process this service runs in, not just the service.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case "action.LOG_SEND":
                try {
                    String url = intent.getStringExtra("url");
                    // A blocking call is acceptable here because onHandleIntent runs off the main
                    // thread.
                    Log.d("log", "result:" + OkHttpUtil.getString(url));
                } catch (IOException e) {
                    e.printStackTrace();
                    SentryLogcatAdapter.d("log", "error");
                }
                break;
        }
    }
}
