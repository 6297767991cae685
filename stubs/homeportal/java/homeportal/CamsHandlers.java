// Stand-in for the HomePortal cloud server (which commands real panels): the ipcam/* commands of the IP cameras.
package homeportal;

import static homeportal.HomePortalServer.ok;
import static homeportal.State.arr;
import static homeportal.State.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import homeportal.HomePortalServer.ApiError;
import homeportal.HomePortalServer.Handler;
import homeportal.HomePortalServer.Req;
import homeportal.HomePortalServer.Route;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * A camera is a panel device of type device_type.ipcam / device_type.vdp; its settings are fields of that device
 * ("online":"false" makes it unreachable, "recordings":[{"minutes_ago","minutes"}] are its SD-card clips).
 * What the app asked of it is kept on the device: "speak", "captures", "p2p_channel", "playback", "beep", "night_mode".
 */
final class CamsHandlers {
    private CamsHandlers() {}

    static void register(Map<String, Route> m) {
        auth(m, "GET ipcam/check_connection", (r, s) -> { cam(r, s, true); return ok(null); });
        auth(m, "GET ipcam/key", (r, s) -> {
            JsonObject c = cam(r, s, true);
            c.addProperty("mjpeg_session", s.hex(8));
            return ok(Handlers.jo("id_1", str(c, "mjpeg_session", ""), "id_2", s.hex(8)));
        });
        // MJPEG relay keep-alive: where the frames are, then get_image (no token) serves them
        auth(m, "GET ipcam/video", (r, s) -> { cam(r, s, true); return ok(Handlers.jo("ipcam_url", r.baseUrl + "ipcam")); });
        m.put("GET ipcam/get_image", new Route((r, s) -> Handlers.png(r.s("mac").isEmpty() ? "?" : "CAM", null), false));
        auth(m, "GET ipcam/limit", (r, s) -> ok(null));
        auth(m, "POST ipcam/p2p_video", (r, s) -> {
            JsonObject c = cam(r, s, true);
            c.addProperty("p2p_channel", String.valueOf(s.newId()));
            c.addProperty("p2p_source", r.s("source"));
            return ok(Handlers.jo("p2p_channel", str(c, "p2p_channel", ""), "encrypt_key", s.hex(16)));
        });
        auth(m, "PUT ipcam/p2p_video", (r, s) -> { channel(r, s); return ok(null); });
        auth(m, "DELETE ipcam/p2p_video", (r, s) -> { channel(r, s).remove("p2p_channel"); return ok(null); });
        auth(m, "POST ipcam/speak_op", (r, s) -> { channel(r, s).addProperty("speak", r.need("action")); return ok(null); });
        auth(m, "POST ipcam/answer", (r, s) -> { channel(r, s).addProperty("speak", "answer"); return ok(null); });
        auth(m, "POST ipcam/hangup", (r, s) -> { channel(r, s).remove("p2p_channel"); return ok(null); });
        for (String kind : new String[] {"img", "video"})
            auth(m, "POST ipcam/media_" + kind, (r, s) -> {
                arr(cam(r, s, true), "captures").add(kind);
                return ok(null);
            });
        auth(m, "POST ipcam/beep", (r, s) -> { cam(r, s, true).addProperty("beep", r.s("sound_type") + "/" + r.s("time")); return ok(null); });
        auth(m, "POST ipcam/night_mode", (r, s) -> { cam(r, s, true).addProperty("night_mode", "1"); return ok(null); });
        auth(m, "GET ipcam/device", (r, s) -> {
            JsonObject o = Handlers.deviceJson(cam(r, s, false));
            for (String k : new String[] {"door_lock_list", "rolling_door_list"}) if (!o.has(k)) o.addProperty(k, "");
            for (String k : new String[] {"brightness", "saturation", "contrast", "spk_volume"}) if (!o.has(k)) o.addProperty(k, "50");
            if (!o.has("video_flip")) o.addProperty("video_flip", "0");
            JsonArray out = new JsonArray();
            out.add(o);
            return ok(out);
        });
        auth(m, "POST ipcam/setting", (r, s) -> {
            JsonObject c = cam(r, s, false);
            r.p.forEach((k, v) -> { if (!k.equals("ipcam_mac")) c.addProperty(k, v); });
            return ok(null);
        });
        auth(m, "POST ipcam/sd_card_recording", (r, s) -> { cam(r, s, true).addProperty("loop_record", r.need("loop_record")); return ok(null); });
        auth(m, "GET ipcam/record_video", (r, s) -> {
            JsonObject c = cam(r, s, true);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonArray video = new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonElement e : arr(c, "recordings")) {
                JsonObject rec = e.getAsJsonObject();
                long begin = now - Long.parseLong(str(rec, "minutes_ago", "0")) * 60000;
                video.add(Handlers.jo("begin", f.format(new Date(begin)),
                        "end", f.format(new Date(begin + Long.parseLong(str(rec, "minutes", "1")) * 60000))));
            }
            JsonObject out = Handlers.jo("timezone", str(s.user(r.session), "timezone", ""));
            out.add("video", video);
            return ok(out);
        });
        auth(m, "POST ipcam/record_video_control", (r, s) -> {
            channel(r, s).addProperty("playback", r.need("command") + (r.s("date_time").isEmpty() ? "" : " " + r.s("date_time")));
            return ok(null);
        });
    }

    private static void auth(Map<String, Route> m, String key, Handler h) { m.put(key, new Route(h, true)); }

    /** The camera ipcam_mac names ("XF:001d94..." or "00:1d:94:..."); 404/"998" if none; 410/"004" if offline and [online] is asked. */
    static JsonObject cam(Req r, State s, boolean online) throws ApiError {
        JsonObject p = s.panel(r.session);
        String mac = r.need("ipcam_mac").replace("XF:", "").replace(":", "").toLowerCase();
        if (p != null)
            for (JsonElement e : arr(p, "devices")) {
                JsonObject d = e.getAsJsonObject();
                String type = str(d, "type", "");
                if ((type.equals("device_type.ipcam") || type.equals("device_type.vdp"))
                        && str(d, "device_id", "").replace("XF:", "").replace(":", "").toLowerCase().equals(mac)) {
                    if (online && str(d, "online", "true").equals("false")) throw new ApiError(410, "004", "camera offline");
                    return d;
                }
            }
        throw new ApiError(404, "998", "no such camera");
    }

    /** The camera whose open P2P channel is p2p_channel; 404/"501" when that channel is gone. */
    private static JsonObject channel(Req r, State s) throws ApiError {
        JsonObject c = cam(r, s, true);
        if (!str(c, "p2p_channel", "-").equals(r.s("p2p_channel"))) throw new ApiError(404, "501", "no such p2p channel");
        return c;
    }
}
