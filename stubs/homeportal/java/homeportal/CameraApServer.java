// Stand-in for a camera's own access point web server (http://192.168.88.1/action/* on a real VDP/IP camera):
// plain HTTP on 127.0.0.1, answering the VDPCommands the Wi-Fi setup wizard sends while the phone is on the camera's AP.
package homeportal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link #start(int, String...)} with the networks the camera sees ("ssid/auth_mode/encryp_type", e.g. "Home/WPA2PSK/AES").
 * wirelessConnect keeps the Wi-Fi the user chose (refused, result 0, for an SSID the camera does not see or a missing
 * password on a secured one); wirelessPost saves it; doLearn joins the camera to the panel under a name; reset restarts it.
 */
public final class CameraApServer {
    private final HttpServer http;
    private final JsonArray aps = new JsonArray();
    /** Last wirelessConnect form, the saved Wi-Fi (wirelessPost), the doLearn form; null until sent. */
    public volatile Map<String, String> connect, saved, learned;
    public volatile int resets;

    private CameraApServer(int port, String... networks) throws IOException {
        for (String n : networks) {
            String[] f = n.split("/");
            aps.add(Handlers.jo("ssid", f[0], "auth_mode", f[1], "encryp_type", f[2], "signal_level", "80"));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/action/", this::serve);
        http.start();
    }

    public static CameraApServer start(int port, String... networks) throws IOException {
        return new CameraApServer(port, networks);
    }

    public void stop() { http.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/action/".length());
        Map<String, String> p = new LinkedHashMap<>();
        HomePortalServer.parseForm(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!body.startsWith("{")) HomePortalServer.parseForm(body, p);
        }
        JsonObject out = new JsonObject();
        boolean ok = true;
        synchronized (this) {
            switch (ex.getRequestMethod() + " " + action) {
                case "GET wlSiteSurveyList" -> out.add("aps", aps.deepCopy());
                case "POST wirelessConnect" -> {
                    JsonObject ap = State.find(aps, "ssid", p.get("ssid"));
                    ok = ap != null && (State.str(ap, "auth_mode", "OPEN").equals("OPEN") || !p.getOrDefault("wpapsk", "").isEmpty());
                    if (ok) connect = p;
                }
                case "POST wirelessPost" -> {
                    ok = connect != null && connect.get("ssid").equals(p.get("ssid"));
                    if (ok) saved = p;
                }
                case "POST doLearn" -> {
                    ok = saved != null && !p.getOrDefault("dev_name", "").isEmpty();
                    if (ok) learned = p;
                }
                case "GET reset" -> resets++;
                default -> { send(ex, 404, out); return; }
            }
        }
        out.addProperty("result", ok ? 1 : 0);
        send(ex, 200, out);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
