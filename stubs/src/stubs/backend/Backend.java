package stubs.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the backend API (ServerConfig's host, HTTPS on port 443) and the tracking server
 * (FulongTracker's host, HTTP on port 80), on 127.0.0.1: stubs/hosts points their names here and
 * stubs/backend.p12 holds the API's certificate, which the test JVM trusts (see pom.xml's argLine).
 * The API keeps devices, accounts and tokens in memory: POST /device registers a device, POST
 * /service makes a token for a registered device, PUT /service sets a token's info, GET
 * /service/{token}[?category=n] gives a token. /service needs basic auth; an account's password is
 * the one it first came with. Replies are {"result": code, "data": {...}} with ResponseCodes' codes.
 * The tracking GET /api/fulong records its Referer.
 */
public class Backend implements Closeable {
    /** The Referer of each tracking GET, oldest first. */
    public final List<String> referers = new CopyOnWriteArrayList<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
    private final HttpsServer api;
    private final HttpServer tracking;

    public Backend() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", this::api);
        api.start();
        tracking = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        tracking.createContext("/api/fulong", exchange -> {
            referers.add(String.valueOf(exchange.getRequestHeaders().getFirst("Referer")));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tracking.start();
    }

    private void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, Object> token = null;
        int result;
        if ("POST".equals(method) && "/device".equals(path)) {
            boolean complete = form.get("dev_uuid") != null && form.get("name") != null;
            result = complete ? 20200 : 40422;
            if (complete) {
                devices.put(form.get("dev_uuid"), form.get("name"));
            }
        } else if (!path.startsWith("/service")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            result = 41401;
        } else if ("POST".equals(method)) {
            String code = form.containsKey("token") ? form.get("token") : String.valueOf(100000 + tokens.size());
            if (!devices.containsKey(String.valueOf(form.get("dev_uuid")))) {
                result = 42404;
            } else if (tokens.containsKey(code)) {
                result = 40409;
            } else {
                token = new LinkedHashMap<>();
                token.put("token", code);
                token.put("category", Integer.parseInt(form.get("category")));
                token.put("kind", Integer.parseInt(form.get("kind")));
                token.put("status", "1".equals(form.get("status")));
                tokens.put(code, token);
                result = 20200;
            }
        } else if ("PUT".equals(method)) {
            token = tokens.get(String.valueOf(form.get("token")));
            result = token == null ? 40416 : 20200;
            if (token != null) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("name", form.get("name"));
                info.put("desc", form.get("desc"));
                info.put("start_time", form.get("start_time"));
                info.put("duration", Integer.parseInt(form.get("duration")));
                token.put("kind", Integer.parseInt(form.get("kind")));
                token.put("status", "1".equals(form.get("status")));
                token.put("info", info);
            }
        } else {
            token = tokens.get(path.replaceFirst("^/service/?", ""));
            String category = query.get("category");
            if (token == null || (category != null && !category.equals(String.valueOf(token.get("category"))))) {
                token = null;
            }
            result = token == null ? 40416 : 20200;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", result);
        if (token != null) {
            reply.put("data", token);
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(accounts.computeIfAbsent(pair[0], user -> pair[1]));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    @Override
    public void close() {
        api.stop(0);
        tracking.stop(0);
    }
}
