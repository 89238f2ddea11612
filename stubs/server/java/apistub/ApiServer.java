/*
 * Part of the stand-in for the app's own HTTP API, which cannot be had here: the HTTP server
 * (the JDK's com.sun.net.httpserver on 127.0.0.1), routing, query/form parsing, headers and JSON out.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Small working replacement for the app's HTTP API: answers every path the app calls from the
 * seed data and the state kept in {@link Store}. Port: system property {@code api.port} (18765).
 */
public final class ApiServer {

    /** One API path: answers a Map (sent as a JSON object) or a {@link Reply}. */
    interface Route {
        Object call(Req r) throws Exception;
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static ApiServer running;
    private static Store store;
    private final HttpServer http;

    static {
        AccountApi.register(ROUTES);
        ContactApi.register(ROUTES);
        SearchApi.register(ROUTES);
        SavedSearchApi.register(ROUTES);
        NotificationsApi.register(ROUTES);
        CollectionsApi.register(ROUTES);
        ConnectApi.register(ROUTES);
        PlacesApi.register(ROUTES);
    }

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server once (later calls return the running one). */
    public static synchronized ApiServer start() {
        if (running == null) {
            try {
                running = new ApiServer(Integer.getInteger("api.port", 18765));
            } catch (IOException e) {
                throw new IllegalStateException("API stand-in could not start", e);
            }
        }
        store();
        return running;
    }

    /** Stops the server; the state is kept until {@link #reset()}. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /** Restores the seed state. */
    public static synchronized void reset() {
        store = Store.load();
    }

    /** The state, for tests (e.g. {@code ApiServer.store().addSearchNotification(...)}). */
    public static synchronized Store store() {
        if (store == null) {
            store = Store.load();
        }
        return store;
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL of the API, ending with "/". */
    public static String base() {
        return "http://127.0.0.1:" + (running != null ? running.port() : Integer.getInteger("api.port", 18765)) + "/";
    }

    public static void main(String[] args) {
        start();
        System.out.println("API stand-in listening on " + base());
    }

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            Store s = store();
            Req r = new Req(ex, s);
            Route route = ROUTES.get(r.path);
            if (route == null && r.path.startsWith("photos/")) {
                route = PlacesApi::photo;
            }
            if (route == null) {
                out = new Reply(404, map("message", "No such path: " + r.path));
            } else {
                synchronized (s) {
                    out = route.call(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = new Reply(500, map("message", String.valueOf(e)));
        }
        Reply rep = out instanceof Reply ? (Reply) out : new Reply(200, out);
        byte[] body = rep.bytes != null ? rep.bytes : GSON.toJson(rep.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A reply with its own status or bytes. */
    static final class Reply {
        final int status;
        final Object json;
        final byte[] bytes;
        final String type;

        Reply(int status, Object json) {
            this.status = status;
            this.json = json;
            this.bytes = null;
            this.type = "application/json; charset=utf-8";
        }

        Reply(byte[] bytes, String type) {
            this.status = 200;
            this.json = null;
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One request: path, query and form parameters merged, headers. */
    static final class Req {
        final String path;
        final Store store;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        private final com.sun.net.httpserver.Headers headers;

        Req(HttpExchange ex, Store store) throws IOException {
            this.store = store;
            path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
            headers = ex.getRequestHeaders();
        }

        private void parse(String q) {
            if (q == null) {
                return;
            }
            for (String kv : q.split("&")) {
                if (!kv.isEmpty()) {
                    int i = kv.indexOf('=');
                    String k = dec(i < 0 ? kv : kv.substring(0, i));
                    params.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : dec(kv.substring(i + 1)));
                }
            }
        }

        /** The first value of a parameter, trimmed; absent and the text "null" give "". */
        String p(String k) {
            List<String> v = params.get(k);
            String s = v == null || v.isEmpty() ? "" : v.get(0).trim();
            return s.equals("null") ? "" : s;
        }

        int i(String k) {
            return num(p(k));
        }

        String h(String k) {
            String v = headers.getFirst(k);
            return v == null ? "" : v.trim();
        }

        /** The contact named by x-app-userid whose secret is x-app-secret, else null. */
        Store.Contact me() {
            return store.auth(h("x-app-userid"), h("x-app-secret"));
        }
    }

    // ---- helpers shared by the area files ----

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** A cell typed by its N key. */
    static Map<String, Object> cell(String type, Object... kv) {
        Map<String, Object> m = map(kv);
        m.put("N", type);
        return m;
    }

    /** A section {"CELLS": [...]} with optional extra keys. */
    static Map<String, Object> section(List<?> cells, Object... kv) {
        Map<String, Object> m = map(kv);
        m.put("CELLS", cells);
        return m;
    }

    /** The session-expired answer (api.md 3.2). */
    static Map<String, Object> expired() {
        return map("C", 512, "E", "Session Expired", "M", "Your session has expired. Please log in again.");
    }

    /** Leading integer of a text ("450,000" gives 450000, "12.0" gives 12), 0 if none. */
    static int num(String s) {
        String d = s == null ? "" : s.split("\\.")[0].replaceAll("[^0-9-]", "");
        try {
            return d.isEmpty() ? 0 : Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(long v) {
        return String.format(Locale.US, "$%,d", v);
    }

    static String date(long ms) {
        return new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US).format(new Date(ms));
    }

    static boolean yes(String v) {
        return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("true") || v.equals("1");
    }
}
