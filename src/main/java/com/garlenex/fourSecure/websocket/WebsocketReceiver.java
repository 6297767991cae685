/*
 * Opens a Socket.IO connection and turns messages on one topic into data refreshes and callback
 * notifications. The "refreshed_type" field of a message picks the path. MODE_CHANGE asks
 * PanelCenter to refresh, DEVICE_STATUS asks DevicesCenter to refresh one device, and REPORT
 * notifies report callbacks directly. Refresh results return through two relay listeners built in
 * init, which pass them to the listeners in the registries inherited from DataChangeListener.
 * Callers use getInstance, then setTopic, then init; deInit closes the socket and drops the shared
 * instance.
 */
package com.garlenex.fourSecure.websocket;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.PanelCenter;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketReceiver extends DataChangeListener {


    private Socket mSocket;
    private String mTopic;
    /**
     * deInit sets this back to null, so the next getInstance builds a new receiver with empty
     * listener registries.
     */
    private static WebsocketReceiver websocketReceiver = null;

    /**
     * Creates the instance on the first call and checks again inside the class lock, so two
     * threads that both pass the outer null check still produce one instance.
     */
    public static WebsocketReceiver getInstance() {
        if (websocketReceiver == null) {
            synchronized (WebsocketReceiver.class) {
                if (websocketReceiver == null) {
                    websocketReceiver = new WebsocketReceiver();
                }
            }
        }
        return websocketReceiver;
    }


    /**
     * Must be set before init, because init binds the message handler to the topic stored at that
     * moment; a later change does not move the existing binding.
     */
    public void setTopic(String topic) {
        mTopic = topic;
    }

    /**
     * Does nothing when init has not created a socket, and in that case the shared instance is
     * kept too.
     */
    public void deInit(){
        if(mSocket != null){
            mSocket.connected();
            mSocket.close();
            mSocket = null;
            // Listeners registered on this instance are lost with it; callers must register them
            // again after the next getInstance.
            websocketReceiver = null;
        }
    }

    /**
     * Each call builds a socket from the current token, topic and server resources, attaches
     * handlers and starts connecting. It then creates the two relay listeners that the message
     * handler passes to the data centers.
     */
    public void init() {

        try {
            // With only the websocket transport allowed, the client connects over websocket
            // directly instead of starting with HTTP long-polling.
            String[] transports = {"websocket"};


            IO.Options options = new IO.Options();
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");

                TrustManager tm = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            chain[0].checkValidity();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            chain[0].checkValidity();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                };

                try {
                    sslContext.init(null, new TrustManager[]{tm}, null);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            options.transports = transports;

            // The token is read once here, so a new token takes effect only after deInit and a
            // fresh init.
            options.query = "token=" + GlobalInfo.INSTANCE.getSToken();

            // Server path of the Socket.IO endpoint, replacing the client's default path.
            options.path = "/ws/socket.io";

            mSocket = IO.socket((UIHelper.INSTANCE.getResString(R.string.base_url).startsWith("https") ? "https://" : "http://") + UIHelper.INSTANCE.getResString(R.string.domain_address), options);


        } catch (URISyntaxException e) {
            LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][URISyntaxException]" + e);
        }

        mSocket.on(mTopic, onNewMessage);
        LogUtils.INSTANCE.i("climax.4secure", "WebsocketReceiver topic = " + mTopic);
        // These lifecycle handlers only log; none of them changes state or notifies registered
        // listeners.
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][connected]");
            }
        });

        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][connect_error]");
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][disconnect]");
            }
        });
        mSocket.on("error", new Emitter.Listener() {
            public void call(Object... args) {
                LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][error]");
            }
        });
        // Connecting goes on in the background, so this returns before the connection is up, and
        // the handlers above log the outcome.
        mSocket.connect();

        // Passes each device-refresh outcome (success, success for control, or failure) to every
        // listener in mDevicesStatusListener, skipping null entries.
        mDevicesCenterListener = new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                for (String key : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(key);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessful();
                    }
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

                for (String key : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(key);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessfulForControl();
                    }
                }
            }

            @Override
            public void onDataUpdatedFailed() {

                for (String key : mDevicesStatusListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mDevicesStatusListener.get(key);
                    if (listener != null) {
                        listener.onDataUpdatedFailed();
                    }
                }
            }
        };

        // Passes panel-refresh success and failure to every mode-change listener.
        mPanelStatusListener = new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                for (String key : mModeChangeListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mModeChangeListener.get(key);
                    if (listener != null) {
                        listener.onDataUpdatedSuccessful();
                    }
                }
            }

            // Left empty, so mode-change listeners never receive the control callback from this
            // relay.
            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {
                for (String key : mModeChangeListener.keySet()) {
                    DataCenter.OnDataCenterUpdatedListener listener = mModeChangeListener.get(key);
                    if (listener != null) {
                        listener.onDataUpdatedFailed();
                    }
                }
            }
        };

    }

    /**
     * Relay listeners handed to the data centers as callbacks; both are null until init has run.
     */
    protected DataCenter.OnDataCenterUpdatedListener mDevicesCenterListener;
    protected DataCenter.OnDataCenterUpdatedListener mPanelStatusListener;


    public WebsocketReceiver() {
    }


    /**
     * Parses the text of the first event argument as JSON. Malformed JSON or a missing
     * "refreshed_type" throws JSONException, which the outer catch handles, so the message is
     * dropped.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            LogUtils.INSTANCE.i("climax.4secure", "[WebsocketReceiver][onNewMessage]");
            LogUtils.INSTANCE.w("climax.4secure", args[0].toString());

            try {
                JSONObject result = new JSONObject(args[0].toString());
                String type = result.getString("refreshed_type");
                switch (type) {
                    case DataChangeListener.DATA_TYPE_MODE_CHANGE://MODE_CHANGE
                        // Panel refresh is requested with no parameters, and its result comes back
                        // through mPanelStatusListener.
                        PanelCenter.Companion.getInstace().requestDataUpdate(null, mPanelStatusListener);
                        break;
                    case DataChangeListener.DATA_TYPE_DAVICE_STATUS:
                        // "data" and "device_id" are required, and a missing one ends handling of
                        // this message through the outer catch; "status_type" is optional and
                        // stays "" when absent.
                        JSONObject decvicesJsonObject = result.getJSONObject("data");
                        String deviceId = decvicesJsonObject.getString("device_id");
                        String statusType = "";
                        try {
                            statusType = decvicesJsonObject.getString("status_type");

                        } catch (JSONException e) {
                        }
                        JSONObject params = new JSONObject();
                        try {
                            params.put("deviceId", deviceId);
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }
                        // Case-insensitive match: a status_type of "control" or "CONTROL" requests
                        // the control refresh, while "" or any other value requests the normal
                        // refresh.
                        if (statusType.compareToIgnoreCase("control") == 0) {
                            DevicesCenter.getInstace().requestDataUpdateForControl(params, mDevicesCenterListener);
                        } else {
                            DevicesCenter.getInstace().requestDataUpdate(params, mDevicesCenterListener);
                        }

                        break;

                    case DataChangeListener.DATA_TYPE_REPORT:

                        // REPORT triggers no data request; each registered report callback is
                        // simply told that data changed.
                        for (String key : mEventDataChangeListener.keySet()) {
                            OnDataChangeListener listener = mEventDataChangeListener.get(key);
                            if (listener != null) {
                                listener.onDataChanged();
                            }
                        }

                        break;
                    // Any other type, including ALARM and PANEL_ONLINE, is ignored.
                    default:
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    };

}
