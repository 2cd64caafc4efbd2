package com.cydara.util.http;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

class DownLoadFileCallBack extends AbsOkHttpCallBack {

    private File destFile;

    public DownLoadFileCallBack(@NonNull Handler handler, @NonNull File destFile, @NonNull ReqProgressCallBack<File> callBack) {
        super(handler, callBack);
        this.destFile = destFile;
    }

    @Override
    protected void handleResponse(Call call, Response response) {
        try {
            if (response.body() == null) {
                throw new IOException("the body is null!");
            }
            final long total = response.body().contentLength();
            long progress = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(destFile)) {
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    progress += len;
                    final long current = progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ReqProgressCallBack<File>) callBack).onProgress(total, current);
                        }
                    });
                }
            }
            notifySuccess(destFile);
        } catch (IOException e) {
            e.printStackTrace();
            notifyFail(e);
        }
    }
}
