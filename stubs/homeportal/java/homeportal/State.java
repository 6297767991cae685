// Stand-in for the HomePortal cloud server (which commands real panels): in-memory users, panels, sessions.
package homeportal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Everything the stand-in knows, loaded from the seed file and changed by the commands (never written back).
 * Seed: {"voucher_level":"0", "vouchers":{code:level}, "users":[user], "panels":[panel]}; see README / seed.json.
 */
public final class State {
    public record Session(String user, String mac) {}

    public final JsonObject root;
    public final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Integer> failures = new HashMap<>();
    final Map<String, String[]> captchas = new HashMap<>();   // cookie -> {userId, answer}
    public String voucherLevel;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    private State(JsonObject root) {
        this.root = root;
        for (String k : new String[] {"users", "panels"}) if (!root.has(k)) root.add(k, new JsonArray());
        voucherLevel = str(root, "voucher_level", "0");
    }

    public static State load(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        return new State(JsonParser.parseString(text).getAsJsonObject());
    }

    public JsonArray users() { return root.getAsJsonArray("users"); }
    public JsonArray panels() { return root.getAsJsonArray("panels"); }
    public JsonObject user(String id) { return find(users(), "id", id); }
    public JsonObject panel(String mac) { return find(panels(), "mac", mac); }
    public JsonObject user(Session s) { return user(s.user()); }
    public JsonObject panel(Session s) { return panel(s.mac()); }

    /** The user's link to a panel: {"mac","master","favorite"}; null if not linked. */
    public JsonObject link(JsonObject user, String mac) { return find(arr(user, "panels"), "mac", mac); }

    public String newToken(String user, String mac) {
        String t = hex(16);
        sessions.put(t, new Session(user, mac));
        return t;
    }

    public String newId() { return String.valueOf(nextId++); }

    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    String captchaAnswerFor(String userId) {
        String answer = null;
        for (String[] c : captchas.values()) if (c[0].equals(userId)) answer = c[1];
        return answer;
    }

    // ---- small JSON helpers ----
    public static JsonObject find(JsonArray a, String key, String value) {
        if (a == null || value == null) return null;
        for (JsonElement e : a)
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key, null))) return e.getAsJsonObject();
        return null;
    }

    public static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** o[key] as an array, created empty if absent. */
    public static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** o[key] as an object, created empty if absent. */
    public static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }
}
