// Part of the stand-in for the app's backend (see BackendServer): the shared HTTP layer (routing, request parsing, JSON answers).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The shared HTTP layer: routing by path, request parsing (query string, form body, JSON body,
 * bearer token) and JSON answers. Every area (accounts, events, resellers, ...) registers its
 * paths on the {@link Router} in its own class.
 */
public final class Http {
    private Http() {}

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** An area of the API: registers its paths on the router. */
    public interface Area {
        void register(Router router);
    }

    /** Handles one call; the returned value is sent as JSON with status 200. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Thrown by handlers to answer with a status other than 200 and {success:false, message}. */
    public static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Maps "METHOD path" to handlers. Paths are given without the leading slash, e.g.
     * "api/SearchService/get", and matched case-insensitively, as the app spells the same service
     * with different cases.
     */
    public static class Router {
        private final Map<String, Handler> routes = new LinkedHashMap<>();
        private final Store store;

        Router(Store store) {
            this.store = store;
        }

        public Router get(String path, Handler h) {
            return add("GET", path, h);
        }

        public Router post(String path, Handler h) {
            return add("POST", path, h);
        }

        public Router add(String method, String path, Handler h) {
            routes.put(method + " " + norm(path), h);
            return this;
        }

        /** The registered routes, as "METHOD path" (lower-case path). */
        public Iterable<String> routes() {
            return routes.keySet();
        }

        private static String norm(String path) {
            String p = path.startsWith("/") ? path.substring(1) : path;
            if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            return p.toLowerCase(Locale.ROOT);
        }

        void dispatch(HttpExchange ex) throws IOException {
            int status = 200;
            Object result;
            try {
                String path = norm(ex.getRequestURI().getRawPath());
                String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                Handler h = routes.get(method + " " + path);
                if (h == null) {
                    boolean otherMethod = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
                    throw new HttpError(otherMethod ? 405 : 404, (otherMethod ? "Método não permitido: " : "Caminho desconhecido: ") + path);
                }
                Req req = new Req(ex, store, path);
                synchronized (store) {
                    // A bearer header that names no live session is refused on every path.
                    if (req.bearer() != null && store.userByToken(req.bearer()) == null) {
                        throw new HttpError(401, "Token inválido ou expirado.");
                    }
                    result = h.handle(req);
                }
            } catch (HttpError e) {
                status = e.status;
                result = fail(e.getMessage());
            } catch (JsonParseException e) {
                status = 400;
                result = fail("Corpo JSON inválido: " + e.getMessage());
            } catch (Exception e) {
                status = 500;
                result = fail("Erro interno: " + e);
            }
            send(ex, status, result);
        }
    }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One parsed request. */
    public static class Req {
        public final String path;
        public final String method;
        private final HttpExchange ex;
        private final Store store;
        private final Map<String, String> query;
        private final Map<String, String> form = new HashMap<>();
        private JsonElement json;

        Req(HttpExchange ex, Store store, String path) throws IOException {
            this.ex = ex;
            this.store = store;
            this.path = path;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            this.query = parseForm(ex.getRequestURI().getRawQuery());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            if (raw.startsWith("{") || raw.startsWith("[")) {
                json = JsonParser.parseString(raw);
            } else if (!raw.isEmpty() && (type.contains("x-www-form-urlencoded") || raw.contains("="))) {
                form.putAll(parseForm(raw)); // Volley StringRequest.getParams
            }
        }

        /** A query-string argument, or null. */
        public String q(String name) {
            return query.get(name);
        }

        public long qLong(String name, long def) {
            try {
                return Long.parseLong(q(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        /** A form-body or query-string argument, or null. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : q(name);
        }

        /**
         * The JSON object body (JsonObjectRequest); a form body is given as an object of strings.
         * Never null.
         */
        public JsonObject body() {
            if (json != null && json.isJsonObject()) return json.getAsJsonObject();
            JsonObject o = new JsonObject();
            form.forEach(o::addProperty);
            return o;
        }

        /** The JSON array body (JsonArrayRequest), never null. */
        public JsonArray bodyArray() {
            return json != null && json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The token of an "Authorization: Bearer <token>" header, or null. */
        public String bearer() {
            String h = header("Authorization");
            if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            String t = h.substring(7).trim();
            return t.isEmpty() ? null : t;
        }

        /** The user of the bearer token; 401 without a valid one. */
        public Store.User user() {
            Store.User u = bearer() == null ? null : store.userByToken(bearer());
            if (u == null) throw new HttpError(401, "Autenticação necessária.");
            return u;
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- JSON helpers ----

    /** Builds an object from key/value pairs: obj("success", true, "message", "ok"). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    public static JsonObject ok(String message, Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }

    public static JsonObject fail(String message, Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    /** A member, by its key exactly as the app spells it. */
    public static JsonElement get(JsonObject o, String key) {
        return o == null ? null : o.get(key);
    }

    public static String str(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static long lng(JsonObject o, String key, long def) {
        JsonElement e = get(o, key);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsLong();
        } catch (RuntimeException notWhole) {
            try {
                return (long) Double.parseDouble(e.getAsString().trim());
            } catch (RuntimeException notNumber) {
                return def;
            }
        }
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static JsonObject child(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
