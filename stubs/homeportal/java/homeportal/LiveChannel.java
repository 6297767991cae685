// Stand-in for the HomePortal cloud server's live channel: socket.io (netty-socketio) at /ws/socket.io, which the app's WebsocketReceiver joins.
package homeportal;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.Map;

/** Clients join with query token=<session token>; each hears the event named by its login's ws_topic ("panel/<mac without colons>"). */
final class LiveChannel {
    private final SocketIOServer io;
    private final State state;

    LiveChannel(int port, State state) {
        this.state = state;
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.setContext("/ws/socket.io");
        c.getSocketConfig().setReuseAddress(true);
        c.setAuthorizationListener(d -> session(d.getSingleUrlParam("token")) != null);
        io = new SocketIOServer(c);
        io.start();
    }

    private State.Session session(String token) {
        synchronized (state) { return token == null ? null : state.sessions.get(token); }
    }

    int clients() { return io.getAllClients().size(); }

    /** Sends {"refreshed_type": type, "data": data} to the clients logged in on panel mac. */
    void publish(String mac, String type, JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("refreshed_type", type);
        msg.add("data", data == null ? new JsonObject() : data);
        Object body = new Gson().fromJson(msg, Map.class);
        for (SocketIOClient client : io.getAllClients()) {
            State.Session s = session(client.getHandshakeData().getSingleUrlParam("token"));
            if (s != null && mac.equals(s.mac())) client.sendEvent("panel/" + mac.replace(":", ""), body);
        }
    }

    /** Closes at once; netty's event loops wind down in the background. */
    void stop() {
        Thread t = new Thread(io::stop, "homeportal-live-stop");
        t.setDaemon(true);
        t.start();
    }
}
