package com.zentania.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside servers that the SDK posts forms to: the analytics collector
 * (AnalyticsParams.ANALYTICS_URL) and the crash-report endpoint (CrashReporter). It listens on
 * 127.0.0.1, accepts form POSTs on one path, keeps each form's fields and its headers, and answers
 * 200 as those servers do.
 */
public final class FormPostServer implements AutoCloseable {
    private final HttpServer server;
    private final String path;
    private final List<Map<String, String>> forms = new ArrayList<>();
    private final List<Map<String, String>> headers = new ArrayList<>();

    public FormPostServer(String path) throws IOException {
        this.path = path;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = decode(exchange.getRequestBody());
                Map<String, String> head = new LinkedHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> head.put(k.toLowerCase(), v.get(0)));
                synchronized (forms) {
                    forms.add(form);
                    headers.add(head);
                    forms.notifyAll();
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The URL that the SDK's setting is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The forms received so far, oldest first. */
    public List<Map<String, String>> forms() {
        synchronized (forms) {
            return new ArrayList<>(forms);
        }
    }

    public List<Map<String, String>> headers() {
        synchronized (forms) {
            return new ArrayList<>(headers);
        }
    }

    /** Waits up to timeoutMs until at least count forms have arrived; returns the forms. */
    public List<Map<String, String>> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (forms) {
            while (forms.size() < count && System.currentTimeMillis() < end) {
                forms.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(forms);
        }
    }

    private static Map<String, String> decode(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
