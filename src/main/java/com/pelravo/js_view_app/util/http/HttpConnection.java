/*
 * Declares an HTTP connection contract whose methods share names and signatures with
 * HttpURLConnection and HttpsURLConnection. It covers TLS session details and setup, request
 * configuration, sending a body, and reading the status, headers and body.
 */
package com.pelravo.js_view_app.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public interface HttpConnection {
    String getCipherSuite();

    Certificate[] getLocalCertificates();

    /**
     * Declares SSLPeerUnverifiedException for when the peer's identity could not be verified.
     */
    Certificate[] getServerCertificates() throws SSLPeerUnverifiedException;

    void setHostnameVerifier(
            HostnameVerifier hostnameVerifier);

    void setSSLSocketFactory(SSLSocketFactory sslSocketFactory);

    /**
     * Throws IOException on error status codes in the HttpURLConnection style; read
     * getErrorStream for the body in that case.
     */
    InputStream getInputStream() throws IOException;

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    /**
     * Timeout in milliseconds.
     */
    void setReadTimeout(int timeoutMillis);

    /**
     * Returns a long, unlike the int from HttpURLConnection.getContentLength, so bodies larger
     * than Integer.MAX_VALUE bytes can be reported.
     */
    long getContentLength() throws IOException;

    void setDoInput(boolean doInput);

    void setUseCaches(boolean useCaches);

    void setRequestMethod(String method) throws ProtocolException;

    /**
     * Mirrors HttpURLConnection, where adding keeps any earlier values for the field while
     * setRequestProperty replaces them.
     */
    void addRequestProperty(String field, String value);

    void setRequestProperty(String field, String value);

    /**
     * Holds the response headers, as distinct from getRequestProperties, which holds what was set
     * on the request.
     */
    Map<String, List<String>> getHeaderFields();

    Map<String, List<String>> getRequestProperties();

    String getHeaderField(String key);

    String getRequestProperty(String field);

    void setInstanceFollowRedirects(boolean followRedirects);

    void setConnectTimeout(int timeoutMillis);

    int getConnectTimeout();

    void disconnect();

    boolean usingProxy();

    OutputStream getOutputStream() throws IOException;

    boolean getDoInput();

    String getRequestMethod();

    InputStream getErrorStream();

    void connect() throws IOException;

    boolean getInstanceFollowRedirects();
}
