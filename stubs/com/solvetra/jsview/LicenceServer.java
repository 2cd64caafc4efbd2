package com.solvetra.jsview;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jsv.crypto.AesUtils;

/**
 * Stand-in for JSView's licence (authority) server, which can't be had, on 127.0.0.1: it answers
 * each POST /jsview/log-collector, whatever it asks, with a refusal: {"code":0,"data":...} whose
 * data holds {"state":0,"msg":...}, sealed with the cipher key AuthorityManager uses. It never
 * grants. It keeps the package names that asked. Point JSView at it with
 * JsView.changeAuthorityServer(getUrl()).
 */
public class LicenceServer {
    public static final String REFUSAL = "Not licensed";

    private final HttpServer server;
    private final List<String> askers = new CopyOnWriteArrayList<>();

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jsview/log-collector", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String key = cipherKey();
                String request = AesUtils.decrypt(new String(in.readAllBytes(), StandardCharsets.UTF_8), key);
                askers.add(new JSONObject(request).optString("package_name"));
                JSONObject refusal = new JSONObject().put("state", 0).put("msg", REFUSAL);
                byte[] reply = new JSONObject().put("code", 0).put("data", AesUtils.encrypt(refusal.toString(), key))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
    }

    private static String cipherKey() throws ReflectiveOperationException {
        Field f = AuthorityManager.class.getDeclaredField("cipherKey");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getAskers() {
        return askers;
    }

    public void stop() {
        server.stop(0);
    }
}
