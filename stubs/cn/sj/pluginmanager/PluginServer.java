package cn.sj.pluginmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.sj.pluginmanager.utils.CommonUtils;

/**
 * Stand-in for the plugin server (which can't be had), on 127.0.0.1: the info request
 * ("?packageName=...") answers {"code":0,"data":{"url":...}} with the address of the zip it was
 * given for that package, the address carrying the zip's md5; that address serves the zip.
 * Point the app at it with the setting "pluginmanager.server" = getInfoUrl().
 */
public class PluginServer {

    private final HttpServer server;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    public PluginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String packageName = query.replaceAll("(^|.*&)packageName=([^&]*).*", "$2");
            String reply = zips.containsKey(packageName)
                    ? "{\"code\":0,\"data\":{\"url\":\"" + getZipUrl(packageName) + "\"}}" : "{\"code\":1}";
            send(exchange, 200, reply.getBytes("UTF-8"));
        });
        server.createContext("/zip/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] zip = zips.get(path.substring(path.lastIndexOf('/') + 1).replace(".zip", ""));
            send(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public void addPlugin(String packageName, byte[] zip) {
        zips.put(packageName, zip);
    }

    public String getInfoUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/info";
    }

    public String getZipUrl(String packageName) {
        String md5 = CommonUtils.getStreamMd5(new java.io.ByteArrayInputStream(zips.get(packageName)));
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/zip/" + md5 + "/" + packageName + ".zip";
    }

    public void stop() {
        server.stop(0);
    }
}
