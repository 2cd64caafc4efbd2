package com.pelravo.discovery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the launcher cluster's discovery server (outside code that can't be had): an HTTPS
 * server on 127.0.0.1 that answers
 * GET /discovery/entrance?category=lightapp&subtype=latestInfo&appid=ID with
 * {"status":200,"data":{"ID":{"url":...}}} for the app ids in the data file apps.json of its folder
 * (a URL starting with "/" is on this server), and {"status":200,"data":{}} for other ids; other
 * paths serve the folder's files (the mini apps' scripts). Its key is made with the JDK's keytool
 * when it starts, and this JVM's HTTPS connections are made to trust it. JSView's "domain" setting
 * (JSViewApp value "domain" = "127.0.0.1:" + getPort()) points the app id requests at it.
 */
public class DiscoveryServer {
    private final HttpsServer server;
    private final File dir;

    public DiscoveryServer(File dir, int port) throws Exception {
        this.dir = dir;
        SSLContext ssl = makeSslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on a free port with the data in stubs/discovery.
     */
    public static DiscoveryServer start() throws Exception {
        return new DiscoveryServer(new File("stubs/discovery"), 0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/discovery/entrance")) {
            body = entrance(ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
        } else {
            File f = new File(dir, path.substring(1));
            if (!f.isFile() || path.contains("..")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(f.toPath());
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String entrance(String query) throws IOException {
        String appId = null;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("appid=")) {
                appId = kv.substring(6);
            }
        }
        try {
            JSONObject apps = new JSONObject(new String(Files.readAllBytes(new File(dir, "apps.json").toPath()), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject();
            JSONObject app = appId == null ? null : apps.optJSONObject(appId);
            if (app != null) {
                String url = app.getString("url");
                if (url.startsWith("/")) {
                    url = "https://127.0.0.1:" + getPort() + url;
                }
                data.put(appId, new JSONObject().put("url", url));
            }
            return new JSONObject().put("status", 200).put("data", data).toString();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext makeSslContext() throws Exception {
        File store = File.createTempFile("discovery", ".p12");
        store.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "discovery", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "discovery")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "discovery".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "discovery".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
