// Stand-in for the HomePortal cloud server (which commands real panels): automation answers the base routes leave out.
package homeportal;

import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.find;
import static homeportal.State.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import homeportal.HomePortalServer.ApiError;
import homeportal.HomePortalServer.Handler;
import homeportal.HomePortalServer.Route;
import java.util.Map;

/** Automation (HA tab) routes: scene names are unique; applying a scene, device controls, thermostat modes and group commands leave a trace on the panel. */
final class HaHandlers {
    private HaHandlers() {}

    static void register(Map<String, Route> m) {
        // HA_SCENE_POST: a name another scene holds -> 409/"036" (SceneDetailFragment's "name exists" toast)
        wrap(m, "POST ha/scene", (r, s) -> {
            for (JsonElement e : arr(s.panel(r.session), "scenes")) {
                JsonObject sc = e.getAsJsonObject();
                if (r.s("name").equals(str(sc, "name", null)) && !r.s("sn").equals(str(sc, "no", "")))
                    throw new ApiError(409, "036", "scene name exists");
            }
            return null;
        });
        // HA_SCENE_APPLY: the panel runs the scene; the stand-in counts the runs
        wrap(m, "POST ha/scene_apply", (r, s) -> {
            JsonObject sc = find(arr(s.panel(r.session), "scenes"), "no", r.s("sn"));
            if (sc != null) sc.addProperty("applied", Integer.parseInt(str(sc, "applied", "0")) + 1);
            return null;
        });
        // PANEL_DEVICE_CONTROL: a dimmer or shutter level comes as dimmer_power_level, a hue colour as hue/saturation, a white as temperature (mireds)
        wrap(m, "POST panel/device_control", (r, s) -> {
            JsonObject d = find(arr(s.panel(r.session), "devices"), "device_id", r.s("device_sid"));
            for (String[] k : new String[][] {{"dimmer_power_level", "status_dim_level"}, {"hue", "status_hue"}, {"saturation", "status_saturation"}, {"temperature", "status_ctemp"}})
                if (d != null && r.p.containsKey(k[0])) d.addProperty(k[1], r.s(k[0]));
            return null;
        });
        // DEVICE_THERMOSTAT: the thermostat takes the mode and setpoints it is sent (thermo_mode, thermo_setpoint, thermo_c_setpoint)
        Handlers.auth(m, "POST device/thermostat", (r, s) -> {
            JsonObject d = find(arr(s.panel(r.session), "devices"), "device_id", r.s("device_id"));
            if (d == null) throw new ApiError(404, "998", "no such device");
            r.p.forEach((k, v) -> { if (k.startsWith("thermo_")) d.addProperty(k, v); });
            return ok(null);
        });
        // DEVICE_TAISEIA: the HVAC takes the power, mode, setpoint and fan speed it is sent into its saanet_status, and answers that status
        Handlers.auth(m, "POST device/taiseia", (r, s) -> {
            JsonObject st = device(r, s).getAsJsonObject("saanet_status");
            for (String k : new String[] {"power", "mode", "temperature", "fan_speed"}) if (r.p.containsKey(k)) st.addProperty(k, r.s(k));
            return ok(st);
        });
        // DEVICE_UPIC5_ITEM: the UPIC's appliance types (one letter each) and their names
        Handlers.auth(m, "GET device/upic5_item", (r, s) -> {
            JsonObject d = device(r, s), data = new JsonObject();
            data.add("equipment_templates", d.get("equipment_templates"));
            data.add("customizeName", d.get("customizeName"));
            return ok(data);
        });
        // DEVICE_UPIC5_CONTROL: the UPIC keeps the last key it sent, as "<appliance>/<key>"
        Handlers.auth(m, "POST device/upic5_control", (r, s) -> {
            device(r, s).addProperty("upic5_control", r.s("deviceIndex") + "/" + r.s("controlNo"));
            return ok(null);
        });
        // GROUP_GROUP_<type>_POST: the group keeps the last command it was sent
        for (String g : new String[] {"dimmer", "hue", "radiator", "shutter", "switch", "thermostat"})
            wrap(m, "POST group/group_" + g, (r, s) -> {
                JsonObject grp = find(arr(s.panel(r.session), "groups"), "tagGroup_id", r.s("tagGroup_id"));
                if (grp != null) { JsonObject last = new JsonObject(); r.p.forEach(last::addProperty); grp.add("last_" + g, last); }
                return null;
            });
    }

    private static JsonObject device(HomePortalServer.Req r, State s) throws ApiError {
        JsonObject d = find(arr(s.panel(r.session), "devices"), "device_id", r.s("device_sid"));
        if (d == null) throw new ApiError(404, "998", "no such device");
        return d;
    }

    /** Runs {@code before} (which may refuse, or answer by returning non-null), then the base route's handler. */
    private static void wrap(Map<String, Route> m, String key, Handler before) {
        Route base = m.get(key);
        m.put(key, new Route((r, s) -> {
            Object out = before.handle(r, s);
            return out != null ? out : base.h().handle(r, s);
        }, base.needsToken()));
    }
}
