/*
 * Gives a response's body stream, its status code and a header by name.
 */
package cn.sj.pluginmanager.utils;

import java.io.IOException;
import java.io.InputStream;

public interface IHttpResponse {
    InputStream getInputStream() throws IOException;
    int getStatusCode() throws IOException;
    String getHeader(String key);
}
