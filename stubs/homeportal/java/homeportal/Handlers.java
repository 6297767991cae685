// Stand-in for the HomePortal cloud server (which commands real panels): one handler per app command.
package homeportal;

import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.find;
import static homeportal.State.obj;
import static homeportal.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import homeportal.HomePortalServer.ApiError;
import homeportal.HomePortalServer.Handler;
import homeportal.HomePortalServer.Raw;
import homeportal.HomePortalServer.Req;
import homeportal.HomePortalServer.Route;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/** Route table: "METHOD path" (path after /v2/) -> handler. Paths match the app's HomePortalCommands closures. */
final class Handlers {
    static final int MAX_LOGIN_FAILURES = 3;
    static final int EVENTS_PER_PAGE = 20;

    private Handlers() {}

    static void register(Map<String, Route> m) {
        // ---- auth / account (no token) ----
        pub(m, "POST auth/login", Handlers::login);
        pub(m, "GET user/captcha", Handlers::captchaImage);
        pub(m, "POST user/captcha", Handlers::captchaAnswer);
        pub(m, "GET user/avatar", (r, s) -> png(r.s("id").isEmpty() ? "?" : r.s("id").substring(0, 1).toUpperCase(), null));
        pub(m, "GET register/check_user_id", (r, s) -> {
            if (s.user(r.need("id")) != null) throw new ApiError(409, "023", "user id exists");
            return ok(null);
        });
        pub(m, "POST register/panel", Handlers::registerPanel);
        pub(m, "POST register/link_panel", Handlers::linkPanel);
        pub(m, "POST register/forgot", (r, s) -> {
            String id = r.need("id");
            if (s.user(id) == null && find(s.users(), "mail_address", id) == null) throw new ApiError(404, "015", "user not found");
            return ok(null);
        });
        pub(m, "POST billing/url", (r, s) -> ok(jo("url", "http://127.0.0.1/billing")));

        auth(m, "POST auth/logout", (r, s) -> {
            s.sessions.remove(r.headers.getFirst("token"));
            return ok(null);
        });
        auth(m, "GET auth/check", (r, s) -> ok(null));
        auth(m, "POST auth/mobile_token", Handlers::mobileToken);
        auth(m, "GET report/push_token", (r, s) -> ok(arr(s.user(r.session), "mobile_tokens")));
        auth(m, "DELETE report/push_token", (r, s) -> {
            Set<String> ids = new HashSet<>(list(r, "fcm"));
            ids.addAll(list(r, "apns"));
            removeIf(arr(s.user(r.session), "mobile_tokens"), t -> ids.contains(str(t.getAsJsonObject(), "id", "")));
            return ok(null);
        });

        // ---- user ----
        auth(m, "GET user/info", (r, s) -> ok(userInfo(r, s.user(r.session))));
        auth(m, "POST user/info", (r, s) -> {
            JsonObject u = s.user(r.session);
            r.p.forEach((k, v) -> u.addProperty(k.equals("mail") ? "mail_address" : k.equals("phone") ? "mobile_phone" : k, v));
            return ok(null);
        });
        auth(m, "POST user/timezone", (r, s) -> { s.user(r.session).addProperty("timezone", r.s("timezone")); return ok(null); });
        auth(m, "GET user/language", (r, s) -> ok(jo("language", str(s.user(r.session), "language", "en"))));
        auth(m, "POST user/password", (r, s) -> {
            JsonObject u = s.user(r.session);
            String enc = r.s("pw_encrypted");
            if (!passwordMatches(u, r.s("passwd"), enc)) throw new ApiError(406, "011", "wrong password");
            if (!r.s("new_passwd").equals(r.s("confirm_passwd")) || r.s("new_passwd").isEmpty()) throw new ApiError(400, "012", "passwords differ");
            setPassword(u, r.s("new_passwd"), enc);
            return ok(null);
        });
        // report settings (user/report_settings, pushed, sms_report, mail_report): DrawerHandlers

        // ---- service plan ----
        Handler level = (r, s) -> ok(jo("level", s.voucherLevel, "end_datetime", str(s.root, "voucher_end_datetime", "")));
        auth(m, "GET voucher/level", level);
        auth(m, "POST voucher/code", (r, s) -> {
            String lv = str(obj(s.root, "vouchers"), r.need("voucher_code"), null);
            if (lv == null) throw new ApiError(404, "032", "invalid voucher code");
            s.voucherLevel = lv;
            return level.handle(r, s);
        });

        // ---- multi-panel accounts ----
        auth(m, "GET panels/panels", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(s.user(r.session), "panels")) {
                JsonObject l = e.getAsJsonObject(), p = s.panel(str(l, "mac", ""));
                if (p != null) out.add(jo("mac", str(p, "mac", ""), "name", str(l, "name", str(p, "name", "")),
                        "xml_version", str(p, "xml_version", "3"), "master", str(l, "master", "1"),
                        "favorite", str(l, "favorite", "0"), "type", str(p, "type", "H")));
            }
            JsonObject o = ok(out);
            o.addProperty("token", r.headers.getFirst("token"));
            return o;
        });
        auth(m, "POST panels/panel", (r, s) -> loginResponse(r, s, s.user(r.session), r.need("mac")));
        auth(m, "POST panels/favorite", (r, s) -> {
            JsonObject u = s.user(r.session), l = linkOrFail(s, u, r.need("mac"));
            if (r.s("value").equals("1")) for (JsonElement e : arr(u, "panels")) e.getAsJsonObject().addProperty("favorite", "0");
            l.addProperty("favorite", r.s("value"));
            return ok(null);
        });
        auth(m, "PUT panels/panel_names", (r, s) -> {
            JsonObject u = s.user(r.session);
            for (Map.Entry<String, String> e : r.p.entrySet()) {
                JsonObject l = s.link(u, e.getKey());
                if (l != null) l.addProperty("name", e.getValue());
            }
            return ok(null);
        });
        auth(m, "DELETE panels/panels", (r, s) -> {
            Set<String> macs = new HashSet<>(list(r, "mac"));
            removeIf(arr(s.user(r.session), "panels"), e -> macs.contains(str(e.getAsJsonObject(), "mac", "")));
            return ok(null);
        });

        // ---- panel ----
        auth(m, "GET panel/info", (r, s) -> {
            JsonObject p = panel(r, s);   // the name this user's panel list gives (panels/panel_names renames only the link)
            return ok(jo("name", str(s.link(s.user(r.session), str(p, "mac", "")), "name", str(p, "name", "")), "mac", str(p, "mac", ""), "fw_version", str(p, "fw_version", ""),
                    "xml_version", str(p, "xml_version", "3"), "type", str(p, "type", "H"),
                    "report_account", str(p, "report_account", "0000"), "dealer_name", str(p, "dealer_name", "Demo dealer")));
        });
        auth(m, "PUT panel/info", (r, s) -> { panel(r, s).addProperty("name", r.need("panel_name")); return ok(null); });
        auth(m, "GET panel/ready", (r, s) -> { panel(r, s); return ok(new JsonObject()); });
        auth(m, "GET panel/online", (r, s) -> {
            if (str(panel(r, s), "online", "true").equals("false")) throw new ApiError(410, "004", "panel offline");
            return ok(new JsonPrimitive("online"));
        });
        auth(m, "GET panel/status", (r, s) -> {
            JsonObject st = obj(panel(r, s), "status"), out = new JsonObject();
            for (String k : new String[] {"acfail", "battery", "tamper", "ethernet_status", "gsm_status"})
                out.addProperty(k, str(st, k, "main.normal"));
            out.addProperty("gsm_rssi", str(st, "gsm_rssi", "4"));
            return ok(out);
        });
        auth(m, "GET panel/fault", Handlers::panelFault);
        auth(m, "GET panel/area", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "areas")) {
                JsonObject a = e.getAsJsonObject(), o = jo("area", str(a, "area", "1"), "name", str(a, "name", ""));
                o.addProperty("home_exit_delay", Integer.parseInt(str(a, "home_exit_delay", "0")));
                o.addProperty("away_exit_delay", Integer.parseInt(str(a, "away_exit_delay", "0")));
                out.add(o);
            }
            return ok(out);
        });
        auth(m, "GET panel/mode", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "areas")) {
                JsonObject a = e.getAsJsonObject(), o = jo("area", str(a, "area", "1"), "mode", str(a, "mode", "disarm"));
                o.addProperty("burglar", Boolean.parseBoolean(str(a, "burglar", "false")));
                out.add(o);
            }
            return ok(out);
        });
        auth(m, "POST panel/mode", Handlers::setMode);
        Handler devices = (r, s) -> {
            Set<String> only = new HashSet<>(list(r, "deviceId"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "devices")) {
                JsonObject d = e.getAsJsonObject();
                if (only.isEmpty() || only.contains(str(d, "device_id", ""))) out.add(deviceJson(d));
            }
            return ok(out);
        };
        auth(m, "GET panel/device_status", devices);
        auth(m, "GET panel/devices", devices);
        auth(m, "PUT panel/device", (r, s) -> { updateDevice(r, s, "device_sid", "area", "zone"); return ok(null); });
        auth(m, "POST panel/devices_name", (r, s) -> { updateDevice(r, s, "device_sid", "area", "zone"); return ok(null); });
        auth(m, "POST panel/device_set", (r, s) -> {   // new_area/new_zone move the device; only a master (else 403/"008"), to a free zone (else 400/"996")
            if (!str(s.link(s.user(r.session), r.session.mac()), "master", "1").equals("1")) throw new ApiError(403, "008", "permission denied");
            JsonObject d = device(r, s);
            for (JsonElement e : arr(panel(r, s), "devices"))
                if (e != d && str(e.getAsJsonObject(), "area", "1").equals(r.s("new_area")) && str(e.getAsJsonObject(), "no", "").equals(r.s("new_zone"))) throw new ApiError(400, "996", "zone in use");
            updateDevice(r, s, "device_sid", "area", "zone", "new_area", "new_zone");
            if (r.p.containsKey("new_area")) d.addProperty("area", r.s("new_area"));
            if (r.p.containsKey("new_zone")) d.addProperty("no", r.s("new_zone"));
            return ok(null);
        });
        auth(m, "POST panel/device_control", (r, s) -> {
            JsonObject d = device(r, s);
            String v = r.s("request_value");
            d.addProperty("request_value", v);
            if (v.equals("2") && str(d, "type", "").equals("device_type.switch")) v = str(d, "status_switch", "").equals("device_status.on") ? "0" : "1";   // a wall switch's toggle
            if (v.matches("[01]")) d.addProperty("status_switch", v.equals("1") ? "device_status.on" : "device_status.off");
            return ok(null);
        });
        auth(m, "POST panel/device", (r, s) -> {   // bare PANEL_DEVICE: add learnt devices {"device_sids":[...]}
            JsonObject p = panel(r, s);
            Set<String> sids = new HashSet<>(list(r, "device_sids"));
            for (Iterator<JsonElement> it = arr(p, "learning").iterator(); it.hasNext(); ) {
                JsonObject d = it.next().getAsJsonObject();
                if (!sids.contains(str(d, "sid", ""))) continue;
                it.remove();
                JsonObject dev = jo("device_id", str(d, "sid", ""), "type", str(d, "type", "device_type.door_contact"),
                        "name", str(d, "type", "device"), "area", "1", "no", String.valueOf(arr(p, "devices").size() + 1), "mac", str(d, "mac", ""));
                arr(p, "devices").add(dev);
            }
            return ok(null);
        });
        auth(m, "DELETE panel/device", (r, s) -> {   // bare PANEL_DEVICE, form body device=<sid or zone>
            String id = r.need("device");
            removeIf(arr(panel(r, s), "devices"), e -> id.equals(str(e.getAsJsonObject(), "device_id", "")) || id.equals(str(e.getAsJsonObject(), "no", "")));
            return ok(null);
        });
        auth(m, "POST panel/learning", (r, s) -> { panel(r, s).addProperty("learning_mode", r.s("mode")); return ok(null); });
        auth(m, "GET panel/learning", (r, s) -> ok(arr(panel(r, s), "learning")));
        auth(m, "GET panel/pin_code", (r, s) -> ok(arr(panel(r, s), "pin_codes")));
        Handler putPin = (r, s) -> {
            JsonArray pins = arr(panel(r, s), "pin_codes");
            JsonObject pin = pinCode(pins, r.need("area"), r.need("number"));
            for (JsonElement e : pins)   // a code is one user's only, within an area
                if (e != pin && r.s("area").equals(str(e.getAsJsonObject(), "area", "")) && r.s("pincode").equals(str(e.getAsJsonObject(), "user_code", null)))
                    throw new ApiError(400, "996", "pin code in use");
            if (pin == null) { pin = jo("area", r.s("area"), "no", r.s("number")); pins.add(pin); }
            if (r.p.containsKey("name")) pin.addProperty("user_name", r.s("name"));
            if (r.p.containsKey("pincode")) pin.addProperty("user_code", r.s("pincode"));
            pin.addProperty("latch", r.p.getOrDefault("latch", str(pin, "latch", "0")));
            return ok(null);
        };
        auth(m, "POST panel/pin_code", putPin);
        auth(m, "PUT panel/pin_code", (r, s) -> r.p.isEmpty() ? ok(null) : putPin.handle(r, s));   // empty body: apply the changes
        auth(m, "DELETE panel/pin_code", (r, s) -> {   // bare PIN_CODE_DELETE, form body area=&number=
            JsonArray pins = arr(panel(r, s), "pin_codes");
            JsonObject pin = pinCode(pins, r.need("area"), r.need("number"));
            if (pin != null) pins.remove(pin);
            return ok(null);
        });
        auth(m, "GET panel/pass_code", (r, s) -> ok(jo("installation_code", str(panel(r, s), "installation_code", "7982"))));
        auth(m, "GET panel/provision", (r, s) -> {   // FeaturePlan reads data.automation / cam / notification
            JsonObject pv = obj(panel(r, s), "provision");
            for (String k : new String[] {"automation", "cam", "notification"}) if (!pv.has(k)) pv.addProperty(k, "1");
            return ok(pv);
        });
        auth(m, "GET panel/account", Handlers::accounts);
        auth(m, "GET panel/account_list", (r, s) -> {   // with the flavor's account limit: {accountListMaxLimit, users}
            JsonObject o = jo("accountListMaxLimit", String.valueOf(DrawerHandlers.SLAVE_LIMIT));
            o.add("users", ((JsonObject) accounts(r, s)).get("data"));
            return ok(o);
        });
        auth(m, "GET panel/geofencing", (r, s) -> ok(geofencing(s.link(s.user(r.session), r.session.mac()))));
        auth(m, "POST panel/geofencing", (r, s) -> {
            JsonObject g = geofencing(s.link(s.user(r.session), r.session.mac()));
            for (Map.Entry<String, String> e : r.p.entrySet())
                g.add(e.getKey(), e.getKey().endsWith("_scenes") ? toArray(e.getValue()) : new JsonPrimitive(e.getValue()));
            return ok(null);
        });
        // POST panel/geofencing_status: DrawerHandlers
        auth(m, "GET panel/smart_alert_setting", (r, s) -> ok(obj(panel(r, s), "smart_alert")));
        auth(m, "POST panel/smart_alert_setting", (r, s) -> { JsonObject o = obj(panel(r, s), "smart_alert"); r.p.forEach(o::addProperty); return ok(null); });
        auth(m, "GET notice/service", (r, s) -> ok(arr(s.root, "notices")));

        // ---- events ----
        auth(m, "GET event/all", (r, s) -> events(r, s, e -> r.s("event_date").isEmpty() || str(e, "event_time", "").startsWith(r.s("event_date"))));
        auth(m, "GET event/report", (r, s) -> events(r, s, e -> !r.s("filter").equals("alarm") || str(e, "is_alarm", "false").equals("true")));
        auth(m, "GET event/capture", (r, s) -> events(r, s, e -> !str(e, "media_type", "").isEmpty()));
        auth(m, "GET event/unread", (r, s) -> {
            int n = 0;
            for (JsonElement e : arr(panel(r, s), "events")) if (str(e.getAsJsonObject(), "read", "0").equals("0")) n++;
            return ok(new JsonPrimitive(String.valueOf(n)));   // EventUnreadCenter: mUnreadCount = data.toString()
        });
        auth(m, "POST event/read", (r, s) -> {
            JsonObject e = find(arr(panel(r, s), "events"), r.s("type").equals("capture") ? "capture_id" : "id", r.need("id"));
            if (e != null) e.addProperty("read", "1");
            return ok(null);
        });
        auth(m, "POST event/read_all", (r, s) -> {
            for (JsonElement e : arr(panel(r, s), "events")) e.getAsJsonObject().addProperty("read", "1");
            return ok(null);
        });
        auth(m, "DELETE event/event", (r, s) -> {   // bare EVENT_EVENT: ?eventId[]=..&captureId[]=..
            Set<String> ids = new HashSet<>(Arrays.asList(r.s("eventId[]").split(",")));
            Set<String> caps = new HashSet<>(Arrays.asList(r.s("captureId[]").split(",")));
            removeIf(arr(panel(r, s), "events"), e -> ids.contains(str(e.getAsJsonObject(), "id", "")) || caps.contains(str(e.getAsJsonObject(), "capture_id", "-")));
            return ok(null);
        });

        // ---- automation: scenes, rules, groups, rooms ----
        auth(m, "GET ha/scenes", (r, s) -> ok(arr(panel(r, s), "scenes")));
        auth(m, "GET ha/scene", (r, s) -> {
            JsonObject sc = find(arr(panel(r, s), "scenes"), "no", r.need("sn"));
            if (sc == null) throw new ApiError(404, "998", "no such scene");
            return ok(sc);
        });
        auth(m, "POST ha/scene", (r, s) -> {
            JsonArray scenes = arr(panel(r, s), "scenes");
            JsonObject sc = find(scenes, "no", r.need("sn"));
            if (sc == null) { sc = jo("id", s.newId(), "no", r.s("sn"), "cond", ""); scenes.add(sc); }
            if (r.p.containsKey("name")) sc.addProperty("name", r.s("name"));
            if (r.p.containsKey("type")) sc.addProperty("scene_type", r.s("type"));
            if (r.p.containsKey("actions")) sc.addProperty("action", r.s("actions"));
            return ok(null);
        });
        auth(m, "DELETE ha/scene", (r, s) -> { removeBy(arr(panel(r, s), "scenes"), "no", r.need("sn")); return ok(null); });
        auth(m, "POST ha/scene_apply", (r, s) -> {
            if (find(arr(panel(r, s), "scenes"), "no", r.need("sn")) == null) throw new ApiError(404, "998", "no such scene");
            return ok(null);
        });
        auth(m, "GET ha/rules", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "rules")) {
                JsonObject ru = e.getAsJsonObject().deepCopy();
                ru.addProperty("enable", Boolean.parseBoolean(str(ru, "enable", "true").replace("1", "true")));
                for (String k : new String[] {"name", "no", "scene_type", "action", "cond", "scene_owner_no"}) if (!ru.has(k)) ru.addProperty(k, "");
                out.add(ru);
            }
            return ok(out);
        });
        Handler putRule = (r, s) -> {
            JsonArray rules = arr(panel(r, s), "rules");
            JsonObject ru = find(rules, "no", r.s("no"));
            if (ru == null) { ru = jo("no", r.p.getOrDefault("no", s.newId()), "enable", "true"); rules.add(ru); }
            JsonObject target = ru;
            r.p.forEach(target::addProperty);
            return ok(null);
        };
        auth(m, "POST ha/rule", putRule);
        auth(m, "PUT ha/rule", putRule);
        auth(m, "DELETE ha/rule", (r, s) -> { removeBy(arr(panel(r, s), "rules"), "no", r.need("no")); return ok(null); });
        auth(m, "POST ha/rule_enable", (r, s) -> {
            JsonObject ru = find(arr(panel(r, s), "rules"), "no", r.need("no"));
            if (ru == null) throw new ApiError(404, "998", "no such rule");
            ru.addProperty("enable", r.s("enable").equals("1") ? "true" : "false");
            return ok(null);
        });
        auth(m, "GET group/group_data", (r, s) -> ok(arr(panel(r, s), "groups")));
        auth(m, "POST group/group_data", (r, s) -> {
            String id = s.newId();   // GroupListFragment opens the new group's "add devices" page by data.tagGroup_id
            arr(panel(r, s), "groups").add(jo("tagGroup_id", id, "name", r.s("name"), "type", r.s("type")));
            return ok(jo("tagGroup_id", id));
        });
        auth(m, "PUT group/group_data", (r, s) -> { byId(arr(panel(r, s), "groups"), "tagGroup_id", r).addProperty("name", r.s("name")); return ok(null); });
        auth(m, "DELETE group/group_data", (r, s) -> { removeBy(arr(panel(r, s), "groups"), "tagGroup_id", r.need("tagGroup_id")); return ok(null); });
        auth(m, "POST group/group_devices", (r, s) -> { tagDevices(r, s, "tag", r.need("tagGroup_id"), null); return ok(null); });
        auth(m, "DELETE group/group_devices", (r, s) -> { tagDevices(r, s, "tag", "", null); return ok(null); });
        for (String g : new String[] {"dimmer", "hue", "radiator", "shutter", "switch", "thermostat"})
            auth(m, "POST group/group_" + g, (r, s) -> { byId(arr(panel(r, s), "groups"), "tagGroup_id", r); return ok(null); });
        auth(m, "GET room/room_data", (r, s) -> ok(arr(panel(r, s), "rooms")));
        auth(m, "POST room/room_data", (r, s) -> {
            String id = s.newId();   // RoomFragment opens the new room's "add devices" page by data.room_id
            // no photo yet: an address that serves none (Picasso shows its placeholder; it refuses an empty path)
            arr(panel(r, s), "rooms").add(jo("room_id", id, "room_name", r.need("room_name"), "room_img", r.baseUrl + "room/image/" + id));
            return ok(jo("room_id", id));
        });
        auth(m, "PUT room/room_data", (r, s) -> { byId(arr(panel(r, s), "rooms"), "room_id", r).addProperty("room_name", r.need("room_name")); return ok(null); });
        auth(m, "DELETE room/room_data", (r, s) -> {
            String id = r.need("room_id");
            removeBy(arr(panel(r, s), "rooms"), "room_id", id);
            for (JsonElement e : arr(panel(r, s), "devices"))
                if (id.equals(str(e.getAsJsonObject(), "room_id", null))) { e.getAsJsonObject().remove("room_id"); e.getAsJsonObject().remove("room_name"); }
            return ok(null);
        });
        Handler roomAdd = (r, s) -> {
            JsonObject room = byId(arr(panel(r, s), "rooms"), "room_id", r);
            tagDevices(r, s, "room_id", str(room, "room_id", ""), str(room, "room_name", ""));
            return ok(null);
        };
        auth(m, "POST room/room_devices", roomAdd);
        auth(m, "PUT room/room_devices", roomAdd);
        auth(m, "DELETE room/room_devices", (r, s) -> { tagDevices(r, s, "room_id", "", null); return ok(null); });
        auth(m, "GET room/unused_devices", (r, s) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "devices"))
                if (str(e.getAsJsonObject(), "room_id", "").isEmpty()) out.add(deviceJson(e.getAsJsonObject()));
            return ok(out);
        });
        auth(m, "POST room/image", (r, s) -> {   // bare ROOM_IMAGE + "/" + roomId, multipart upload (image not kept)
            JsonObject room = find(arr(panel(r, s), "rooms"), "room_id", r.arg);
            if (room == null) throw new ApiError(404, "998", "no such room");
            room.addProperty("room_img", r.baseUrl + "user/avatar?id=" + str(room, "room_name", "R"));
            return ok(null);
        });
        auth(m, "GET medical/last_record", (r, s) -> ok(arr(panel(r, s), "medicals")));
        auth(m, "GET medical/user", (r, s) -> {   // {area, zone}: that device's users
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(panel(r, s), "medical_users")) if (TabsHandlers.sameDevice(e.getAsJsonObject(), r.s("area"), r.s("zone"))) out.add(e);
            return ok(out);
        });
    }

    // ================= login & registration =================

    private static Object login(Req r, State s) throws ApiError {
        String account = r.need("account");
        JsonObject u = s.user(account);
        if (u == null) throw new ApiError(406, "010", "user not found");
        if (s.failures.getOrDefault(account, 0) >= MAX_LOGIN_FAILURES) throw new ApiError(406, "018", "account locked, captcha required");
        if (!passwordMatches(u, r.s("password"), r.s("pw_encrypted"))) {
            int n = s.failures.merge(account, 1, Integer::sum);
            if (n >= MAX_LOGIN_FAILURES) throw new ApiError(406, "018", "account locked, captcha required");
            throw new ApiError(406, "011", "wrong id or password");
        }
        if (str(u, "suspended", "false").equals("true")) throw new ApiError(409, "040", "service suspended");
        s.failures.remove(account);
        JsonArray links = arr(u, "panels");
        String mac = r.s("target_mac");
        if (mac.isEmpty() || s.link(u, mac) == null) {
            mac = links.size() == 0 ? "" : str(links.get(0).getAsJsonObject(), "mac", "");
            for (JsonElement e : links) if (str(e.getAsJsonObject(), "favorite", "0").equals("1")) mac = str(e.getAsJsonObject(), "mac", "");
        }
        return loginResponse(r, s, u, mac);
    }

    /** AUTH_LOGIN / PANELS_PANEL_POST answer: new token bound to (user, mac) plus the fields LoginFragment reads. */
    static JsonObject loginResponse(Req r, State s, JsonObject u, String mac) throws ApiError {
        JsonObject l = linkOrFail(s, u, mac), p = s.panel(mac);
        if (p == null) throw new ApiError(404, "015", "panel not found");
        String id = str(u, "id", "");
        JsonObject d = jo("id", id, "user_id", str(u, "user_id", id), "mac", mac, "name", str(l, "name", str(p, "name", "")),
                "master", str(l, "master", "1"), "favorite", str(l, "favorite", "0"), "xml_version", str(p, "xml_version", "3"),
                "fw_version", str(p, "fw_version", ""), "type", str(p, "type", "H"), "level", str(u, "level", "0"),
                "ws_topic", "panel/" + mac.replace(":", ""), "ipcam_view_time", "180", "temperature_format", str(u, "temperature_format", "C"),
                "weight_format", "kg", "security", "1", "pers", "0", "medical", "0",
                "num_of_panels", String.valueOf(arr(u, "panels").size()));
        JsonObject loc = obj(p, "location");
        d.addProperty("geo_fencing", str(loc, "method", "1"));
        d.add("geo_fencing_info", jo("longitude", str(loc, "longitude", ""), "latitude", str(loc, "latitude", ""), "radius", str(loc, "radius", "")));
        JsonObject o = ok(d);
        o.addProperty("token", s.newToken(id, mac));
        return o;
    }

    private static JsonObject linkOrFail(State s, JsonObject u, String mac) throws ApiError {
        JsonObject l = s.link(u, mac);
        if (l == null) throw new ApiError(404, "015", "panel not linked to this user");
        return l;
    }

    /** pw_encrypted: ""/"none" plain, "base64", or "hashed" (MD5 hex). A user holds "password" (plain) or "password_md5". */
    static boolean passwordMatches(JsonObject u, String given, String enc) {
        String plain = str(u, "password", null), hash = str(u, "password_md5", plain == null ? null : md5(plain));
        if (enc.equals("hashed") || enc.equalsIgnoreCase("md5")) return given.equalsIgnoreCase(hash);
        if (enc.equals("base64")) given = unbase64(given);
        return plain != null ? plain.equals(given) : md5(given).equalsIgnoreCase(hash);
    }

    static void setPassword(JsonObject u, String given, String enc) {
        u.remove("password");
        u.remove("password_md5");
        if (enc.equals("hashed") || enc.equalsIgnoreCase("md5")) u.addProperty("password_md5", given.toLowerCase());
        else u.addProperty("password", enc.equals("base64") ? unbase64(given) : given);
    }

    static String unbase64(String s) {
        try { return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return "\0"; }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Object registerPanel(Req r, State s) throws ApiError {
        String id = r.need("id"), mac = r.need("mac").toLowerCase();
        if (!mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) throw new ApiError(404, "015", "wrong mac");
        if (s.user(id) != null) throw new ApiError(409, "023", "user id exists");
        if (!r.s("passwd").equals(r.s("passwd_confirm"))) throw new ApiError(400, "012", "passwords differ");
        JsonObject p = s.panel(mac);
        if (p != null) throw new ApiError(405, "025", "panel already has a master");
        p = jo("mac", mac, "name", r.p.getOrDefault("panel_name", "Panel"), "xml_version", "3", "fw_version", "HPGW-G 0.0.2.26F",
                "type", r.p.getOrDefault("panel_type", "H"));
        p.add("areas", JsonParser.parseString("[{\"area\":\"1\",\"name\":\"Area 1\",\"mode\":\"disarm\"}]"));
        s.panels().add(p);
        JsonObject u = jo("id", id, "user_id", s.newId(), "mail_address", r.s("mail"),
                "mobile_phone", r.s("phone"), "country_code", r.s("country_code"), "first_name", r.s("first_name"),
                "last_name", r.s("last_name"), "dealer_id", r.s("dealer"), "timezone", r.s("timezone"));
        setPassword(u, r.s("passwd"), r.s("pw_encrypted"));
        arr(u, "panels").add(jo("mac", mac, "master", "1", "favorite", "0"));
        s.users().add(u);
        return ok(null);
    }

    private static Object linkPanel(Req r, State s) throws ApiError {
        String id = r.need("id"), mac = r.need("mac").toLowerCase();
        JsonObject u = s.user(id);
        if (u == null) throw new ApiError(404, "013", "user not found");
        if (s.failures.getOrDefault(id, 0) >= MAX_LOGIN_FAILURES) throw new ApiError(406, "018", "account locked");
        if (!passwordMatches(u, r.s("passwd"), r.s("pw_encrypted"))) throw new ApiError(406, "011", "wrong password");
        if (s.link(u, mac) != null) throw new ApiError(409, "020", "already linked");
        if (!mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) throw new ApiError(404, "024", "wrong mac");
        boolean master = s.panel(mac) == null;
        if (master) {
            JsonObject p = jo("mac", mac, "name", r.p.getOrDefault("panel_name", "Panel"), "xml_version", "3", "fw_version", "HPGW-G 0.0.2.26F", "type", "H");
            p.add("areas", JsonParser.parseString("[{\"area\":\"1\",\"name\":\"Area 1\",\"mode\":\"disarm\"}]"));
            s.panels().add(p);
        }
        arr(u, "panels").add(jo("mac", mac, "master", master ? "1" : "0", "favorite", "0", "name", r.p.getOrDefault("panel_name", "")));
        return ok(null);
    }

    private static Object captchaImage(Req r, State s) throws IOException, ApiError {
        String user = r.need("userid"), answer = s.digits(4), cookie = "HPSESSID=" + s.hex(8);
        s.captchas.put(cookie, new String[] {user, answer});
        return png(answer, Map.of("Set-Cookie", cookie + "; Path=/"));
    }

    private static Object captchaAnswer(Req r, State s) throws ApiError {
        String cookie = String.valueOf(r.headers.getFirst("Cookie"));
        for (String part : cookie.split(";")) {
            String[] c = s.captchas.get(part.trim());
            if (c != null && c[1].equals(r.s("captcha_text"))) {
                s.captchas.remove(part.trim());
                s.failures.remove(c[0]);
                return ok(null);
            }
        }
        throw new ApiError(405, "019", "wrong captcha");
    }

    private static Object mobileToken(Req r, State s) {
        JsonObject u = s.user(r.session);
        boolean fcm = r.p.containsKey("firebase");
        String token = fcm ? r.s("firebase") : r.s("android");
        JsonArray list = arr(u, "mobile_tokens");
        removeIf(list, e -> token.equals(str(e.getAsJsonObject(), "token", "")));
        list.add(jo("id", s.newId(), "token", token, "type", fcm ? "fcm" : "gcm", "entry", r.s("login_entry"),
                "account", str(u, "id", ""), "user_id", str(u, "user_id", ""), "phone_model", r.s("phone_model"),
                "phone_name", r.s("phone_name"), "last_login_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return ok(null);
    }

    private static JsonObject userInfo(Req r, JsonObject u) {
        String id = str(u, "id", "");
        JsonObject o = jo("id", id, "dealer_id", str(u, "dealer_id", ""), "mail_address", str(u, "mail_address", ""),
                "mobile_phone", str(u, "mobile_phone", ""), "country_code", str(u, "country_code", ""),
                "first_name", str(u, "first_name", ""), "last_name", str(u, "last_name", ""),
                "timezone", str(u, "timezone", ""), "language", str(u, "language", "en"),
                "avatar", str(u, "avatar", r.baseUrl + "user/avatar?id=" + id));
        o.addProperty("date_format", Integer.parseInt(str(u, "date_format", "0")));
        return o;
    }

    private static Object accounts(Req r, State s) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.users()) {
            JsonObject u = e.getAsJsonObject(), l = s.link(u, r.session.mac());
            if (l != null) out.add(jo("id", str(u, "id", ""), "user_id", str(u, "user_id", ""), "mail", str(u, "mail_address", ""),
                    "master", str(l, "master", "0"), "mail_address", str(u, "mail_address", ""), "mobile_phone", str(u, "mobile_phone", ""),
                    "timezone", str(u, "timezone", ""), "date_format", str(u, "date_format", "0"), "address", str(u, "address", ""),
                    "address2", str(u, "address2", ""), "city", str(u, "city", ""), "state", str(u, "state", ""), "zipcode", str(u, "zipcode", ""),
                    "send_email_report", str(u, "send_email_report", "3"), "send_SMS_report", str(u, "send_SMS_report", "0")));
        }
        return ok(out);
    }

    // ================= panel =================

    static JsonObject panel(Req r, State s) throws ApiError {
        JsonObject p = s.panel(r.session);
        if (p == null) throw new ApiError(404, "015", "panel not found");
        return p;
    }

    /** PANEL_MODE_POST: area, mode (arm/home/disarm...), pincode, bypass. Wrong PIN -> 400/"992"; open zones -> 400/"996". */
    private static Object setMode(Req r, State s) throws ApiError {
        JsonObject p = panel(r, s);
        String area = r.need("area"), mode = r.need("mode");
        JsonObject a = find(arr(p, "areas"), "area", area);
        if (a == null) throw new ApiError(400, "995", "no such area");
        boolean pinOk = false;
        for (JsonElement e : arr(p, "pin_codes")) {
            JsonObject pin = e.getAsJsonObject();
            if (area.equals(str(pin, "area", area)) && r.s("pincode").equals(str(pin, "user_code", null))) pinOk = true;
        }
        if (!pinOk) throw new ApiError(400, "992", "wrong pin code");
        if (!mode.equals("disarm") && !r.s("bypass").equals("1")) {
            JsonArray faults = new JsonArray();
            List<String> names = new ArrayList<>();
            for (JsonElement e : arr(p, "devices")) {
                JsonObject d = deviceJson(e.getAsJsonObject());
                boolean open = d.getAsJsonArray("status_open").toString().contains("_open");
                if (area.equals(str(d, "area", "")) && open && !str(d, "bypass", "0").equals("1")) {
                    faults.add(jo("area", area, "zone", str(d, "no", ""), "device_sid", str(d, "device_id", ""),
                            "name", str(d, "name", ""), "fault", "device_status.dc_open"));
                    names.add(str(d, "name", ""));
                }
            }
            if (faults.size() > 0) throw new ApiError(400, "996", "Open zones: " + String.join("; ", names), faults);
        }
        a.addProperty("mode", mode);
        return ok(null);
    }

    private static Object panelFault(Req r, State s) throws ApiError {
        JsonObject p = panel(r, s), st = obj(p, "status");
        JsonArray panelFaults = new JsonArray(), devFaults = new JsonArray(), dcOpen = new JsonArray();
        for (String k : new String[] {"acfail", "battery", "tamper", "ethernet_status"})
            if (!str(st, k, "main.normal").equals("main.normal")) panelFaults.add(k + ": " + str(st, k, ""));
        int devices = 0, dcs = 0;
        for (JsonElement e : arr(p, "devices")) {
            JsonObject d = deviceJson(e.getAsJsonObject());
            devices++;
            if (d.getAsJsonArray("status_fault").size() > 0) devFaults.add(str(d, "name", ""));
            if (str(d, "type", "").equals("device_type.door_contact")) {
                dcs++;
                if (d.getAsJsonArray("status_open").toString().contains("dc_open")) dcOpen.add(str(d, "name", ""));
            }
        }
        JsonObject out = new JsonObject();
        out.add("panel", fault(panelFaults, -1));
        out.add("device", fault(devFaults, devices));
        out.add("dc", fault(dcOpen, dcs));
        return ok(out);
    }

    private static JsonObject fault(JsonArray detail, int total) {
        JsonObject o = jo("fault_quantity", String.valueOf(detail.size()));
        if (total >= 0) o.addProperty("total", String.valueOf(total));
        o.add("detail", detail);
        return o;
    }

    /** A device as DevicesCenter/Device.java parse it: every field it reads with getString present. */
    static JsonObject deviceJson(JsonObject d) {
        JsonObject o = jo("name", "", "type", "device_type.door_contact", "area", "1", "no", "1", "mac", "", "device_id", "",
                "type_no", "0", "status_power", "", "status_switch", "", "status_total_energy", "", "status_dim_level", "",
                "sresp_button_1", "", "sresp_button_2", "", "sresp_button_3", "", "sresp_button_4", "", "status1", "",
                "thermo_mode", "", "status_hue", "", "status_saturation", "", "status_lux", "", "status_humi", "",
                "bypass", "0", "rssi", "9");
        o.add("status_open", new JsonArray());
        o.add("status_fault", new JsonArray());
        for (Map.Entry<String, JsonElement> e : d.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        return o;
    }

    private static JsonObject device(Req r, State s) throws ApiError {
        JsonArray devs = arr(panel(r, s), "devices");
        JsonObject d = find(devs, "device_id", r.s("device_sid"));
        if (d == null)
            for (JsonElement e : devs) {
                JsonObject x = e.getAsJsonObject();
                if (str(x, "area", "1").equals(r.s("area")) && str(x, "no", "").equals(r.s("zone"))) d = x;
            }
        if (d == null) throw new ApiError(404, "998", "no such device");
        return d;
    }

    /** Copies the request's params onto the device (minus the keys that only identify it). */
    private static void updateDevice(Req r, State s, String... idKeys) throws ApiError {
        if (r.p.isEmpty()) return;
        JsonObject d = device(r, s);
        Set<String> skip = new HashSet<>(Arrays.asList(idKeys));
        r.p.forEach((k, v) -> { if (!skip.contains(k)) d.addProperty(k, v); });
    }

    /** Sets device[key]=value (and room_name) for the devices named by device_id (comma list, JSON array, or device_id[i]). */
    private static void tagDevices(Req r, State s, String key, String value, String roomName) throws ApiError {
        Set<String> ids = new HashSet<>(list(r, "device_id"));
        r.p.forEach((k, v) -> { if (k.startsWith("device_id[")) ids.add(v); });
        for (JsonElement e : arr(panel(r, s), "devices")) {
            JsonObject d = e.getAsJsonObject();
            if (!ids.contains(str(d, "device_id", ""))) continue;
            d.addProperty(key, value);
            if (key.equals("room_id")) d.addProperty("room_name", roomName == null ? "" : roomName);
        }
    }

    private static JsonObject pinCode(JsonArray pins, String area, String no) {
        for (JsonElement e : pins) {
            JsonObject p = e.getAsJsonObject();
            if (area.equals(str(p, "area", "")) && no.equals(str(p, "no", ""))) return p;
        }
        return null;
    }

    private static JsonObject geofencing(JsonObject link) {
        JsonObject g = obj(link, "geofencing");
        for (String k : new String[] {"entering_enable", "exiting_enable", "exiting_arm_alert"}) if (!g.has(k)) g.addProperty(k, "0");
        arr(g, "entering_scenes");
        arr(g, "exiting_scenes");
        return g;
    }

    interface EventFilter { boolean keep(JsonObject e); }

    /** Newest first, page_num pages of EVENTS_PER_PAGE; nothing -> 200 {"result":false,"code":"998"} as EventsFragment expects. */
    private static Object events(Req r, State s, EventFilter f) throws ApiError {
        int pages = Math.max(1, r.s("page_num").matches("\\d+") ? Integer.parseInt(r.s("page_num")) : 1);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : arr(panel(r, s), "events")) if (f.keep(e.getAsJsonObject())) all.add(e.getAsJsonObject());
        all.sort((a, b) -> str(b, "event_time", "").compareTo(str(a, "event_time", "")));
        JsonArray out = new JsonArray();
        for (JsonObject e : all.subList(0, Math.min(all.size(), pages * EVENTS_PER_PAGE))) {
            JsonObject o = jo("id", "", "event_type", "", "time", "", "event_time", "", "area", "1", "zone", "0", "name", "",
                    "cid_source", "", "cid_code", "", "type", "", "read", "0", "user", "");
            for (Map.Entry<String, JsonElement> x : e.entrySet()) o.add(x.getKey(), x.getValue().deepCopy());
            o.addProperty("is_alarm", Boolean.parseBoolean(str(e, "is_alarm", "false")));
            out.add(o);
        }
        if (out.size() == 0) {
            JsonObject none = jo("code", "998", "message", "no data");
            none.addProperty("result", false);
            return none;
        }
        return ok(out);
    }

    // ================= helpers =================

    static void pub(Map<String, Route> m, String key, Handler h) { m.put(key, new Route(h, false)); }
    static void auth(Map<String, Route> m, String key, Handler h) { m.put(key, new Route(h, true)); }

    static JsonObject jo(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    /** A list param given as JSON array text, a JSON body array, or "a,b". */
    static List<String> list(Req r, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : toArray(r.s(key))) out.add(e.getAsString());
        return out;
    }

    static JsonArray toArray(String v) {
        JsonArray a = new JsonArray();
        v = v.trim();
        if (v.startsWith("[")) {
            try { for (JsonElement e : JsonParser.parseString(v).getAsJsonArray()) a.add(new JsonPrimitive(e.isJsonPrimitive() ? e.getAsString() : e.toString())); return a; }   // ids as the app reads them: strings
            catch (RuntimeException ignored) { }
        }
        for (String x : v.split(",")) if (!x.trim().isEmpty()) a.add(x.trim());
        return a;
    }

    private static JsonObject byId(JsonArray a, String key, Req r) throws ApiError {
        JsonObject o = find(a, key, r.need(key));
        if (o == null) throw new ApiError(404, "998", "no such " + key);
        return o;
    }

    private static void removeBy(JsonArray a, String key, String value) { removeIf(a, e -> value.equals(str(e.getAsJsonObject(), key, null))); }

    static void removeIf(JsonArray a, java.util.function.Predicate<JsonElement> p) {
        for (Iterator<JsonElement> it = a.iterator(); it.hasNext(); ) if (p.test(it.next())) it.remove();
    }

    /** A small PNG showing text (captcha answer, avatar initial); headless AWT. */
    static Raw png(String text, Map<String, String> headers) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 120, 48);
        g.setColor(new Color(0x224488));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(text, 10, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray(), headers == null ? Map.of() : headers);
    }
}
