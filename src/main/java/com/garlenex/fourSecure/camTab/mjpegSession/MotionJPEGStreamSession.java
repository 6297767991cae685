/*
 * Runs one MJPEG viewing session for an IP camera by polling still JPEG frames and showing each in
 * an ImageView. The constructor sends a keep-alive command to the gateway, and its reply carries
 * the camera URL. On the first good reply a repeating Timer starts. Each tick requests one frame,
 * and about every five seconds it sends another keep-alive plus a connection check. The timer
 * thread and the request callbacks share the URL, the counters, the flow flag and the device's
 * status string, and stop() or any failure cancels every tagged request and the timer.
 */
package com.garlenex.fourSecure.camTab.mjpegSession;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionJPEGStreamSession {

    public static final int IDLE_PERIOD = 5000;
    /**
     * Sent as the keep_alive value in every keep-alive command, so each call asks the gateway to
     * keep the camera session up for this many units.
     */
    private static final int KEEP_IPCAM_ALIVE = 60;
    /**
     * Milliseconds of accumulated tick time between keep-alive and connection-check rounds;
     * setMinimumFramePeriod also caps the frame period at this value.
     */
    private static final int KICK_PERIOD = 5000;
    private IPCamDevice mDevice;
    private String mSessionKey1;
    private String mSessionKey2;
    private String mMac;
    private WeakReference<ImageView> mImageViewWeakReference;

    private CommandFragment mFragment;

    private int no = 0;
    private Timer mDownloadTimer;
    private int mMinimumFramePeriod;
    private int mFrameCount = 0;
    private int mAccumulatedFramePeriod = 0;
    private String mUrl = "";
    /**
     * Flow gate that allows one frame request at a time: 1 means a new request may go out, the
     * timer sets it to 0 when it sends one, and the image success or error callback sets it back
     * to 1.
     */
    private int mDownloadControl = 1;

    /**
     * Set only by stop() and never cleared, so once stopped, a late keep-alive reply cannot start
     * the download timer again.
     */
    private boolean mAskToStop = false;
    private int mDebugTest = 0;
    private boolean mDebugStopKeepAlive = false;
    /**
     * Set only by the connection-check error listener when another user holds the camera, and read
     * by stop() to choose the busy status text.
     */
    private boolean mBusy = false;
    /**
     * Grows by mMinimumFramePeriod on every tick, so it counts elapsed timer milliseconds and is
     * compared with SEC_MAX_SESSION_TIMEOUT in the same unit.
     */
    private int mTotalSessionTimeSecs = 0;
    /**
     * Viewing limit in milliseconds, three minutes unless the constructor replaces it from the
     * global view-time setting.
     */
    private long SEC_MAX_SESSION_TIMEOUT = 3 * 60 * 1000;
    private ImageView mImageView;

    /**
     * True after a frame arrives; cleared by stop paths, failed keep-alives and failed frames, and
     * read by callers through isMotionJPEGConnected().
     */
    private boolean mIsMotionJPEGConnected;

    private VolleyClient mVolleyClient;

    public MotionJPEGStreamSession(CommandFragment fragment, IPCamDevice device, String sessionKey1,
                                   String sessionKey2, ImageView imageView, String mac, int minimumFramePeriod) {
        LogUtils.INSTANCE.v("climax.4secure", "[MJPGSESSION] MotionJPEGStreamSession created on thread " + Thread.currentThread().getName());
        mDevice = device;
        mSessionKey1 = sessionKey1;
        mSessionKey2 = sessionKey2;
        mMac = mac;
        mImageViewWeakReference = new WeakReference<>(imageView);
        mFragment = fragment;
        mMinimumFramePeriod = minimumFramePeriod;
        //重新打開IP cam
        mBusy = false;
        mDevice.setmIsBusyCall(false);
        mTotalSessionTimeSecs = 0;
        mVolleyClient = new VolleyClient(fragment.getContext());
        mDownloadControl = 1;

        // A numeric view time is taken as minutes, so "5" gives 5 * 60 * 1000 = 300000 ms; "off"
        // gives 0, and any other text keeps the three-minute default.
        if (isStr2Num(GlobalInfo.INSTANCE.getSIpcamViewTime())) {
            SEC_MAX_SESSION_TIMEOUT = Integer.valueOf(GlobalInfo.INSTANCE.getSIpcamViewTime()) * 60 * 1000;
        } else {
            if (GlobalInfo.INSTANCE.getSIpcamViewTime().equals("off")) {
                SEC_MAX_SESSION_TIMEOUT = 0;
            }
        }

        // Starting only sends a keep-alive; frames are not fetched until its reply supplies the
        // camera URL.
        startMJPEGSessionVideo();

    }

    /**
     * Clears the old reference first, then wraps the new view weakly so a discarded view can still
     * be garbage collected while the session runs.
     */
    public void setImageView(ImageView imageView) {
        if (mImageViewWeakReference != null)
            mImageViewWeakReference.clear();
        this.mImageViewWeakReference = new WeakReference<>(imageView);
    }

    /**
     * Clamps the period, then replaces any running timer with a new one at that period, restarting
     * the tick schedule at once.
     */
    public void setMinimumFramePeriod(int minimumFramePeriod) {
        this.mMinimumFramePeriod = minimumFramePeriod;
        if (mMinimumFramePeriod > KICK_PERIOD)
            mMinimumFramePeriod = KICK_PERIOD;
        downloadPeriodically();
    }

    public void resetMJPGTotalSessionTimeToZero() {
        mTotalSessionTimeSecs = 0;
    }

    /**
     * Cancels every request tagged with this session, stops the timer, then leaves a status that
     * explains why the view ended.
     */
    public void stop() {
        // interrupting all jobs
        mAskToStop = true;
        // Every keep-alive, check and image request sets this session as its tag, so this single
        // call drops all of them still in the queue.
        mVolleyClient.getRequestQueue().cancelAll(this);
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }

        UIHelper uiHelper = UIHelper.INSTANCE;
        // Busy beats timeout: a camera taken by another user shows the busy text even if the
        // viewing limit was also reached.
        if (mBusy) {
            mDevice.mMJPGCurrentStatus = uiHelper.getResString(R.string.v2_cm_busy);
        } else {
            // Only a session that reached its viewing limit gets the usage-limit text; any other
            // stop just clears the connected flag.
            if (mTotalSessionTimeSecs >= SEC_MAX_SESSION_TIMEOUT) {
                mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit);
            } else {
                mIsMotionJPEGConnected = false;
            }
        }
        LogUtils.INSTANCE.w("climax.4secure", "[MotionJPEGStreamSession][stop][ZONE " + mDevice.getDeviceData().getZone() + "] "
                + " MJPEGSession Stopped ");

    }

    /**
     * Test hook that makes doKeepAlive skip its next calls, to simulate a gateway that stops
     * receiving keep-alives.
     */
    public void debugStopKeepAlive() {
        mDebugStopKeepAlive = true;
    }

    private void doKeepAlive() {
        if (mDebugStopKeepAlive) {
            mDebugTest++;
            // The counter is never reset, so the first use skips six calls (counter 1 to 6) and
            // the seventh goes through and turns the hook off; a later use skips none.
            if (mDebugTest < 7) {
                LogUtils.INSTANCE.w("climax.4secure", "[MJPGSESSION][debug] [ZONE" + mDevice.getDeviceData().getZone() + "] skip keep alive");
                return;
            } else {
                mDebugStopKeepAlive = false;
            }
        }
        // A failure to build a field is only logged, and the request is still sent with whatever
        // fields were added.
        JSONObject params = new JSONObject();
        try {
            params.put("ipcam_mac", mMac);
            params.put("ipcam_session", mSessionKey1);
            params.put("keep_alive", KEEP_IPCAM_ALIVE);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        // The reply supplies the camera URL and may start the download timer; an error reply stops
        // the session and may mark the camera as in private mode.
        JsonObjectRequest jsonObjectRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_VIDEO(), GlobalInfo.INSTANCE.getSToken(), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.INSTANCE.d("climax.4secure", "[MJPG][ZONE " + mDevice.getDeviceData().getZone()
                                + "]" + "  keep alive response " + response);

                        //先假設GW如果有收到keep alive的API，就顯示Connect Succeed
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_succeed);

                        // On a successful command reply, mUrl is rebuilt from the reply's data; on
                        // a failed one, the status text switches to the failure string.
                        if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                            // Cleared first so that a reply without usable data leaves mUrl null
                            // and the timer is not started from it.
                            mUrl = null;
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data != null) {
                                    mUrl = data.getString("ipcam_url");
                                    mUrl += "/get_image?" + "mac=" + mMac.replaceAll(":", "") + "&" + "session_id=" + mSessionKey2 + "&_=" + no;
                                }
                            } catch (Exception e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            if (mUrl != null) {
                                if (mAskToStop) {
                                    LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "]"
                                            + " mAskToStop is true, DO NOT START DOWNLOAD TIMER");
                                }

                                // Only the first good reply starts the timer; later keep-alives
                                // from the timer only refresh mUrl, which the next tick reads.
                                if (mDownloadTimer == null && !mAskToStop) {
                                    downloadPeriodically();
                                    mDevice.setmIsMJPGinPrivateMode(false);
                                }
                            }
                        } else {
                            // Codes "500" and "501" in a false result mean the gateway dropped the
                            // session, so the view is marked disconnected, while the timer keeps
                            // running.
                            if (response != null && response.has("result")) {
                                try {
                                    Boolean result = response.getBoolean("result");
                                    if (!result) {
                                        if (response.getString("code").equals("501") ||
                                                response.getString("code").equals("500")) {
                                            LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "]" + "  keep alive faile, session is invalidated");
                                            //設定離線
                                            mIsMotionJPEGConnected = false;
                                        }
                                    }

                                } catch (JSONException e) {
                                    Helper.logExecptionStackTrace(e);
                                }
                            }
                            // Any failed command reply shows the failure text, overwriting the
                            // success text set above.
                            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport or HTTP error ends the session: the status becomes failed,
                        // the body is checked for private mode, the status code is handed to the
                        // shared handler, and stop() runs.
                        LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "]" + " doKeepAlive on error " + error);
                        mIsMotionJPEGConnected = false;
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);
                        if (error.networkResponse != null) {

                            int statusCode = error.networkResponse.statusCode;

                            // Only bodies of non-5xx responses are parsed; a JSON body with code
                            // "502" flags the device as in private mode.
                            if (error.networkResponse.data != null && statusCode < 500) {
                                String jsonResp = null;
                                try {
                                    jsonResp = new String(error.networkResponse.data, "UTF-8");
                                    Gson gson = new Gson();
                                    // Gson turns the body into a generic map; malformed JSON is
                                    // logged and the private-mode check is skipped.
                                    Map<String, Object> respMap = gson.fromJson(jsonResp, Map.class);
                                    if (respMap != null) {
                                        LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + respMap);
                                        if (respMap.containsKey("code")) {
                                            String mCode = (String) respMap.get("code");
                                            // 502: private mode
                                            if (mCode.equals("502")) {
                                                mDevice.setmIsMJPGinPrivateMode(true);
                                            }
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JsonSyntaxException e) {
                                    Helper.logExecptionStackTrace(e);
                                }
                            }
                            // Runs for any error that has a network response, whether or not the
                            // body was parsed.
                            VolleyErrorListener.Companion.handleHTTPErrorCode(statusCode);
                        }
                        // stop() may set the busy or usage-limit text, so the lines after it reset
                        // the flag and force the failure text as the final status.
                        stop();
                        mIsMotionJPEGConnected = false;
                        mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);

                        VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getIPCAM_VIDEO(), error);

                    }
                });

        // The tag lets stop() cancel this request through cancelAll(this).
        jsonObjectRequest.setTag(this);
        mVolleyClient.addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 啟動讀取影像串流的機制
     */
    private void startMJPEGSessionVideo() {
        // Begins the chain: the keep-alive reply starts downloadPeriodically() once it has a URL.
        doKeepAlive();
    }

    /**
     * 周期性的去讀取影像，每次間隔 = mMinimumFramePeriod
     */
    private void downloadPeriodically() {

        // Runs on the Timer's own thread, and each tick does three things in order: kick check,
        // frame request, limit check.
        TimerTask downloadTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Example: a 1000 ms period reaches KICK_PERIOD on every fifth tick, and a 5000 ms
                // period on every tick.
                mAccumulatedFramePeriod += mMinimumFramePeriod;
                mTotalSessionTimeSecs += mMinimumFramePeriod;
                //一直去讀取keep alive的時間
                if (mAccumulatedFramePeriod >= KICK_PERIOD) {
                    mAccumulatedFramePeriod = 0;
                    // Bumping no changes the "_=" value of the URL built from the next keep-alive
                    // reply.
                    no++;
                    doKeepAlive();
                    doCheckConnection();
                }
                //每次讀取影像的刷新週期
                if (mDownloadControl != 0) {
                    // For control multiple connection
                    mDownloadControl = 0;
                    // The frame count makes each URL different, for example "...&_=2_17" for the
                    // 18th frame.
                    doDownloadStreamImage(mUrl + "_" + mFrameCount);
                }

                //超過觀看時間上限或狀態已清除時停止
                if (mTotalSessionTimeSecs >= SEC_MAX_SESSION_TIMEOUT || mDevice.mMJPGCurrentStatus.equals("")) {
                    // Stops when the accumulated time reaches the limit, or when stopMJPGtimer()
                    // has blanked the status string.
                    stop();
                }
            }
        };
        // Replacing any earlier timer keeps only one tick schedule running per session.
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }
        // The Timer thread is not a daemon, so it keeps running until stop() or stopMJPGtimer()
        // cancels it.
        mDownloadTimer = new Timer(false);
        // A delay of 0 makes the first tick, and with it the first frame request, happen right
        // away.
        mDownloadTimer.schedule(downloadTimerTask, 0, mMinimumFramePeriod);
        LogUtils.INSTANCE.d("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "] starts new keepalive timer");
    }

    /**
     * Fetches one frame at its natural size (max width and height 0) and shows it in the view.
     */
    private void doDownloadStreamImage(final String url) {
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Counting only successful frames means a retried URL repeats its frame count.
                mFrameCount++;
                mDevice.mBitmapCache = response;
                // Reopening the gate lets the next tick send another request; without it no
                // further frames would be fetched.
                mDownloadControl = 1;
                if (mImageViewWeakReference.get() != null)
                    mImageViewWeakReference.get().setImageBitmap(mDevice.mBitmapCache);
                //motionjpeg連線正常狀態
                mIsMotionJPEGConnected = true;
            }
        }, 0, 0, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {
            // A single failed frame ends the whole session, after setting the failure status.
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.INSTANCE.e("climax.4secure", "[MJPEGSession][ZONE " + mDevice.getDeviceData().getZone() + "]" + " doDownloadStreamImage on error " + error + ", url = " + url);
                mDownloadControl = 1;
                mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected);

                // The connected flag is cleared after stop() because stop() leaves it set when it
                // chooses the busy or timeout text.
                stop();
                mIsMotionJPEGConnected = false;

            }
        });
        // Tagged so that stop() can cancel a frame still in flight.
        imageRequest.setTag(this);
        mVolleyClient.addToRequestQueue(imageRequest);
    }

    public boolean isMotionJPEGConnected() {
        return this.mIsMotionJPEGConnected;
    }

    /**
     * Returns the live timer, or null once the session is stopped or before the first keep-alive
     * reply starts it.
     */
    public Timer getMotionJPEGTimer() {
        return this.mDownloadTimer;
    }

    /**
     * Unlike stop(), this leaves queued requests alone and clears the status to "", which a tick
     * still running treats as a signal to call stop().
     */
    public void stopMJPGtimer() {
        if (mDownloadTimer != null) {
            mDownloadTimer.cancel();
            mDownloadTimer = null;
        }
        mIsMotionJPEGConnected = false;
        //Close所有連線需要把status歸0
        mDevice.mMJPGCurrentStatus = "";
    }

    /**
     * Sent every kick round alongside the keep-alive; its listeners clear the busy-call flag on
     * success and detect another user holding the camera on error.
     */
    private void doCheckConnection() {

        JSONObject params = new JSONObject();
        try {
            params.put("ipcam_mac", mMac);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        // The listeners are static nested classes holding the session explicitly, so they can
        // reach its private fields.
        JsonObjectRequest jsonObjectRequest = Command.Companion.makeCommandRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), params,
                new IPCAM_CHECK_CONNECTIONResponseListener(this),
                new IPCAM_CHECK_CONNECTIONErrorListener(this));

        jsonObjectRequest.setTag(this);
        mVolleyClient.addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Reports whether the text parses as an int; null or non-numeric text gives false.
     */
    private boolean isStr2Num(String str) {
        boolean isStr2Num = false;
        try {
            int num = Integer.parseInt(str);
            isStr2Num = true;
        } catch (NumberFormatException e) {
            isStr2Num = false;
        }
        return isStr2Num;
    }

    /**
     * Handles a successful connection check by clearing the device's busy-call flag.
     */
    private static class IPCAM_CHECK_CONNECTIONResponseListener implements Response.Listener<JSONObject> {

        private MotionJPEGStreamSession mMJPGSession;

        private IPCAM_CHECK_CONNECTIONResponseListener(MotionJPEGStreamSession session) {
            mMJPGSession = session;
        }

        @Override
        public void onResponse(JSONObject response) {
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(response)) {
                mMJPGSession.mDevice.setmIsBusyCall(false);
            }

        }
    }

    /**
     * Handles a failed connection check: a 405 response whose body holds code "503" and another
     * user's id means the camera is taken, so the session stops as busy.
     */
    private static class IPCAM_CHECK_CONNECTIONErrorListener implements Response.ErrorListener {

        private MotionJPEGStreamSession mMJPGSession;

        private IPCAM_CHECK_CONNECTIONErrorListener(MotionJPEGStreamSession session) {
            mMJPGSession = session;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // This check only runs when the base URL resource contains "v2".
            if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                if (error.networkResponse != null) {

                    int statusCode = error.networkResponse.statusCode;
                    String respMessage = error.getMessage();

                    //code 405 被占用status.
                    if (statusCode == 405) {
                        // Starts empty so that an unreadable body skips the JSON parsing below.
                        String jsonResp = "";
                        try {
                            jsonResp = new String(error.networkResponse.data, "UTF-8");
                        } catch (Exception e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        if (jsonResp != null && !jsonResp.equals("")) {

                            Gson gson = new Gson();
                            Map<String, Object> respMap = null;
                            try {
                                // Malformed JSON is logged and leaves respMap null, which skips
                                // the checks below.
                                respMap = gson.fromJson(jsonResp, Map.class);
                            } catch (JsonSyntaxException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                            if (respMap != null) {
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + respMap);
                                if (respMap.containsKey("code")) {
                                    String mCode = (String) respMap.get("code");
                                    if (mCode.equals("503")) {
                                        // Assumes a "data" object is present whenever the code is
                                        // "503".
                                        Map<String, Object> dataMap = (Map<String, Object>) respMap.get("data");
                                        // Gson reads untyped JSON numbers as Double, so an id of
                                        // 123 arrives as 123.0 and prints as "123.0".
                                        String maybeProblemID = String.valueOf(dataMap.get("user_id"));
                                        // Cuts at the first dot to leave the integer text, so
                                        // "123.0" becomes "123".
                                        maybeProblemID = maybeProblemID.substring(0, maybeProblemID.indexOf("."));
                                        LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + maybeProblemID);
                                        // The user's own id means this app already holds the
                                        // camera; any other id marks it busy.
                                        if (!GlobalInfo.INSTANCE.getSId().equals(maybeProblemID)) {
                                            mMJPGSession.mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                            LogUtils.INSTANCE.w("climax.4secure", "[P2PSession][doCheckConnection] someone pickup the incoming call");
                                            // Setting mBusy before calling stop() makes stop()
                                            // choose the busy text.
                                            mMJPGSession.mBusy = true;
                                            mMJPGSession.mDevice.setmIsBusyCall(true);

                                            mMJPGSession.stop();
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }
}
