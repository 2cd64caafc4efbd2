/*
 * Serves the plugin manager's HTTP requests through JSViewHttpRequester.openConnection, so they
 * get the same proxy choice and TLS setup. It sets the method when one is given, copies each
 * header, then returns a response view whose stream, status and headers come from that connection.
 */
package com.pelravo.js_view_app.util.http;

import android.text.TextUtils;

import cn.sj.pluginmanager.utils.HttpRequest;
import cn.sj.pluginmanager.utils.IHttpRequester;
import cn.sj.pluginmanager.utils.IHttpResponse;

import java.io.IOException;
import java.io.InputStream;

public class PluginHttpRequester implements IHttpRequester {

  @Override
  public IHttpResponse execute(HttpRequest httpRequest) throws IOException {

    HttpConnection connection = JSViewHttpRequester.openConnection(httpRequest.getUrl());
    if (!TextUtils.isEmpty(httpRequest.getMethod())) {
      connection.setRequestMethod(httpRequest.getMethod());
    }
    for (String key : httpRequest.getHeaders().keySet()) {
      connection.setRequestProperty(key, httpRequest.getHeaders().get(key));
    }
    // Nothing is read yet; status and body come from the connection only when the caller asks.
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
      public String getHeader(String field) {
        return connection.getHeaderField(field);
      }
    };
  }
}
