package com.solvetra.data_collector_http;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the BI log server (which can't be had), on 127.0.0.1: it keeps each log entry that
 * LogBuilder posts, in order. Point the app at it with the setting "datacollector.server" = getUrl().
 */
public class LogServer {

    private final HttpServer server;
    private final List<String> entries = new CopyOnWriteArrayList<>();

    public LogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }
            entries.add(body.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    public List<String> getEntries() {
        return entries;
    }

    public void stop() {
        server.stop(0);
    }
}
