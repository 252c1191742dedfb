package com.zentania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad network that AdUnitLoader asks for ad units
 * (http://api.adnetwork.example/v1/ad-units/ in the code). It listens on 127.0.0.1 and serves
 * from a folder of files (stubs/adnetwork):
 * GET /v1/ad-units/ID answers units/ID.json (network_ad_unit_id, type, extras) as JSON, with
 * "{base}" in it replaced by this server's address so that the media URLs point here; GET
 * /media/NAME answers media/NAME. Anything else is 404 with {"message": ...}, as the network
 * reports errors. It keeps the paths asked for.
 */
public final class AdNetworkServer implements AutoCloseable {
    private static final String UNITS = "/v1/ad-units/";
    private static final String MEDIA = "/media/";

    private final HttpServer server;
    private final File root;
    private final List<String> requests = new ArrayList<>();

    public AdNetworkServer() throws IOException {
        this(new File("stubs/adnetwork"));
    }

    public AdNetworkServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base URL of the ad units, what the SDK's setting com.zentania.sdk.adNetworkUrl takes. */
    public String unitsUrl() {
        return base() + UNITS;
    }

    /** The paths asked for so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", error("Only GET is served"));
        } else if (path.startsWith(UNITS) && isName(path.substring(UNITS.length()))) {
            String id = path.substring(UNITS.length());
            File unit = new File(root, "units/" + id + ".json");
            if (unit.isFile()) {
                String json = new String(Files.readAllBytes(unit.toPath()), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", json.replace("{base}", base()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "application/json", error("No ad unit with id " + id));
            }
        } else if (path.startsWith(MEDIA) && isName(path.substring(MEDIA.length()))) {
            File media = new File(root, "media/" + path.substring(MEDIA.length()));
            if (media.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(media.toPath()));
            } else {
                send(exchange, 404, "application/json", error("No media " + path));
            }
        } else {
            send(exchange, 404, "application/json", error("Nothing at " + path));
        }
    }

    /** A plain file name: no folders, so nothing outside the folder is served. */
    private static boolean isName(String name) {
        return name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".");
    }

    private static byte[] error(String message) {
        return ("{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
