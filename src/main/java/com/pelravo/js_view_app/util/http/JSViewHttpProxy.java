/*
 * Supplies HttpConnection instances for URLs and resolves a string to IP addresses.
 */
package com.pelravo.js_view_app.util.http;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;

public interface JSViewHttpProxy {
    HttpConnection openConnection(URL url);

    List<InetAddress> lookup(String url);
}
