package com.solvetra.coreupdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JSView core update server and the core package host (outside servers): an HTTP
 * server on 127.0.0.1 over a folder that holds one folder per core version, each with two archives
 * (tar, compressed tar or zip): the V8 package, named v8-REVISION.*, and the core package. When it
 * starts it reads each archive's files and md5; GET /VERSION then answers
 * {"data":{"core":{"version","url","md5","files"},"v8":{...},"libDir","dexDir","jsDir"}} (the
 * folders are where the archives hold their .so, .dex and .js files, the urls are on this server)
 * and GET /VERSION/FILE serves the archive. The core-update URL setting (the loader request's
 * update URL, JsView.changeCoreUpdateUrl) points the loader service at it.
 */
public class CoreUpdateServer {
    private final HttpServer server;
    private final File dir;
    private final Map<String, JSONObject> configs = new HashMap<>();

    public CoreUpdateServer(File dir, int port) throws Exception {
        this.dir = dir;
        File[] versions = dir.listFiles(File::isDirectory);
        for (File version : versions == null ? new File[0] : versions) {
            configs.put(version.getName(), makeConfig(version));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject makeConfig(File versionDir) throws Exception {
        JSONObject data = new JSONObject();
        File[] archives = versionDir.listFiles();
        for (File archive : archives == null ? new File[0] : archives) {
            String name = archive.getName();
            boolean v8 = name.startsWith("v8-");
            JSONArray files = new JSONArray();
            for (String path : entries(archive)) {
                files.put(path.substring(path.lastIndexOf('/') + 1));
                String folder = path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
                String key = path.endsWith(".so") ? "libDir" : path.endsWith(".dex") ? "dexDir" : path.endsWith(".js") ? "jsDir" : null;
                if (key != null && !data.has(key)) {
                    data.put(key, folder);
                }
            }
            data.put(v8 ? "v8" : "core", new JSONObject()
                    .put("version", v8 ? name.substring(0, name.indexOf('.')) : versionDir.getName())
                    .put("url", "/" + versionDir.getName() + "/" + name)
                    .put("md5", md5(archive))
                    .put("files", files));
        }
        return new JSONObject().put("data", data);
    }

    private static Iterable<String> entries(File archive) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        try (InputStream file = new BufferedInputStream(new FileInputStream(archive))) {
            InputStream data = file;
            try {
                data = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(file));
            } catch (CompressorException notCompressed) {
                // a plain tar or a zip
            }
            ArchiveInputStream in = new ArchiveStreamFactory().createArchiveInputStream(data);
            ArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        return names;
    }

    private static String md5(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        return String.format("%032x", new BigInteger(1, d));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        File f = new File(dir, path);
        byte[] body = null;
        if (configs.containsKey(path)) {
            body = configs.get(path).toString().getBytes(StandardCharsets.UTF_8);
        } else if (f.isFile() && !path.contains("..")) {
            body = Files.readAllBytes(f.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
