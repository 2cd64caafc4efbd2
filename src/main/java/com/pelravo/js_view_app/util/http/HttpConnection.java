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

/**
 * Abstraction over an HTTP(S) connection so callers can use either the platform connection or a
 * replacement supplied through JSViewHttpProxy. Method names mirror HttpURLConnection and
 * HttpsURLConnection.
 */
public interface HttpConnection {
    String getCipherSuite();

    Certificate[] getLocalCertificates();

    /**
     * Only meaningful over TLS after the handshake; throws when the peer identity has not been
     * established.
     */
    Certificate[] getServerCertificates2() throws SSLPeerUnverifiedException;

    void setHostnameVerifier2(
            HostnameVerifier hostnameVerifier);

    void setSSLSocketFactory2(SSLSocketFactory sslSocketFactory);

    /**
     * Throws IOException on error status codes in the HttpURLConnection style; read
     * getErrorStream2 for the body in that case.
     */
    InputStream getInputStream2() throws IOException;

    int getResponseCode2() throws IOException;

    String getResponseMessage2() throws IOException;

    /**
     * Length is in bytes and must match exactly what is written to getOutputStream2.
     */
    void setFixedLengthStreamingMode(int length);

    long getContentLength() throws IOException;

    void setDoOutput(boolean dooutput);

    void setInstanceFollowRedirects2(boolean followRedirects);

    void setRequestMethod2(String method) throws ProtocolException;

    void setRequestProperty2(String field, String value);

    void addRequestProperty2(String field, String value);

    Map<String, List<String>> getHeaderFields2();

    Map<String, List<String>> getRequestProperties2();

    String getHeaderField2(String key);

    String getRequestProperty2(String field);

    void setDoInput2(boolean doInput);

    void setConnectTimeout2(int timeoutMillis);

    int getReadTimeout();

    void connect2();

    boolean isConnected();

    OutputStream getOutputStream2() throws IOException;

    boolean usingProxy2();

    String getRequestMethod2();

    InputStream getErrorStream2();

    void disconnect2() throws IOException;

    boolean isUseCaches();
}
