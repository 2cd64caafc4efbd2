/*
 * Builds an HttpURLConnection from an HttpRequest and hands it back wrapped as an IHttpResponse;
 * the request itself goes out only when the caller first reads the status or the stream.
 */
package cn.sj.pluginmanager.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

public class DefaultHttpRequester implements IHttpRequester {

    @Override
    public IHttpResponse execute(HttpRequest httpRequest) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(httpRequest.getUrl()).openConnection();
        // A null or empty method leaves the connection's default, GET.
        if (!TextUtils.isEmpty(httpRequest.getMethod())) {
            connection.setRequestMethod(httpRequest.getMethod());
        }
        // Headers have to be set here, before the response is read, since the connection opens on
        // that first read.
        Set<String> headers = httpRequest.getHeaders().keySet();
        for (String key : headers) {
            connection.setRequestProperty(key, httpRequest.getHeaders().get(key));
        }

        return new IHttpResponse() {
            @Override
            public InputStream getInputStream() throws IOException {
                return connection.getInputStream();
            }

            @Override
            public int getStatusCode() throws IOException {
                return connection.getResponseCode();
            }

            @Override
            public String getHeader(String name) {
                return connection.getHeaderField(name);
            }
        };
    }
}
