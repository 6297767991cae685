// Stand-in for the HomePortal cloud server (which commands real panels): healthcare commands of the tabs (history, user names).
package homeportal;

import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import homeportal.HomePortalServer.Route;
import java.util.Map;

/** Panel seed keys: "medicals" (last records, each with "measurement" per user), "medical_history", "medical_users" ({area, zone, user, name, ...}). */
final class TabsHandlers {
    private TabsHandlers() {}

    static void register(Map<String, Route> m) {
        // MEDICAL_GET_HISTORY {area, zone, user}: that user's records of the device, oldest first
        Handlers.auth(m, "GET medical/history", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(Handlers.panel(r, s), "medical_history"))
                if (sameDevice(e.getAsJsonObject(), r.s("area"), r.s("zone")) && str(e.getAsJsonObject(), "user", "0").equals(r.s("user"))) out.add(e);
            return ok(out);
        });
        // MEDICAL_POST_USER_NAME {area, zone, user_name1..4}: names users 0..3 of the device (also in its last records)
        Handlers.auth(m, "POST medical/user_name", (r, s) -> {
            JsonObject p = Handlers.panel(r, s);
            for (int i = 0; i < 4; i++) {
                if (!r.p.containsKey("user_name" + (i + 1))) continue;
                String user = String.valueOf(i), name = r.s("user_name" + (i + 1));
                JsonObject u = null;
                for (JsonElement e : arr(p, "medical_users"))
                    if (sameDevice(e.getAsJsonObject(), r.s("area"), r.s("zone")) && str(e.getAsJsonObject(), "user", "").equals(user)) u = e.getAsJsonObject();
                if (u == null) {
                    u = Handlers.jo("area", r.s("area"), "zone", r.s("zone"), "user", user, "mac", "", "sex", "", "age", "", "height", "", "extension", "");
                    arr(p, "medical_users").add(u);
                }
                u.addProperty("name", name);
                for (JsonElement e : arr(p, "medicals"))
                    if (sameDevice(e.getAsJsonObject(), r.s("area"), r.s("zone")))
                        for (JsonElement x : arr(e.getAsJsonObject(), "measurement"))
                            if (str(x.getAsJsonObject(), "user", "").equals(user)) x.getAsJsonObject().addProperty("name", name);
            }
            return ok(null);
        });
    }

    static boolean sameDevice(JsonObject o, String area, String zone) {
        return str(o, "area", "").equals(area) && str(o, "zone", "").equals(zone);
    }
}
