// Stand-in for the HomePortal cloud server (which commands real panels): plain HTTP on 127.0.0.1, paths under /v2/.
package homeportal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Starts with {@link #start(int, String)}; answers the app's HomePortalCommands ("METHOD path" routes, see Handlers). */
public final class HomePortalServer {
    public static final String PREFIX = "/v2/";
    static final int LATENCY_MS = 100;

    /** One command: returns a full JSON envelope (see {@link #ok}) or a {@link Raw} body; throws {@link ApiError} to refuse. */
    public interface Handler { Object handle(Req r, State s) throws Exception; }

    /** A route: handler plus whether the "token" header must name a live session. */
    record Route(Handler h, boolean needsToken) {}

    /** Non-JSON answer (PNG images). */
    record Raw(String contentType, byte[] body, Map<String, String> headers) {}

    /** Refusal: HTTP status plus the app's 3-digit body code, e.g. 406/"011" for a wrong password. */
    public static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status; final String code; final transient JsonElement data;
        public ApiError(int status, String code, String message) { this(status, code, message, null); }
        public ApiError(int status, String code, String message, JsonElement data) {
            super(message); this.status = status; this.code = code; this.data = data;
        }
    }

    /** A parsed request: query, form and JSON body params merged into {@code p} (non-string JSON values kept as JSON text). */
    public static final class Req {
        public String method, path, arg = "", baseUrl;
        public final Map<String, String> p = new LinkedHashMap<>();
        public JsonElement json;
        public Headers headers;
        public State.Session session;
        public String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        public String need(String k) throws ApiError {
            String v = p.get(k);
            if (v == null || v.isEmpty()) throw new ApiError(400, "001", "missing parameter " + k);
            return v;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Map<String, Route> routes = new HashMap<>();

    private HomePortalServer(int port, String seedPath) throws IOException {
        state = State.load(seedPath);
        Handlers.register(routes);
        HaHandlers.register(routes);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "homeportal-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the given seed JSON file. */
    public static HomePortalServer start(int port, String seedPath) throws IOException {
        return new HomePortalServer(port, seedPath);
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }
    public int port() { return http.getAddress().getPort(); }
    /** The value R.string.base_url should have, e.g. "http://127.0.0.1:18080/v2/". */
    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }
    public State state() { return state; }
    /** Test hook: the service-plan level VOUCHER_LEVEL(_GET) answers ("0" = unpaid). */
    public void setVoucherLevel(String level) { synchronized (state) { state.voucherLevel = level; } }
    /** Test hook: the answer of the last captcha image served for a user (null if none). */
    public String captchaAnswer(String userId) { synchronized (state) { return state.captchaAnswerFor(userId); } }

    public static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.addProperty("code", "000");
        o.addProperty("message", "OK");
        if (data != null) o.add("data", data);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(LATENCY_MS);   // a network's delay: screens lay out before their answers come, as on a device
            String full = ex.getRequestURI().getPath();
            if (!full.startsWith(PREFIX)) { send(ex, 404, error("404", "not under " + PREFIX, null)); return; }
            Req r = parse(ex, full.substring(PREFIX.length()));
            Route route = routes.get(r.method + " " + r.path);
            if (route == null) {   // bare-path commands with a trailing id, e.g. room/image/<roomId>
                int slash = r.path.lastIndexOf('/');
                if (slash > 0) {
                    route = routes.get(r.method + " " + r.path.substring(0, slash));
                    if (route != null) { r.arg = r.path.substring(slash + 1); r.path = r.path.substring(0, slash); }
                }
            }
            if (route == null) { send(ex, 404, error("404", "unknown command " + r.method + " " + r.path, null)); return; }
            Object out;
            synchronized (state) {
                if (route.needsToken()) {
                    r.session = state.sessions.get(ex.getRequestHeaders().getFirst("token"));
                    if (r.session == null) throw new ApiError(401, "999", "token expired");
                }
                out = route.h().handle(r, state);
            }
            if (out instanceof Raw raw) {
                raw.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
                ex.getResponseHeaders().set("Content-Type", raw.contentType());
                ex.sendResponseHeaders(200, raw.body().length);
                ex.getResponseBody().write(raw.body());
            } else {
                send(ex, 200, (JsonObject) out);
            }
        } catch (ApiError e) {
            send(ex, e.status, error(e.code, e.getMessage(), e.data));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error("500", String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(String code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = new GsonBuilder().disableHtmlEscaping().create().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private Req parse(HttpExchange ex, String path) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        r.headers = ex.getRequestHeaders();
        r.baseUrl = baseUrl();
        parseForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.isEmpty() || type.startsWith("multipart/")) return r;
        if (type.contains("json") || body.startsWith("{")) {
            try {
                r.json = JsonParser.parseString(body);
                if (r.json.isJsonObject())
                    for (Map.Entry<String, JsonElement> e : r.json.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        r.p.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
            } catch (RuntimeException bad) { parseForm(body, r.p); }
        } else {
            parseForm(body, r.p);
        }
        return r;
    }

    /** a=1&b=2 into map; a repeated key ("eventId[]") keeps all values joined by ",". */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = dec(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : dec(pair.substring(eq + 1));
            into.merge(k, v, (a, b) -> a + "," + b);
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** java homeportal.HomePortalServer [port=18080] [seed=stubs/homeportal/seed.json] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String seed = args.length > 1 ? args[1] : "stubs/homeportal/seed.json";
        HomePortalServer s = start(port, seed);
        System.out.println("HomePortal stand-in listening on " + s.baseUrl() + " (seed " + seed + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
