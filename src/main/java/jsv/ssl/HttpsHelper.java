/*
 * Prepares an HttpsURLConnection before it connects: it installs a socket factory built around the
 * platform's default certificate checks and, when a host is given, a hostname check bound to that
 * host. PlatformTrustManager finds the default X509 trust manager once at construction and
 * forwards all three trust calls to it. Setup errors, including the trust manager's
 * IllegalStateException, are logged rather than thrown.
 */
package jsv.ssl;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsHelper
{
  public static void attachSslFactory(HttpsURLConnection connection, final String host)
  {
    try
    {
      TrustingSslSocketFactory sslSocketFactory = new TrustingSslSocketFactory(new PlatformTrustManager(), host);
      if (host != null)
      {
        // check the server certificate against the given host name
        connection.setHostnameVerifier(new HostnameVerifier()
        {
          @Override
          public boolean verify(String hostname, SSLSession session)
          {
            // The session is checked against the host passed in, not the hostname argument, so the
            // certificate must match that host even when the connection addresses the server some
            // other way.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
          }
        });
      }
      connection.setSSLSocketFactory(sslSocketFactory);
    }
    catch (Exception e)
    {
      Log.e("HttpsHelper", "AttachHttpsDealer failed,", e);
    }
  }

  // delegates certificate checks to the platform's default trust manager
  public static class PlatformTrustManager
    implements X509TrustManager
  {
    private final X509TrustManager platform;

    public PlatformTrustManager()
    {
      try
      {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted CA certificates.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers())
        {
          if (manager instanceof X509TrustManager)
          {
            // Only the first X509TrustManager returned is used; any others are ignored.
            found = (X509TrustManager) manager;
            break;
          }
        }
        if (found == null)
          throw new IllegalStateException("No X509TrustManager available");
        this.platform = found;
      }
      catch (GeneralSecurityException e)
      {
        // Checked security errors become unchecked so the constructor needs no throws clause;
        // attachSslFactory's catch still logs them.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      this.platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      this.platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return this.platform.getAcceptedIssuers();
    }
  }
}
