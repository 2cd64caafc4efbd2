package jsv.ssl;

import com.pelravo.js_view_app.util.http.SSLSocketFactoryCompat;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets checked by the given trust manager; when a host is given, the handshake names it
 * (SNI) even though the connection goes to one of its IP addresses.
 */
public class TrustingSslSocketFactory extends SSLSocketFactoryCompat {
    private final String host;

    public TrustingSslSocketFactory(X509TrustManager trustManager, String host) {
        super(trustManager);
        this.host = host;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return super.createSocket(s, this.host != null ? this.host : host, port, autoClose);
    }
}
