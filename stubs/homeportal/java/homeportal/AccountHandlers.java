// Stand-in for the HomePortal cloud server (which commands real panels): account commands of register/ and login/ that Handlers lacks.
package homeportal;

import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.str;

import com.google.gson.JsonObject;
import homeportal.HomePortalServer.ApiError;
import homeportal.HomePortalServer.Req;
import homeportal.HomePortalServer.Route;
import java.util.Map;

/** register/ipcam (a new user with a VDP doorbell) and installer/login_m2m (Secom installer login). */
final class AccountHandlers {
    private AccountHandlers() {}

    static void register(Map<String, Route> m) {
        Handlers.pub(m, "POST register/ipcam", AccountHandlers::registerIpcam);
        Handlers.pub(m, "POST installer/login_m2m", AccountHandlers::installerLogin);
    }

    /** Like register/panel, but the device is a doorbell (xml_version 6, type VDP). */
    private static Object registerIpcam(Req r, State s) throws ApiError {
        String id = r.need("id"), mac = r.need("mac").toLowerCase();
        if (s.user(id) != null) throw new ApiError(409, "023", "user id exists");
        if (!mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) throw new ApiError(404, "015", "wrong mac");
        if (!r.s("passwd").equals(r.s("passwd_confirm"))) throw new ApiError(400, "012", "passwords differ");
        if (s.panel(mac) != null) throw new ApiError(405, "025", "doorbell already has a master");
        s.panels().add(Handlers.jo("mac", mac, "name", r.p.getOrDefault("panel_name", "VDP"), "xml_version", "6",
                "fw_version", "VDP 1.0.0", "type", "VDP"));
        JsonObject u = Handlers.jo("id", id, "user_id", s.newId(), "mail_address", r.s("mail"), "dealer_id", r.s("dealer"));
        Handlers.setPassword(u, r.s("passwd"), r.s("pw_encrypted"));
        arr(u, "panels").add(Handlers.jo("mac", mac, "master", "1", "favorite", "0"));
        s.users().add(u);
        return ok(null);
    }

    /** Form user_id, user_code (the panel's installation code), password: a session on that user's panel. */
    private static Object installerLogin(Req r, State s) throws ApiError {
        JsonObject u = s.user(r.need("user_id"));
        if (u == null || !Handlers.passwordMatches(u, r.s("password"), r.s("pw_encrypted")))
            throw new ApiError(406, "011", "wrong id or password");
        for (var e : arr(u, "panels")) {
            String mac = str(e.getAsJsonObject(), "mac", "");
            if (r.s("user_code").equals(str(s.panel(mac), "installation_code", null))) {
                JsonObject o = Handlers.loginResponse(r, s, u, mac);
                o.getAsJsonObject("data").addProperty("is_bio_activated", str(u, "is_bio_activated", "0"));
                return o;
            }
        }
        throw new ApiError(406, "011", "wrong installer code");
    }
}
