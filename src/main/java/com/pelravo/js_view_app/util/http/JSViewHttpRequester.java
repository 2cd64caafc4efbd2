/*
 * Provides the app's HTTP layer: a URL resolver registered with the JsView plugin when the class
 * loads, a synchronous and an asynchronous text fetch, and a pausable file download. The download,
 * openConnection and fetchText paths use the custom proxy when one is set and otherwise the
 * default one. They also fall back to the default proxy when the chosen proxy returns null, and
 * apply the pre-API-28 TLS socket factory before any request goes out. Connections from the
 * default proxy are lazy InternalHttpConnection objects that reach the network only on the first
 * response query and follow 301/302 redirects themselves. Background work shares one cached thread
 * pool, and the async methods post their callbacks to the main looper.
 */
package com.pelravo.js_view_app.util.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsViewPlugin;
import com.solvetra.jsview.JsViewPluginInterface;
import com.pelravo.js_view_app.util.Common;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class JSViewHttpRequester {

  static {
    // Runs once when the class is loaded, so the JsView plugin learns of the URL resolver only
    // after something touches this class; each call to the registered creator returns a new
    // URLResolve.
    Log.d("JSViewHttpRequester","registerCreator！");
    JsViewPlugin.registerCreator(JsViewPluginInterface.Type.URLResolve,JSViewHttpRequester::createUrlResolve);
  }

  public static class TrustAllManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)  {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Initializing the factory with a null KeyStore makes it use the system trust store. Returns the
   * first X509TrustManager the factory yields, or null when there is none or the algorithm lookup
   * fails.
   */
  private static X509TrustManager platformTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Only below API 28 (Android P) does this replace the connection's socket factory with an
   * SSLSocketFactoryCompat built on the platform trust manager; on newer releases, or when no
   * trust manager is found, the connection keeps its factory. Callers run it before the first
   * request because InternalHttpConnection applies a stored factory only when it opens its
   * connection.
   */
  private static void applyTlsCompat(HttpConnection connection) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      X509TrustManager trustManager = platformTrustManager();
      if (trustManager != null) {
        connection.setSSLSocketFactory(new SSLSocketFactoryCompat(trustManager));
      }
    }
  }


  /**
   * Presents an HttpConnection through the HttpsURLConnection API so the JsView plugin can consume
   * it as a URLConnection. Each overridden method forwards to the wrapped connection; methods not
   * overridden here act on base-class state and never reach it.
   */
  private static class JSViewHttpsURLConnection extends HttpsURLConnection {
    private final HttpConnection httpConnection;

    /**
     * super(url) only records the URL; the adapter opens nothing itself.
     */
    protected JSViewHttpsURLConnection(URL url, HttpConnection connection) {
      super(url);
      httpConnection = connection;
    }

    @Override
    public void addRequestProperty(String key, String value) {
      httpConnection.addRequestProperty(key, value);
    }

    @Override
    public void connect() throws IOException {
      httpConnection.connect();
    }

    @Override
    public void disconnect() {
      httpConnection.disconnect();
    }

    @Override
    public String getCipherSuite() {
      return httpConnection.getCipherSuite();
    }

    @Override
    public int getConnectTimeout() {
      return httpConnection.getConnectTimeout();
    }

    /**
     * Narrows the long length to int and reports 0 when the wrapped call throws, since this
     * override cannot declare IOException.
     */
    @Override
    public int getContentLength() {
      try {
        return (int) httpConnection.getContentLength();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return 0;
    }

    @Override
    public boolean getDoInput() {
      return httpConnection.getDoInput();
    }

    @Override
    public InputStream getErrorStream(){
      return httpConnection.getErrorStream();
    }

    @Override
    public String getHeaderField(String pos) {
      return httpConnection.getHeaderField(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
      return httpConnection.getHeaderFields();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return httpConnection.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
      return httpConnection.getInstanceFollowRedirects();
    }

    @Override
    public Certificate[] getLocalCertificates() {
      return httpConnection.getLocalCertificates();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return httpConnection.getOutputStream();
    }

    @Override
    public String getRequestMethod() {
      return httpConnection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
      return httpConnection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
      return  httpConnection.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
      return httpConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
      return httpConnection.getResponseMessage();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
      return httpConnection.getServerCertificates();
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
      httpConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDoInput(boolean doInput) {
      httpConnection.setDoInput(doInput);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
      httpConnection.setHostnameVerifier(v);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
      httpConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
      httpConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
      httpConnection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
      httpConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
      httpConnection.setSSLSocketFactory(factory);
    }

    @Override
    public void setUseCaches(boolean newValue) {
      httpConnection.setUseCaches(newValue);
    }

    @Override
    public boolean usingProxy() {
      return httpConnection.usingProxy();
    }
  }

  /**
   * Turns a URL into a URLConnection, trying the custom proxy first and a plain HttpURLConnection
   * second.
   */
  private static class URLResolve implements JsViewPluginInterface.URLResolve{

    @Override
    public URLConnection openConnection(URL url, int currentQuality, Exception err) {
      Log.d("JSViewHttpRequester","openConnection："+url);
      // Null URLs and URLs whose text does not start with "http" (a test that covers both http and
      // https) get null.
      if(url==null){
        return null;
      }
      if(!url.toString().startsWith("http")){
        return null;
      }
      HttpConnection httpConnection=null;
      // A custom proxy may itself return null, which falls through to url.openConnection().
      if(customProxy!=null){
        httpConnection = customProxy.openConnection(url);
      }
      // If opening throws, httpConnection stays null and the method returns null below.
      if(httpConnection==null){
        try {
          httpConnection=new DefaultHttpConnection((HttpURLConnection) url.openConnection());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if(httpConnection==null){
        return null;
      }
      // The scheme is read from the URL text, not from the connection type, and picks the adapter
      // further down.
      boolean useSSL = url.toString().startsWith("https");
      applyTlsCompat(httpConnection);
      // A plain HttpURLConnection is returned unwrapped, with the TLS factory already applied to
      // it, while proxy connections get the HTTPS or HTTP adapter that matches the scheme.
      if(httpConnection instanceof DefaultHttpConnection){
        return ((DefaultHttpConnection) httpConnection).getConnection();
      }
      if(useSSL){
        return new JSViewHttpsURLConnection(url, httpConnection);
      }else{
        return new JSViewHttpURLConnection(url, httpConnection);
      }
    }
  }

  /**
   * Consulted first by every path here; null means defaultProxy for the download and fetch paths
   * and a direct HttpURLConnection for the URL resolver.
   */
  private static JSViewHttpProxy customProxy;

  /**
   * Hands out lazy InternalHttpConnection objects and resolves a host to all its addresses,
   * returning an empty list instead of throwing for an unknown host.
   */
  private static final JSViewHttpProxy defaultProxy = new JSViewHttpProxy() {
    @Override
    public HttpConnection openConnection(URL url) {
      return new InternalHttpConnection(url);
    }

    @Override
    public List<InetAddress> lookup(String host) {
      try {
        return java.util.Arrays.asList(InetAddress.getAllByName(host));
      } catch (java.net.UnknownHostException e) {
        return java.util.Collections.emptyList();
      }
    }
  };

  public static JSViewHttpProxy getCustomProxy() {
    return customProxy;
  }

  /**
   * The async methods post onSuccess or onFail to the main looper, so implementations run on the
   * main thread.
   */
  public interface HttpResponseCallback<T> {
    void onSuccess(T result);

    void onFail(Exception exception);
  }

  /**
   * total is the reported content length (HttpURLConnection gives -1 when the server sends none),
   * and current is the count of bytes written so far.
   */
  public interface HttpProgressDownloadCallback<T> extends HttpResponseCallback<T> {
    void onProgress(long total, long current);
  }

  /**
   * Adapts a standard HttpURLConnection to HttpConnection by forwarding each call. TLS-only calls
   * act only on an HttpsURLConnection; on plain http those getters return null and those setters
   * do nothing.
   */
  private static class DefaultHttpConnection implements HttpConnection {
    private final HttpURLConnection connection;
    DefaultHttpConnection(HttpURLConnection connection) {
      this.connection = connection;
    }

    @Override
    public void setInstanceFollowRedirects(boolean newValue) {
      connection.setInstanceFollowRedirects(newValue);
    }
    /**
     * Lets URLResolve return the underlying connection directly instead of wrapping it.
     */
    public HttpURLConnection getConnection() {
      return connection;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
      return connection.getResponseCode();
    }

    @Override
    public InputStream getErrorStream() {
      return connection.getErrorStream();
    }

    @Override
    public int getConnectTimeout() {
      return connection.getConnectTimeout();
    }

    @Override
    public void setConnectTimeout(int milliseconds) {
      connection.setConnectTimeout(milliseconds);
    }

    @Override
    public String getRequestMethod() {
      return connection.getRequestMethod();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
      connection.addRequestProperty(field, newValue);
    }

    @Override
    public String getCipherSuite() {
      return (connection instanceof HttpsURLConnection) ? ((HttpsURLConnection) connection).getCipherSuite() : null;
    }

    @Override
    public long getContentLength() {
      return connection.getContentLength();
    }

    @Override
    public Certificate[] getLocalCertificates() {
      return (connection instanceof HttpsURLConnection) ? ((HttpsURLConnection) connection).getLocalCertificates() : null;
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      if (connection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
      }
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
      return (connection instanceof HttpsURLConnection) ? ((HttpsURLConnection) connection).getServerCertificates() : null;
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
      connection.setRequestProperty(field, newValue);
    }

    @Override
    public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
      if (connection instanceof HttpsURLConnection) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
      }
    }

    @Override
    public String getHeaderField(String key) {
      return connection.getHeaderField(key);
    }

    @Override
    public void disconnect() {
      connection.disconnect();
    }

    @Override
    public void connect() throws IOException {
      connection.connect();
    }

    @Override
    public String getRequestProperty(String field) {
      return connection.getRequestProperty(field);
    }

    @Override
    public boolean getDoInput() {
      return connection.getDoInput();
    }

    @Override
    public boolean usingProxy() {
      return connection.usingProxy();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
      return connection.getHeaderFields();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return connection.getOutputStream();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
      return connection.getRequestProperties();
    }

    @Override
    public void setDoInput(boolean newValue) {
      connection.setDoInput(newValue);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
      return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
      connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
      connection.setUseCaches(useCaches);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
      connection.setRequestMethod(method);
    }

    @Override
    public String getResponseMessage() throws IOException {
      return connection.getResponseMessage();
    }
  }

  /**
   * Plain-http counterpart of JSViewHttpsURLConnection, with the same forwarding and no TLS
   * methods.
   */
  private static class JSViewHttpURLConnection extends HttpURLConnection {
    private final HttpConnection httpConnection;

    protected JSViewHttpURLConnection(URL url, HttpConnection connection) {
      super(url);
      httpConnection = connection;
    }

    @Override
    public void addRequestProperty(String key, String value) {
      httpConnection.addRequestProperty(key, value);
    }

    @Override
    public void connect() throws IOException {
      httpConnection.connect();
    }

    @Override
    public void disconnect() {
      httpConnection.disconnect();
    }

    @Override
    public int getConnectTimeout() {
      return httpConnection.getConnectTimeout();
    }

    /**
     * Same int narrowing and 0-on-failure rule as the HTTPS adapter.
     */
    @Override
    public int getContentLength() {
      try {
        return (int) httpConnection.getContentLength();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return 0;
    }

    @Override
    public boolean getDoInput() {
      return httpConnection.getDoInput();
    }

    @Override
    public InputStream getErrorStream(){
      return httpConnection.getErrorStream();
    }

    @Override
    public String getHeaderField(String pos) {
      return httpConnection.getHeaderField(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
      return httpConnection.getHeaderFields();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return httpConnection.getInputStream();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
      return httpConnection.getInstanceFollowRedirects();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      return httpConnection.getOutputStream();
    }

    @Override
    public String getRequestMethod() {
      return httpConnection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
      return httpConnection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
      return  httpConnection.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
      return httpConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
      return httpConnection.getResponseMessage();
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
      httpConnection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDoInput(boolean doInput) {
      httpConnection.setDoInput(doInput);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
      httpConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
      httpConnection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
      httpConnection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
      httpConnection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
      httpConnection.setUseCaches(newValue);
    }

    @Override
    public boolean usingProxy() {
      return httpConnection.usingProxy();
    }
  }

  /**
   * The type argument is ignored; every call yields a fresh resolver.
   */
  private static JsViewPluginInterface.Extension createUrlResolve(JsViewPluginInterface.Type type){
    return new URLResolve();
  }
  /**
   * Every async callback is posted through this handler, so it runs on the main thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A cached pool reuses idle threads and creates new ones when all are busy, so concurrent
   * downloads and fetches do not queue behind each other.
   */
  private static final ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * These notify helpers are reached from Runnables posted to mainHandler, so on those paths each
   * callback method executes on the main thread.
   */
  private static void notifyProgress(HttpProgressDownloadCallback callback, long total, long current) {
    callback.onProgress(total, current);
  }

  private static void notifyDownloaded(HttpProgressDownloadCallback callback, File file) {
    callback.onSuccess(file);
  }

  private static void notifyDownloadFailed(HttpProgressDownloadCallback callback, Exception exception) {
    callback.onFail(exception);
  }

  /**
   * downloadToFile posts this to the main looper; a direct caller gets onProgress on its own
   * thread.
   */
  public static void dispatchProgress(HttpProgressDownloadCallback callback, long total, long current) {
    notifyProgress(callback, total, current);
  }

  /**
   * Stores the URL, a Host header, a hostname verifier and a socket factory, and opens a real
   * HttpURLConnection only when a response value is first needed. The response code, input stream,
   * content length and message all go through ensureConnected.
   */
  private static class InternalHttpConnection implements HttpConnection {
    HttpURLConnection connection;
    String hostHeader;

    HostnameVerifier hostnameVerifier;
    javax.net.ssl.SSLSocketFactory sslSocketFactory;

    String url;
    InternalHttpConnection(URL u) {
      this.url = u.toString();
    }

    /**
     * Opens the connection once; synchronized so two first calls on the same object cannot open
     * two connections. The first request carries the stored Host header.
     */
    private synchronized void ensureConnected() throws IOException {
      if (connection != null) {
        return;
      }
      URL u = new URL(url);
      connection = open(u, true);
      // follow 301/302 redirects manually
      while (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
         // Calling getResponseCode performs the request, so each pass sends one request; only 301
         // and 302 are followed, and other 3xx codes end the loop.
         String newUrl = connection.getHeaderField("Location");
         // TextUtils.isEmpty also covers a missing header, and in that case the 301/302 response
         // stays as the result.
         if (TextUtils.isEmpty(newUrl)) {
           break; // Redirect URL not found
         }
        // A relative Location makes new URL throw MalformedURLException, an IOException that
        // reaches the caller.
        URL u1 = new URL(newUrl);
        // u is never reassigned, so the Host header is resent only when the target host equals the
        // original one: from host a with Host h, a redirect to another path on a keeps h, while
        // one to host b drops it.
        connection = open(u1, u1.getHost().equals(u.getHost()));
      }
    }

    /** Opens u with the Host header (only where sendHost is true), verifier and socket factory. */
    private HttpURLConnection open(URL u, boolean sendHost) throws IOException {
      HttpURLConnection c = (HttpURLConnection) u.openConnection();
      if (sendHost && hostHeader != null) {
        c.setRequestProperty("Host", hostHeader);
      }
      // The verifier and factory reach only HTTPS connections, and null fields leave the platform
      // defaults in place.
      if (c instanceof HttpsURLConnection) {
        if (hostnameVerifier != null) {
          ((HttpsURLConnection) c).setHostnameVerifier(hostnameVerifier);
        }
        if (sslSocketFactory != null) {
          ((HttpsURLConnection) c).setSSLSocketFactory(sslSocketFactory);
        }
      }
      return c;
    }

    @Override
    public void setInstanceFollowRedirects(boolean newValue) {

    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Whichever response accessor is called first sends the request.
      ensureConnected();
      return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
      ensureConnected();
      return connection.getResponseCode();
    }

    @Override
    public InputStream getErrorStream() {
      return null;
    }

    @Override
    public int getConnectTimeout() {
      return 0;
    }

    @Override
    public void setConnectTimeout(int milliseconds) {

    }

    @Override
    public String getRequestMethod() {
      return null;
    }

    @Override
    public void addRequestProperty(String field, String newValue) {

    }

    @Override
    public String getCipherSuite() {
      return null;
    }

    @Override
    public long getContentLength() throws IOException {
      ensureConnected();
      return connection.getContentLength();
    }

    @Override
    public Certificate[] getLocalCertificates() {
      return new Certificate[0];
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
      // Kept for open() to apply, because the real connection does not exist yet.
      this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public Certificate[] getServerCertificates() {
      return new Certificate[0];
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
      // Only the exact field "Host" is kept for open() to send; other fields and other spellings
      // such as "host" are not stored.
      if ("Host".equals(field)) {
        this.hostHeader = newValue;
      }
    }

    @Override
    public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
      // applyTlsCompat sets this before the first request; open() puts it on every HTTPS
      // connection, redirects included.
      this.sslSocketFactory = sslSocketFactory;
    }

    @Override
    public String getHeaderField(String key) {
      return null;
    }

    @Override
    public void disconnect() {
      // There is nothing to close before ensureConnected has run.
      if (connection != null) {
        connection.disconnect();
      }
    }

    @Override
    public void connect() throws IOException {

    }

    @Override
    public String getRequestProperty(String field) {
      return null;
    }

    @Override
    public boolean getDoInput() {
      return false;
    }

    @Override
    public boolean usingProxy() {
      return false;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
      return null;
    }

    @Override
    public OutputStream getOutputStream() {
      return null;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
      return null;
    }

    @Override
    public void setDoInput(boolean newValue) {

    }

    @Override
    public boolean getInstanceFollowRedirects() {
      return false;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {

    }

    @Override
    public void setUseCaches(boolean useCaches) {

    }

    @Override
    public void setRequestMethod(String method) {

    }

    @Override
    public String getResponseMessage() throws IOException {
      ensureConnected();
      return connection.getResponseMessage();
    }
  }

  /**
   * Flags set from the caller's thread and read by the download thread, which checks them once per
   * chunk read.
   */
  private static class InternalDownloadControl implements DownloadControl {
    boolean paused = false;
    boolean cancelled = false;

    @Override
    public void resume() {
      paused = false;
    }

    @Override
    public void cancel() {
      cancelled = true;
    }

    @Override
    public void pause() {
      // While paused, the download thread polls every second until resume or cancel.
      paused = true;
    }
  }

  /**
   * Runs on a pool thread. It opens the connection, rejects any status outside 200-299, then
   * copies the body to targetFile in chunks of up to 2048 bytes and posts progress after each one.
   * Example: a 5000-byte body read in full chunks reports 2048, 4096, then 5000, followed by
   * onSuccess. Any exception posts onFail, and the finally block disconnects and closes the file
   * on every exit path.
   */
  private static void downloadToFile(String urlStr, File targetFile, InternalDownloadControl control, HttpProgressDownloadCallback<File> callback) {
    JSViewHttpProxy proxy = customProxy==null? defaultProxy : customProxy;
    HttpConnection connection = null;
    FileOutputStream fos = null;
    try {
      URL url = new URL(urlStr);
      connection = proxy.openConnection(url);
      // A null from a custom proxy falls back to the default proxy's lazy connection.
      connection = connection==null?defaultProxy.openConnection(url): connection;
      applyTlsCompat(connection);
      connection.getResponseCode();
      // Status 200-299 passes; for example, 404 throws here and ends up in onFail.
      if (connection.getResponseCode() < HttpURLConnection.HTTP_OK || connection.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) {
        throw new IOException("Response code :" + connection.getResponseCode());
      }
      byte[] buffer = new byte[2048];
      long total = connection.getContentLength();
      Log.d("download","total------>" + total);
      int len = 0;
      long current = 0;
      InputStream inputStream = connection.getInputStream();
      // SentryFileOutputStream wraps the stream for Sentry's file I/O instrumentation.
      fos = SentryFileOutputStream.Factory.create(new FileOutputStream(targetFile), targetFile);
      while ((len = inputStream.read(buffer)) != -1) {
        // Cancelling returns with no callback at all, but the finally block still closes the
        // stream and disconnects.
        if(control.cancelled){
          return;
        }
        while (control.paused) {
          if(control.cancelled){
            return;
          }
          try {
            // Sleeps in one-second steps; an interrupt is printed and the wait continues.
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        current += len;
        fos.write(buffer, 0, len);
        // Copied to a final local because the lambda cannot capture the changing current.
        final long progress = current;
        mainHandler.post(() -> dispatchProgress(callback, total, progress));
      }
      // 下载完成
      fos.flush();
      // Handler posts run in order, so onSuccess arrives after every progress callback.
      mainHandler.post(() -> notifyDownloaded(callback, targetFile));
    } catch (Exception e) {
      e.printStackTrace();
      mainHandler.post(() -> notifyDownloadFailed(callback, e));
    } finally {
      try {
        if (connection != null) {
          connection.disconnect();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Starts the download on the shared pool and returns at once; the returned control pauses,
   * resumes or cancels it.
   */
  public static DownloadControl downloadFile(String urlStr, File targetFile, HttpProgressDownloadCallback<File> callback){
    InternalDownloadControl downloadControl = new InternalDownloadControl();
    executor.execute(() -> downloadToFile(urlStr, targetFile, downloadControl, callback));
    return downloadControl;
  }



  /**
   * Synchronous: picks the proxy, falls back to the default, applies the TLS factory and calls
   * connect. On an InternalHttpConnection connect does nothing, so the request goes out only when
   * the caller first asks for the response, after setting headers.
   */
  public static HttpConnection openConnection(String urlStr) throws IOException {
    JSViewHttpProxy proxy = customProxy == null ? defaultProxy : customProxy;
    URL url = new URL(urlStr);
    HttpConnection connection = proxy.openConnection(url);
    // default
    connection = connection==null?defaultProxy.openConnection(url): connection;
    // ssl
    applyTlsCompat(connection);
    connection.connect();
    return connection;
  }

  /**
   * Accepts only 200-299, hands the input stream to Common.readStreamToString, and disconnects in
   * finally whether reading succeeds or throws.
   */
  private static String readResponse(HttpConnection httpConnection) throws IOException {
    try {
      if(httpConnection.getResponseCode()<200||httpConnection.getResponseCode()>=300){
        throw new IOException("Response code :" + httpConnection.getResponseCode());
      }
      return Common.readStreamToString(httpConnection.getInputStream());
    } finally {
      httpConnection.disconnect();
    }
  }

  /**
   * Blocks on network I/O, so on Android it must run off the main thread; fetchTextAsync runs it
   * on the pool.
   */
  public static String fetchText(String urlStr) throws IOException {
    JSViewHttpProxy proxy = customProxy == null ? defaultProxy : customProxy;
    URL url = new URL(urlStr);
    HttpConnection connection = proxy.openConnection(url);
    // default
    connection = connection==null?defaultProxy.openConnection(url): connection;
    // ssl
    applyTlsCompat(connection);
    return readResponse(connection);
  }



  private static void notifySuccess(HttpResponseCallback callback, String result) {
    callback.onSuccess(result);
  }

  private static void notifyFailure(HttpResponseCallback callback, Exception exception) {
    callback.onFail(exception);
  }

  /**
   * Runs on a pool thread and posts one of onSuccess or onFail to the main looper.
   */
  private static void fetchTextTask(String urlStr, HttpResponseCallback<String> callback) {
    try {
      String result = fetchText(urlStr);
      mainHandler.post(() -> notifySuccess(callback, result));
    } catch (Exception e) {
      e.printStackTrace();
      mainHandler.post(() -> notifyFailure(callback, e));
    }
  }

  public static void fetchTextAsync(String urlStr, HttpResponseCallback<String> callback) {
    executor.execute(() -> fetchTextTask(urlStr, callback));
  }


  /**
   * Returned by downloadFile to steer a running download.
   */
  public interface DownloadControl {
    void resume();

    void cancel();

    void pause();
  }
}
