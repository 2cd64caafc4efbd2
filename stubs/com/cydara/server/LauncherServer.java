package com.cydara.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the launcher, start-ad and log servers, which can't be had: an HTTP/1.1 server on
 * 127.0.0.1 for GET requests. "/live/upgrade" answers the update check from the data file
 * upgrade.json in its folder, adding the URL and the real md5 of the APK file it is given (an md5
 * in the file wins); "/live/startup" answers from startup.json; other paths serve the folder's
 * files, and log paths (not files) are answered "ok". Every request is kept in {@link #requests}.
 * For the code's fixed host names it also serves as the HTTP proxy (http.proxyHost/Port).
 * Run: java com.cydara.server.LauncherServer folder apk port
 */
public class LauncherServer {
    /** Host and path with query of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket socket;
    private final File dir;
    private final File apk;

    public LauncherServer(File dir, File apk, int port) throws IOException {
        this.dir = dir;
        this.apk = apk;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    start(() -> serve(s));
                } catch (IOException ignored) {
                }
            }
        });
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "LauncherServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public File getDir() {
        return dir;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Answers the requests of one connection until the client closes it. */
    private void serve(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = c.getOutputStream();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String target = line.split(" ")[1];
                String host = null;
                for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                    if (h.regionMatches(true, 0, "Host:", 0, 5)) {
                        host = h.substring(5).trim();
                    }
                }
                if (target.startsWith("http://")) {
                    int slash = target.indexOf('/', 7);
                    host = target.substring(7, slash);
                    target = target.substring(slash);
                }
                requests.add(host + target);
                byte[] body = answer(host, target.split("\\?")[0]);
                String status = body == null ? "404 Not Found" : "200 OK";
                body = body == null ? new byte[0] : body;
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private byte[] answer(String host, String path) throws IOException {
        File file = new File(dir, path.substring(1));
        if (path.equals("/live/upgrade")) {
            file = new File(dir, "upgrade.json");
            if (!file.isFile()) {
                return null;
            }
            JSONObject answer = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject data = answer.getJSONObject("data");
            data.put("url", "http://" + host + "/" + apk.getName());
            if (!data.containsKey("md5")) {
                data.put("md5", md5(apk));
            }
            return answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/live/startup")) {
            file = new File(dir, "startup.json");
        } else if (path.startsWith("/logstores/")) {
            return "ok".getBytes(StandardCharsets.UTF_8);
        }
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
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
