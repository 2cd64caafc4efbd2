package com.pelravo.js_view_app.util;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsPromise;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.Okio;
import okio.Source;

public class SubWindowObserver extends FileObserver {
    private JsPromise promise;
    private String path;
    /**
     * Set by stopWatching so MODIFY events delivered after the stop are ignored, and cleared again
     * by startWatching.
     */
    private boolean stopped;

    /**
     * @param path The file or directory to monitor
     */
    public SubWindowObserver(String path, JsPromise promise) {
        super(path);
        Log.d("SubWindowObserver","path:"+path);
        this.path = path;
        this.promise = promise;
    }

    public void deleteFile() {
        new File(path).delete();
    }

    @Override
    public void onEvent(int event, String path) {
        Log.d("SubWindowObserver","onEvent！"+event+" "+path);
        // Only an event exactly equal to MODIFY is handled; other events, including combined
        // flags, are only logged.
        if( event == FileObserver.MODIFY ){
            if( stopped ) {
                return;
            }
            File file = new File(this.path);
            Source s = null;
            try {
                s = Okio.source(SentryFileInputStream.Factory.create(new FileInputStream(file),file));
                String data = Okio.buffer(s).readUtf8();
                if( !TextUtils.isEmpty(data) ) {
                    promise.resolve(data.replaceFirst("JSViewSDK://", ""));
                    stopWatching();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if( s != null )
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    @Override
    public void startWatching() {
        super.startWatching();
        stopped = false;
        Log.d("SubWindowObserver","startWatching！");
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        stopped = true;
        Log.d("SubWindowObserver","stopWatching！");
    }
}
