// Stand-in for the HomePortal cloud server (which commands real panels): the drawer menu's commands (accounts, codes, reports, ...).
package homeportal;

import static homeportal.Handlers.jo;
import static homeportal.Handlers.list;
import static homeportal.Handlers.removeIf;
import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.find;
import static homeportal.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import homeportal.HomePortalServer.ApiError;
import homeportal.HomePortalServer.Handler;
import homeportal.HomePortalServer.Req;
import homeportal.HomePortalServer.Route;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Routes of the right drawer's screens; registered after Handlers. */
final class DrawerHandlers {
    static final int SLAVE_LIMIT = 4;

    private DrawerHandlers() {}

    static void register(Map<String, Route> m) {
        // ---- slave accounts: add, link, edit, delete (the session's panel) ----
        auth(m, "POST register/user", (r, s) -> {
            String id = r.need("id");
            if (s.user(id) != null) throw new ApiError(409, "023", "user id exists");
            if (!r.s("passwd").equals(r.s("passwd_confirm"))) throw new ApiError(400, "012", "passwords differ");
            JsonObject u = jo("id", id, "user_id", s.newId(), "mail_address", r.s("mail"));
            Handlers.setPassword(u, r.s("passwd"), r.s("pw_encrypted"));
            arr(u, "panels").add(jo("mac", r.session.mac(), "master", "0", "favorite", "0"));
            s.users().add(u);
            return ok(null);
        });
        auth(m, "POST register/link_user", (r, s) -> {
            JsonObject u = s.user(r.need("id"));
            if (u == null) throw new ApiError(404, "013", "user not found");
            if (s.failures.getOrDefault(r.s("id"), 0) >= Handlers.MAX_LOGIN_FAILURES) throw new ApiError(406, "018", "account locked, captcha required");
            if (!Handlers.passwordMatches(u, r.s("passwd"), r.s("pw_encrypted"))) {
                if (s.failures.merge(r.s("id"), 1, Integer::sum) >= Handlers.MAX_LOGIN_FAILURES) throw new ApiError(406, "018", "account locked, captcha required");
                throw new ApiError(406, "011", "wrong password");
            }
            if (s.link(u, r.session.mac()) != null) throw new ApiError(409, "020", "already linked");
            arr(u, "panels").add(jo("mac", r.session.mac(), "master", "0", "favorite", "0"));
            return ok(null);
        });
        auth(m, "PUT register/user", (r, s) -> {
            JsonObject u = find(s.users(), "user_id", r.need("user_id"));
            if (u == null) throw new ApiError(404, "013", "user not found");
            r.p.forEach((k, v) -> {
                if (k.equals("mail")) u.addProperty("mail_address", v);
                else if (k.equals("passwd")) Handlers.setPassword(u, v, r.s("pw_encrypted"));
                else if (!k.equals("user_id") && !k.equals("pw_encrypted")) u.addProperty(k, v);
            });
            return ok(null);
        });
        auth(m, "DELETE register/user", (r, s) -> {   // user_id: "a, b, " (ids of the users)
            Set<String> ids = new HashSet<>();
            for (String x : r.need("user_id").split(",")) if (!x.trim().isEmpty()) ids.add(x.trim());
            for (JsonElement e : s.users()) {
                JsonObject u = e.getAsJsonObject();
                if (ids.contains(str(u, "id", "")) || ids.contains(str(u, "user_id", "")))
                    removeIf(arr(u, "panels"), l -> r.session.mac().equals(str(l.getAsJsonObject(), "mac", "")));
            }
            return ok(null);
        });

        // ---- codes: the master code checks a role change; MASTER_CODE_POST sets it ----
        auth(m, "POST auth/change_role", (r, s) -> {
            JsonObject p = s.panel(r.session);
            String code = r.need("code"), master = str(p, "master_code", null);
            boolean match = code.equals(master) || find(arr(p, "pin_codes"), "user_code", code) != null;
            JsonObject o = new JsonObject();
            o.addProperty("isMatch", match);
            o.addProperty("isMaster", code.equals(master));
            return ok(o);
        });
        auth(m, "POST panel/master_code", (r, s) -> {   // a master code may not be one of the PIN codes
            if (find(arr(s.panel(r.session), "pin_codes"), "user_code", r.need("code")) != null) throw new ApiError(400, "996", "the master code is a PIN code");
            s.panel(r.session).addProperty("master_code", r.need("code"));
            return ok(null);
        });

        // ---- notification reports: push level, VDP calls, e-mail and SMS receivers ----
        auth(m, "GET user/report_settings", (r, s) -> {
            JsonObject u = s.user(r.session), o = new JsonObject();
            o.add("pn_report_settings", jo("send_pn_report", str(u, "send_pn_report", "3"), "send_voip_report", str(u, "send_voip_report", "3")));
            JsonArray sms = new JsonArray(), mail = new JsonArray();
            sms.add(jo("mobile_phone", str(u, "mobile_phone", ""), "send_sms_report", str(u, "send_SMS_report", "0")));
            for (JsonElement e : arr(u, "extra_sms")) sms.add(jo("mobile_phone", str(e.getAsJsonObject(), "mobile_phone", ""), "send_sms_report", str(e.getAsJsonObject(), "send_SMS_report", "")));
            mail.add(jo("mail_address", str(u, "mail_address", ""), "send_email_report", str(u, "send_email_report", "3")));
            for (JsonElement e : arr(u, "extra_mail")) mail.add(jo("mail_address", str(e.getAsJsonObject(), "mail_address", ""), "send_email_report", str(e.getAsJsonObject(), "send_email_report", "")));
            o.add("sms_report_settings", sms);
            o.add("email_report_settings", mail);
            return ok(o);
        });
        auth(m, "POST user/pushed", (r, s) -> {
            JsonObject u = s.user(r.session);
            if (r.p.containsKey("level")) u.addProperty("send_pn_report", r.s("level"));
            if (r.p.containsKey("voip_level")) u.addProperty("send_voip_report", r.s("voip_level"));
            return ok(null);
        });
        extraReports(m, "mail", "mail_address", "send_email_report", "emailReportSettings", "mailAddress", "sendEmailReport");
        extraReports(m, "sms", "mobile_phone", "send_SMS_report", "smsReportSettings", "mobilePhone", "sendSmsReport");

        // ---- geofencing: the phone reports entering (1) or leaving (2) the panel's fence, signed with the user's credentials ----
        auth(m, "POST panel/geofencing_status", (r, s) -> {
            JsonObject u = s.user(r.need("account"));
            if (u == null || !Handlers.passwordMatches(u, r.s("password"), "")) throw new ApiError(406, "011", "wrong id or password");
            JsonObject l = s.link(u, r.need("mac"));
            if (l == null) throw new ApiError(404, "015", "panel not linked to this user");
            l.addProperty("geofencing_status", r.need("status"));
            return ok(null);
        });

        // ---- Secom private group: the panels of the user's group, switch to one ----
        auth(m, "GET panel/private_group", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(s.user(r.session), "panels")) {
                JsonObject l = e.getAsJsonObject(), p = s.panel(str(l, "mac", ""));
                if (p != null) out.add(jo("mac", str(p, "mac", ""), "gatewayName", str(l, "name", str(p, "name", "")),
                        "accessLevel", str(l, "master", "1").equals("1") ? "0" : "1"));   // 0: all, 1: semi access
            }
            JsonObject o = new JsonObject();
            o.add("gatewayList", out);
            return ok(o);
        });
        auth(m, "POST panel/private_group", (r, s) -> {
            String mac = r.need("mac");
            if (s.link(s.user(r.session), mac) == null) throw new ApiError(404, "015", "panel not linked to this user");
            JsonObject o = ok(jo("mac", mac));
            o.addProperty("token", s.newToken(r.session.user(), mac));
            return o;
        });

        // ---- GX reporting: the panel's SCAIP account ----
        auth(m, "GET register/scaip", (r, s) -> {
            JsonObject sc = State.obj(s.panel(r.session), "scaip");
            for (String k : new String[] {"scaip_no", "default_phone_number", "activate", "server_ip", "server_port"}) if (!sc.has(k)) sc.addProperty(k, "");
            return ok(sc);
        });
        auth(m, "POST register/scaip", (r, s) -> {
            JsonObject sc = State.obj(s.panel(r.session), "scaip");
            r.p.forEach(sc::addProperty);
            sc.addProperty("activate", "1");
            return ok(null);
        });

        // ---- GX BRPD: bind a Bluetooth panic button by its RF id ----
        auth(m, "POST brpd/bind_rf", (r, s) -> {
            String rf = r.need("rf_id");
            if (rf.length() != 10 && rf.length() != 14) throw new ApiError(400, "001", "wrong rf id");
            JsonObject p = s.panel(r.session);
            JsonObject d = jo("device_id", "RD:" + rf.substring(0, 7).toLowerCase() + "0",   // the id the app keeps for it
                    "name", "BRPD", "type", "device_type.brpd", "area", "1",
                    "no", String.valueOf(arr(p, "devices").size() + 1), "rf_id", rf);
            arr(p, "devices").add(d);
            return ok(jo("area", str(d, "area", "1"), "zone", str(d, "no", "")));
        });
    }

    /**
     * user/{kind}_report: GET lists the extra receivers {id, name, value, level}; POST sets the main level (main_level),
     * adds or edits receivers ({settingsKey}: [{id, name, valueKey, levelKey}]) or deletes them (extra_mail/extra_phone).
     */
    private static void extraReports(Map<String, Route> m, String kind, String value, String level, String settingsKey, String valueKey, String levelKey) {
        String listKey = "extra_" + kind, removeKey = kind.equals("mail") ? "extra_mail" : "extra_phone";
        auth(m, "GET user/" + kind + "_report", (r, s) -> ok(arr(s.user(r.session), listKey)));
        auth(m, "POST user/" + kind + "_report", (r, s) -> {
            JsonObject u = s.user(r.session);
            JsonArray extras = arr(u, listKey);
            if (r.p.containsKey(removeKey)) {
                Set<String> gone = new HashSet<>(list(r, removeKey));
                removeIf(extras, e -> gone.contains(str(e.getAsJsonObject(), value, "")));
            } else if (r.p.containsKey(settingsKey)) {
                for (JsonElement e : JsonParser.parseString(r.s(settingsKey)).getAsJsonArray()) {
                    JsonObject in = e.getAsJsonObject(), x = find(extras, "id", str(in, "id", ""));
                    if (x == null) { x = jo("id", s.newId()); extras.add(x); }
                    x.addProperty("name", str(in, "name", ""));
                    x.addProperty(value, str(in, valueKey, ""));
                    x.addProperty(level, str(in, levelKey, "3"));
                }
            } else {
                u.addProperty(level, r.need("main_level"));
            }
            return ok(null);
        });
    }

    private static void auth(Map<String, Route> m, String key, Handler h) { m.put(key, new Route(h, true)); }
}
