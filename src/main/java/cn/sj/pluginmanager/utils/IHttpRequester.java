/*
 * Runs an HttpRequest and returns its response, or throws IOException.
 */
package cn.sj.pluginmanager.utils;

import java.io.IOException;

public interface IHttpRequester {
    IHttpResponse execute(HttpRequest request) throws IOException;
}
