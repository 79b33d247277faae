// Stand-in for the conference API (http://<host>:8002/ in the apps; stubs/hosts points those host names at
// this machine). It serves on port 8002 of the address stubs/hosts gives (127.0.0.1) from the data files in stubs/data, and keeps the devices and
// promotion visits posted to it while it runs.
package com.valmerel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final Pattern EVENT = Pattern.compile("/event/([^/]+)");
    private static final Pattern EVENT_PROMOTIONS = Pattern.compile("/event/([^/]+)/promotion");
    private static final Pattern SESSION = Pattern.compile("/m/event/([^/]+)/session/([^/]+)");
    private static final Pattern MEMBER = Pattern.compile("/m/event/([^/]+)/memberId/([^/]+)");
    private static final Pattern PROMOTION = Pattern.compile("/promotion/([^/]+)");
    private static final Pattern VISIT = Pattern.compile("/promotion/([^/]+)/visit");

    private static HttpServer server;
    /** token -> the device fields it was registered with */
    public static final Map<String, Map<String, String>> devices = new HashMap<>();
    /** promotionId + "|" + token */
    private static final Set<String> visits = new HashSet<>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            // the address stubs/hosts gives the API's host names (127.0.0.1)
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 8002), 0);
        } catch (BindException e) {
            return; // already serving in this JVM
        }
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Matcher m;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path.equals("/device_info")) {
                    registerDevice(exchange, form);
                } else if ((m = VISIT.matcher(path)).matches() && promotion(m.group(1), null) != null) {
                    synchronized (visits) {
                        visits.add(m.group(1) + "|" + form.getOrDefault("token", ""));
                    }
                    JsonObject visit = new JsonObject();
                    visit.addProperty("promotionId", m.group(1));
                    visit.addProperty("token", form.get("token"));
                    send(exchange, 200, visit);
                } else {
                    send(exchange, 404, error("not found: " + path));
                }
            } else if ((m = EVENT_PROMOTIONS.matcher(path)).matches()) {
                JsonArray list = new JsonArray();
                for (JsonElement p : load("promotions.json").getAsJsonArray()) {
                    if (p.getAsJsonObject().get("event").getAsString().equals(m.group(1))) {
                        list.add(promotion(p.getAsJsonObject().get("promotionId").getAsString(), query.get("token")));
                    }
                }
                send(exchange, 200, list);
            } else if ((m = EVENT.matcher(path)).matches()) {
                JsonElement event = load("events.json").getAsJsonObject().get(m.group(1));
                send(exchange, event == null ? 404 : 200, event == null ? error("unknown event " + m.group(1)) : event);
            } else if ((m = SESSION.matcher(path)).matches()) {
                JsonObject session = session(m.group(1), m.group(2));
                send(exchange, session == null ? 404 : 200, session == null ? error("unknown session " + m.group(2)) : session);
            } else if ((m = MEMBER.matcher(path)).matches()) {
                JsonArray list = new JsonArray();
                JsonObject members = load("members.json").getAsJsonObject().getAsJsonObject(m.group(1));
                if (members != null && members.has(m.group(2))) {
                    for (JsonElement id : members.getAsJsonArray(m.group(2))) {
                        list.add(session(m.group(1), id.getAsString()));
                    }
                }
                send(exchange, 200, list);
            } else if ((m = PROMOTION.matcher(path)).matches()) {
                JsonObject promotion = promotion(m.group(1), query.get("token"));
                send(exchange, promotion == null ? 404 : 200, promotion == null ? error("unknown promotion " + m.group(1)) : promotion);
            } else {
                sendFile(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // stores the device and answers with it and the latest app version for its bundle
    private static void registerDevice(HttpExchange exchange, Map<String, String> form) throws IOException {
        synchronized (devices) {
            devices.put(form.get("token"), form);
        }
        JsonObject device = new Gson().toJsonTree(form).getAsJsonObject();
        device.add("apps", load("apps.json").getAsJsonObject().get(form.get("bundle")));
        send(exchange, 200, device);
    }

    private static JsonObject session(String event, String sessionId) throws IOException {
        for (JsonElement s : load("sessions.json").getAsJsonArray()) {
            JsonObject session = s.getAsJsonObject();
            if (session.get("event").getAsString().equals(event)
                    && session.getAsJsonObject("session").get("id").getAsString().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    private static JsonObject promotion(String promotionId, String token) throws IOException {
        for (JsonElement p : load("promotions.json").getAsJsonArray()) {
            JsonObject promotion = p.getAsJsonObject();
            if (promotion.get("promotionId").getAsString().equals(promotionId)) {
                synchronized (visits) {
                    promotion.addProperty("visit", visits.contains(promotionId + "|" + (token == null ? "" : token)));
                }
                return promotion;
            }
        }
        return null;
    }

    // /files/resource/a.pdf and /abstract/a.pdf are served from stubs/data/files/resource/a.pdf and .../abstract/a.pdf
    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        Path file = DATA.resolve("files").resolve(path.replaceFirst("^/files/", "/").substring(1)).normalize();
        if (!file.startsWith(DATA.resolve("files")) || !Files.isRegularFile(file)) {
            send(exchange, 404, error("not found: " + path));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonElement load(String name) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(DATA.resolve(name)), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
