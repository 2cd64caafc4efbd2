package com.cydara.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the launcher, start-ad and log servers, which can't be had: an HTTP server on
 * 127.0.0.1. "/live/upgrade" answers the update check from the data file upgrade.json in its folder,
 * adding the URL and the real md5 of the APK file it is given (an md5 in the file wins);
 * "/live/startup" answers from startup.json; "/logstores/..." is kept in {@link #requests} and
 * answered "ok"; other paths serve the folder's files. For the code's fixed host names it also
 * serves as the HTTP proxy (http.proxyHost / http.proxyPort).
 * Run: java com.cydara.server.LauncherServer folder apk port
 */
public class LauncherServer {
    /** Host and path with query of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File dir;
    private final File apk;

    public LauncherServer(File dir, File apk, int port) throws IOException {
        this.dir = dir;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getDir() {
        return dir;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        requests.add(host + ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        byte[] body;
        if (path.equals("/live/upgrade")) {
            JSONObject answer = JSON.parseObject(read("upgrade.json"));
            JSONObject data = answer.getJSONObject("data");
            data.put("url", "http://" + host + "/" + apk.getName());
            if (!data.containsKey("md5")) {
                data.put("md5", md5(apk));
            }
            body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/live/startup")) {
            body = read("startup.json").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/logstores/")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File f = path.equals("/" + apk.getName()) ? apk : new File(dir, path.substring(1));
            if (!f.isFile()) {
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

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        LauncherServer s = new LauncherServer(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("listening on 127.0.0.1:" + s.getPort());
    }
}
