package cn.sj.pluginmanager.download;

import cn.sj.pluginmanager.PluginManager;
import cn.sj.pluginmanager.utils.HttpRequest;
import cn.sj.pluginmanager.utils.IHttpResponse;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads one plugin zip into dir/fileName through PluginManager's http requester: -3 when the
 * server refuses it, -4 when the transfer fails; an interrupt cancels it.
 */
public class DownloadTask implements Runnable {

    private final String url;
    private final String dir;
    private final String fileName;
    private final boolean isPreLoad;
    private final DownloadProgressListener listener;

    public DownloadTask(String url, String dir, String fileName, boolean isPreLoad, DownloadProgressListener listener) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.isPreLoad = isPreLoad;
        this.listener = listener;
    }

    @Override
    public void run() {
        long downloadedSize = 0;
        File file = new File(dir, fileName);
        try {
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            request.setUrl(url);
            IHttpResponse response = PluginManager.getHttpRequester().execute(request);
            if (response.getStatusCode() != 200) {
                listener.onError(url, dir, fileName, isPreLoad, -3);
                return;
            }
            String length = response.getHeader("Content-Length");
            long totalSize = length == null ? -1 : Long.parseLong(length);
            file.getParentFile().mkdirs();
            listener.onStart(url, 0, totalSize, dir, fileName, isPreLoad);
            try (InputStream input = response.getInputStream();
                 FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        listener.onCancel(url, downloadedSize, totalSize, dir, fileName, isPreLoad);
                        return;
                    }
                    output.write(buffer, 0, count);
                    downloadedSize += count;
                    listener.onProgress(url, downloadedSize, totalSize, dir, fileName, isPreLoad);
                }
            }
        } catch (IOException e) {
            listener.onError(url, dir, fileName, isPreLoad, -4);
            return;
        }
        listener.onFinish(url, downloadedSize, dir, fileName, isPreLoad);
    }
}
