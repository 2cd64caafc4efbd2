/*
 * Wraps OkHttp for blocking and asynchronous requests over one lazily built client that resolves
 * names through DefaultDns. Every request goes through buildCall, which uses the shared client or,
 * when a timeout is given, a new client that shares its connection pool. Blocking methods execute
 * the call, and asynchronous ones enqueue it with StringCallBack or DownLoadFileCallBack, both
 * given mainHandler. setExecutor only matters if called before the first request, because the
 * executor is read only when the shared client is built.
 */
package com.cydara.util.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

/**
 * @desc 工具类
 */
public class OkHttpUtil {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ExecutorService executor;

    /**
     * With gzip set, this inflates the raw stream itself in 1024-byte chunks and decodes the bytes
     * as UTF-8. Otherwise body.string() reads and decodes the whole body. Either way the body is
     * consumed and cannot be read again.
     */
    public static String readResponseBody(@NonNull ResponseBody body, boolean gzip) throws IOException {
        if (gzip){
            GZIPInputStream gzipInputStream = null;
            ByteArrayOutputStream out = null;
            try {
                gzipInputStream = new GZIPInputStream(body.byteStream());
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = gzipInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
                gzipInputStream.close();
                byte[] bytes = out.toByteArray();
                return new String(bytes,"UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }finally {
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }else {
            return body.string();
        }
    }

    /**
     * A non-null requestBody makes the request a POST; otherwise it stays a GET. Any exception
     * while building, such as an invalid URL in Request.Builder.url or a null header in
     * Headers.of, is rethrown as IOException, so callers handle a single exception type.
     */
    private static Call buildCall(@NonNull String url, @Nullable Map<String, String> headers, @Nullable RequestBody requestBody,
                                  long connectTimeOut, long readTimeOut) throws IOException {
        try {
            OkHttpClient client = getClient(connectTimeOut, readTimeOut);
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                builder.headers(Headers.of(headers));
            }
            if (requestBody != null) {
                builder.post(requestBody);
            }
            Request request = builder.build();
            return client.newCall(request);
        }catch (Exception e){
            throw new IOException(e);
        }
    }

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient(long connectTimeOut, long readTimeOut) {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(5000, TimeUnit.MILLISECONDS);//read 默认5s
            builder.dns(DefaultDns.getInstance());
            if (executor != null) {
                builder.dispatcher(new Dispatcher(executor));
            }
            client = builder.build();
        }
        // A positive timeout builds a separate client. For example, connectTimeOut 3000 with
        // readTimeOut -1 gives a 3 s connect timeout and the 5 s default read timeout. That client
        // shares the connection pool and DNS but gets no dispatcher built from executor.
        if (connectTimeOut > 0 || readTimeOut > 0) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(5000, TimeUnit.MILLISECONDS);
            if (connectTimeOut > 0) {
                builder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS);
            }
            if (readTimeOut > 0) {
                builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            }
            //共享连接池
            builder.connectionPool(client.connectionPool());
            builder.dns(DefaultDns.getInstance());
            return builder.build();
        }
        return client;
    }

    /**
     * 参考{@link Call#enqueue(Callback)}
     */
    public static void enqueue(@NonNull String url, @Nullable Map<String, String> headers, long connectTimeOut, long readTimeOut, @NonNull Callback callback) {
        try {
            buildCall(url, headers, null, connectTimeOut, readTimeOut).enqueue(callback);
        } catch (IOException e) {
            // A build failure goes straight to callback.onFailure on the calling thread, with a
            // null Call.
            callback.onFailure(null, e);
        }
    }

    /**
     * get请求
     */
    public static Response get(@NonNull String url) throws IOException {
        // Passing -1 for both timeouts selects the shared client.
        return execute(url, null, -1, -1);
    }

    /**
     * 参考{@link Call#execute()}
     *
     * @param connectTimeOut 连接超时(ms)
     * @param readTimeOut    读取超时(ms)
     */
    public static Response execute(@NonNull String url, @Nullable Map<String, String> headers,
                                   long connectTimeOut, long readTimeOut) throws IOException {
        // Blocks the calling thread, so it must not run on Android's main thread. The caller must
        // close the returned Response.
        return buildCall(url, headers, null, connectTimeOut, readTimeOut).execute();
    }

    /**
     * 下载文件
     *
     * @param url          下载连接
     * @param destFile     下载的文件储存路径
     */
    public static void downloadToFile(@NonNull String url, @NonNull File destFile) throws IOException {
        // Blocking download. Missing parent directories and the file are created first, then the
        // whole body is copied into the file, replacing any earlier contents.
        Response response = get(url);
        if (!response.isSuccessful()) {
            throw new IOException("Response code " + response.code());
        }
        if (!destFile.exists()) {
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();
        }
        Sink sink = Okio.buffer(Okio.sink(destFile));
        BufferedSource source = response.body().source();

        //使用源码中提供的readAll方法将输入流的数据写入文件
        source.readAll(sink);
        sink.close();
        source.close();
    }

    /**
     * @param url      下载连接
     * @param destFile 下载的文件储存路径
     * @param callBack 下载监听，回调建议使用{@link OkHttpUtil#mainHandler}
     */
    public static void download(@NonNull String url, @NonNull final File destFile, @NonNull final ReqProgressCallBack<File> callBack) {
        downloadWithOptions(url, null, destFile, -1, -1, callBack);
    }

    /**
     * @param url            下载连接
     * @param destFile       下载的文件储存路径
     * @param connectTimeOut 连接超时(ms)
     * @param readTimeOut    读取超时(ms)
     * @param callBack       下载监听，回调建议使用{@link OkHttpUtil#mainHandler}
     */
    public static void downloadWithOptions(@NonNull String url, @Nullable Map<String, String> headers, @NonNull final File destFile,
                                           long connectTimeOut, long readTimeOut, @NonNull final ReqProgressCallBack<File> callBack) {
        // DownLoadFileCallBack receives mainHandler for delivering its callbacks.
        enqueue(url, headers, connectTimeOut, readTimeOut, new DownLoadFileCallBack(mainHandler, destFile, callBack));
    }

    /**
     * 阻塞调用,获取http请求的字符串返回
     *
     * @param url 请求链接
     * @return 请求返回
     * @throws IOException 抛异常
     */
    @Nullable
    public static String getString(@NonNull String url) throws IOException {
        return getStringWithOptions(url, null, false, -1, -1);
    }

    /**
     * 阻塞调用,获取http请求的字符串返回
     *
     * @param url            请求链接
     * @param headers        请求头
     * @param connectTimeOut 连接超时(ms)
     * @param readTimeOut    读取超时(ms)
     * @return 请求返回
     * @throws IOException 抛异常
     */
    @Nullable
    public static String getStringWithOptions(@NonNull String url, @Nullable Map<String, String> headers, boolean gzip,
                                              long connectTimeOut, long readTimeOut) throws IOException {
        // A non-2xx code such as 500 throws IOException("response code:500"). A 2xx response
        // without a body returns null.
        Response response = execute(url, headers, connectTimeOut, readTimeOut);
        if (response.isSuccessful()) {
            if (response.body() == null) {
                return null;
            }
            return readResponseBody(response.body(), gzip);
        }
        throw new IOException("response code:" + response.code());
    }

    @Nullable
    public static String getStringGzip(@NonNull String url, boolean gzip) throws IOException {
        return getStringWithOptions(url, null,gzip,-1,-1);
    }

    /**
     * 非阻塞调用,获取http请求的字符串返回
     *
     * @param url
     */
    public static void getAsync(@NonNull String url, @NonNull ReqCallBack<String> callBack) {
        // The callback runs on the main thread, because StringCallBack posts through mainHandler.
        getAsyncWithOptions(url, null, false,-1, -1, callBack);
    }
    public static void getAsyncWithOptions(@NonNull String url, @Nullable Map<String, String> headers, boolean gzip,
                                           long connectTimeOut, long readTimeOut, @NonNull ReqCallBack<String> callBack) {
        enqueue(url, headers, connectTimeOut, readTimeOut, new StringCallBack(mainHandler,gzip, callBack));
    }
    public static void setExecutor(ExecutorService executor) {
        // The executor is read only when the shared client is first built, so a later call has no
        // effect on requests.
        OkHttpUtil.executor = executor;
    }
}
