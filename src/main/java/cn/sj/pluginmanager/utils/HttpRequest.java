/*
 * Holds the url, method and headers of one request for an IHttpRequester to execute.
 */
package cn.sj.pluginmanager.utils;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    private final Map<String, String> headers = new HashMap<>();
    private String method;
    private String url;

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The map keeps one value per name, so adding a name twice keeps the last value.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
