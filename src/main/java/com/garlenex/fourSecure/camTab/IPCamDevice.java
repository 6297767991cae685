/*
 * Wraps one Device and runs up to two video sessions for it: a P2P session drawn on a SurfaceView
 * and a Motion JPEG session drawn on an ImageView. Each session is set up through REST commands
 * sent by a CommandFragment. An optional connection check comes first; its success, or a pickup by
 * the same user, leads to a channel or key request. A successful answer builds the session object
 * and then sends an IP-cam limit update. Outcomes are held here as status strings and flags (bad,
 * busy, private mode, initializing), which other code reads through the getters, while the
 * initializing flags and kill methods control when a new request may start.
 */
package com.garlenex.fourSecure.camTab;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.mjpegSession.MotionJPEGStreamSession;
import com.garlenex.fourSecure.camTab.p2pSession.P2PSession;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.RequestTag;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to encapsulate a P2PSession and a Device
 * So if a device has a P2PSession, it can be rendered on the surface view
 */
public class IPCamDevice {
    /**
     * Returned by sessionType(); the MJPEG value is returned only when a Motion JPEG session
     * exists and no P2P session does.
     */
    public static String SESSION_TYPE_P2P = "P2P";
    public static String SESSION_TYPE_MJPEG = "MJPEG";

    /**
     * Callbacks about P2P channel creation; instances are kept in mP2PChannelCreationListeners
     * without duplicates and are dropped all at once by killP2PChannel.
     */
    public interface P2PChannelCreationListener{
        void onChannelCreated(IPCamDevice device);
        void onChannelCreatedFailed(IPCamDevice device);
    }
    /**
     * Non-null only after a P2P channel answer was accepted and a P2PSession was built in the
     * response callback; killP2PChannel stops it and sets it back to null.
     */
    public P2PSession mSession;
    /**
     * Non-null only after MJPEG keys were received and the stream session was built;
     * killMJPEGChannel stops it and nulls it, which makes isMJPEGSessionStarted return false.
     */
    public MotionJPEGStreamSession mMotionJPEGStreamSession;
    public Bitmap mBitmapCache;
    /**
     * Set by the doCheckMJPGConnection error path: true when another user took the call, false
     * when this user did.
     */
    private boolean mIsBusyCall;
    /**
     * Shared failure flag: set true by a rejected or failed P2P request and also by a rejected
     * MJPEG key request, and cleared at the start of every new P2P request.
     */
    private boolean mIsP2PBad;
    /**
     * Guard against overlapping MJPEG key requests; it is set before the request is sent and
     * cleared by the callbacks or by killMJPEGChannel.
     */
    private boolean mIsInitializingMJPG;
    /**
     * Guard against overlapping P2P channel requests; it is cleared by either callback or by
     * killP2PChannel.
     */
    private boolean mIsInitializingP2P;
    /**
     * Cancelled and set to null by both session response callbacks and by killP2PChannel, so a
     * pending timer cannot outlive an answer or a teardown.
     */
    private Timer mP2PChannelCreationTimer;
    private ArrayList<P2PChannelCreationListener> mP2PChannelCreationListeners;
    private boolean mIsMJPGinPrivateMode;
    /**
     * Evaluates to 15 * 1000 = 15000.
     */
    private final int P2P_CHANNEL_CREATION_EXPIRATION_TIME = 15*1000;

    /**
     * Recomputed on every P2P request from the requesting fragment's class name and handed to the
     * P2PSession constructor.
     */
    private boolean mIsP2PPlayBack;
    /**
     * Status text for the P2P side, filled from string resources on success, failure, privacy mode
     * or busy.
     */
    public String mCurrentStatus;
    /**
     * Status text for the MJPEG side, set the same way as mCurrentStatus but only by the Motion
     * JPEG paths.
     */
    public String mMJPGCurrentStatus;
    private boolean mTurnOnAudio;
    private boolean mIsEnterFullView;
    public Device mDevice;


    /**
     * Built from the zone, so zone 3 gives "[IPCAMDEVICE][P2P_REQUEST][ZONE 3]"; the device must
     * be non-null because getZone is called on it here.
     */
    private RequestTag mRequestTagP2P;

    /**
     * Starts with empty status strings, audio off, not in full view and not in playback, and an
     * empty listener list.
     */
    public IPCamDevice(Device device)
    {
        mCurrentStatus = "";
        mMJPGCurrentStatus = "";
        mTurnOnAudio = false;
        mIsEnterFullView = false;
        mIsP2PPlayBack = false;
        mDevice = device;
        mRequestTagP2P = new RequestTag("[IPCAMDEVICE][P2P_REQUEST]" + "[ZONE " + device.getZone() + "]");
        mP2PChannelCreationListeners = new ArrayList<P2PChannelCreationListener>();
    }
    /**
     * Synchronized so that concurrent add and remove calls do not corrupt the list; adding a
     * listener that is already present does nothing.
     */
    public synchronized void addChannelCreationListener(P2PChannelCreationListener listener){
        if (mP2PChannelCreationListeners != null){
            if (!mP2PChannelCreationListeners.contains(listener)){
                mP2PChannelCreationListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public synchronized void removeChannelCreationListener(P2PChannelCreationListener l){
        if (mP2PChannelCreationListeners != null){
            mP2PChannelCreationListeners.remove(l);
        }
    }

    public MotionJPEGStreamSession getmMotionJPEGStreamSession()
    {
        return mMotionJPEGStreamSession;
    }
    public Device getDeviceData()
    {
        return mDevice;
    }
    public String getDeviceType()
    {
        return mDevice.getType();
    }

    /**
     * Formats the device sid with makeP2PMacID; getMJPEGStreamingMACID below returns exactly the
     * same value.
     */
    public String getP2PMACID()
    {
        return makeP2PMacID(mDevice.getSid());
    }
    public String getMJPEGStreamingMACID()
    {
        return makeP2PMacID(mDevice.getSid());
    }
    public boolean isMJPEGSessionStarted()
    {
        return mMotionJPEGStreamSession != null;
    }
    public void setEnterFullView(boolean enter)
    {
        mIsEnterFullView = enter;
    }
    public boolean isEnterFullView()
    {
        return mIsEnterFullView;
    }
    /**
     * Returns MJPEG only when mSession is null and mMotionJPEGStreamSession is set; every other
     * combination, including both null and both set, yields P2P.
     */
    public String sessionType() {
        return (mSession != null && mMotionJPEGStreamSession == null) ? SESSION_TYPE_P2P :
                ((mSession == null && mMotionJPEGStreamSession != null) ? SESSION_TYPE_MJPEG :
                (mSession == null && mMotionJPEGStreamSession == null) ? SESSION_TYPE_P2P : SESSION_TYPE_P2P);
    }

    /**
     * A sid that starts with "XF:" is rewritten as colon-separated pairs, so "XF:001122AABBCC"
     * becomes "00:11:22:AA:BB:CC"; any other sid is returned unchanged. The sid must be non-null,
     * and after the prefix it needs at least 12 characters or substring throws
     * StringIndexOutOfBoundsException.
     */
    private String makeP2PMacID(String sid) {
        String macid = sid;
        if (macid.startsWith("XF:"))
        {
            macid = "";
            if (sid!=null){
                String tempMacID = sid.substring(3);
                macid = tempMacID.substring(0, 2) + ":"
                        + tempMacID.substring(2, 4) + ":"
                        + tempMacID.substring(4, 6) + ":"
                        + tempMacID.substring(6, 8) + ":"
                        + tempMacID.substring(8, 10) + ":"
                        + tempMacID.substring(10, 12);
            }
        }
        return macid;
    }

    /**
     * Drops the first three characters, so "XF:001122AABBCC" gives "001122AABBCC"; a null sid
     * gives an empty string, and a sid shorter than three characters throws.
     */
    private String makeMPEGStreamingMacID(String sid) {
        return sid != null ? sid.substring(3): "";
    }

    /**
     * Does nothing while no MJPEG session exists, so a view set before the session is built has to
     * be set again afterwards.
     */
    public void setMJPEGStreamRenderImageView(ImageView newImageView)
    {
        if (mMotionJPEGStreamSession != null)
            mMotionJPEGStreamSession.setImageView(newImageView);
    }

    /**
     * Forwards the minimum frame period to the stream session; it is ignored while no session
     * exists.
     */
    public void setMJPEGStreamFramePeriod(int period)
    {
        if (mMotionJPEGStreamSession != null)
            mMotionJPEGStreamSession.setMinimumFramePeriod(period);
    }



    public boolean isTurnOnAudio() {
        return mTurnOnAudio;
    }

    public void setTurnOnAudio(boolean turnOnAudio) {
        this.mTurnOnAudio = turnOnAudio;
    }

    /**
     * Mic control goes through the P2P session only; without one the call does nothing.
     */
    public void switchMicOnOff(boolean on){
        if (mSession != null){
            mSession.openMic(on);
        }
    }

    /**
     * Tears down only the P2P side; the MJPEG session is released separately by killMJPEGChannel.
     */
    public void killChannels(){
        killP2PChannel();
    }

    public boolean isMJPGInitializing() {
        return mIsInitializingMJPG;
    }
    public void setMJPGInitializing(Boolean isInitializing) {
        this.mIsInitializingMJPG = isInitializing;
    }
    public boolean isMJPGConnected() {
        return  mMotionJPEGStreamSession != null && mMotionJPEGStreamSession.isMotionJPEGConnected();
    }
    public boolean ismIsMJPGinPrivateMode() {
        return mIsMJPGinPrivateMode;
    }

    public void setmIsMJPGinPrivateMode(Boolean mIsMJPGinPrivateMode) {
        this.mIsMJPGinPrivateMode = mIsMJPGinPrivateMode;
    }
    public boolean ismIsBusyCall() {
        return mIsBusyCall;
    }

    public void setmIsBusyCall(Boolean mIsBusyCall) {
        this.mIsBusyCall = mIsBusyCall;
    }
    public Bitmap getMJPGbitmapCache() {
        return mBitmapCache;
    }

    public void debugStopKeepAlive()
    {
        if (mMotionJPEGStreamSession != null)
            mMotionJPEGStreamSession.debugStopKeepAlive();
    }
    /**
     * The session is stopped before the reference is dropped, and the initializing guard is reset
     * so that a new key request can start.
     */
    public void killMJPEGChannel()
    {
        if (mMotionJPEGStreamSession!= null)
        {
            mMotionJPEGStreamSession.stop();
            mMotionJPEGStreamSession = null;
        }
        mIsInitializingMJPG = false;
    }
    /**
     * Sends the IPCAM_KEY command at most once at a time. On success it builds a
     * MotionJPEGStreamSession from the keys id_1 and id_2 and then updates the IP-cam limit; on
     * failure it records status and flags. The session is created inside the callback, so callers
     * see it only after the response arrives.
     */
    public void createNewMotionJPEGStreamSessionWithoutListener(@NonNull final CommandFragment fragment, @NonNull final ImageView imageView, @NonNull final IPCamDevice device)
    {
        if (!mIsInitializingMJPG)
        {
            mIsInitializingMJPG = true;
            JSONObject paramData = new JSONObject();
            try {
                // Sends the formatted MAC from getP2PMACID, not the raw sid used by
                // doCheckMJPGConnection.
                paramData.put("ipcam_mac", device.getP2PMACID());
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            // Held weakly so the pending request does not keep the view alive; get() may return
            // null if the view was collected before the answer arrives.
            final WeakReference imgaeViewWeakReference = new WeakReference(imageView);

            VolleyResponseListener responseListener = new VolleyResponseListener(fragment, false) {
                @Override
                public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                    // An answer has arrived, so any pending creation timer is cancelled and
                    // cleared.
                    if (mP2PChannelCreationTimer != null){
                        mP2PChannelCreationTimer.cancel();
                        mP2PChannelCreationTimer = null;
                    }
                    boolean isResponseOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

                    if (isResponseOK) {

                        // Both keys stay empty if data or a key is missing, because getJSONObject
                        // and getString throw JSONException, which is only logged; the session is
                        // still built with the empty keys.
                        String getKey1 = "";
                        String getKey2 = "";
                        try {
                            JSONObject data = responseJsonObject.getJSONObject("data");
                            if (data != null)
                            {
                                getKey1 = data.getString("id_1");
                                getKey2 = data.getString("id_2");
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        LogUtils.INSTANCE.i("climax.4secure", "[IPCAMDevice][" + "ZONE" + mDevice.getZone() + "]  mac = " + device.getP2PMACID()
                                + " MotionJPEG keys received");

                        mMotionJPEGStreamSession = new MotionJPEGStreamSession(fragment, device, getKey1, getKey2, (ImageView)imgaeViewWeakReference.get(), device.getP2PMACID(), 500);
                        // The limit update follows only a successful session creation.
                        doUpdateIPCamLimit(referencedFragment);
                    } else {
                        LogUtils.INSTANCE.e("climax.4secure", "[IPCAMDevice][ZONE " + mDevice.getZone() + "] createNewP2PSession response not OK");
                        // Marks the shared P2P bad flag even though this is the MJPEG path.
                        mIsP2PBad = true;
                        device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    }
                    // Reached on both the OK and the not-OK branch, so one completed answer always
                    // frees the guard for a retry.
                    mIsInitializingMJPG = false;

                }
            };

            VolleyErrorListener errorListener = new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO()) {
                @Override
                public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    LogUtils.INSTANCE.e("climax.4secure", "[IPCAMDevice][ZONE " + mDevice.getZone() + "] createNewP2PSession on error: " + volleyError.getClass());
                    // Volley leaves networkResponse null when no HTTP response was received, for
                    // example on a timeout, and in that case the generic failure status below is
                    // set.
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        // Only bodies of responses with a status below 500 are inspected for a
                        // code; responses with higher statuses go straight to the generic failure.
                        if (response != null && response.data != null && statusCode < 500) {
                            try {
                                String json = new String(volleyError.networkResponse.data,
                                        "UTF-8");
                                Gson gson = new Gson();
                                @SuppressWarnings("unchecked")
                                Map<String, Object> b = gson.fromJson(json, Map.class);
                                if (b!=null) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + b);

                                    if (b.containsKey("code")) {
                                        // The cast expects the code field to be a JSON string.
                                        String code = (String) b.get("code");

                                        // Returns right after setting the privacy status and flag,
                                        // so the generic failure status below does not overwrite
                                        // it.
                                        if (code.equals("502")) { // It's SPECIAL! privacy mode!
                                            device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode);
                                            mIsMJPGinPrivateMode = true;
                                            return;
                                        }
                                    }
                                }
                            } catch (UnsupportedEncodingException e1) {

                                e1.printStackTrace();
                            }
                        }
                    }
                    // Generic failure for every case not handled above, including a null response,
                    // a status of 500 or more, and codes other than 502.
                    device.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    mIsInitializingMJPG = false;
                }
            };

            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_KEY(), GlobalInfo.INSTANCE.getSToken(), paramData, responseListener, errorListener, false, "tag");
        }
    }

    /**
     * Asks the server whether the camera can be connected, using the raw sid as ipcam_mac. An OK
     * answer starts the MJPEG key request. An error with body code 503 either marks the call busy
     * or, when this user took the call, also starts the key request. All other errors leave the
     * state unchanged.
     */
    public void doCheckMJPGConnection(@NonNull final CommandFragment fragment, @NonNull final ImageView imageView, @NonNull final IPCamDevice device)
    {
        JSONObject paramData = new JSONObject();
        try {
            paramData.put("ipcam_mac", device.getDeviceData().getSid());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        final WeakReference imageViewWeakReference = new WeakReference(imageView);

        VolleyResponseListener responseListener = new VolleyResponseListener(fragment, false) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

                boolean isResponseOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

                if (isResponseOK)
                {
                    // The view comes from the weak reference, so it may be null by the time this
                    // answer arrives.
                    createNewMotionJPEGStreamSessionWithoutListener(referencedFragment, (ImageView) imageViewWeakReference.get(), device);
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION())
        {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment)
            {
                // The error body is inspected only when the base_url resource contains "v2"; with
                // any other base URL, errors from this check are ignored.
                String replaceUrl = UIHelper.INSTANCE.getResString(R.string.base_url);

                if (replaceUrl.contains("v2"))
                {
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        volleyError.getMessage();
                        String json = "";
                        try {
                            json = new String(volleyError.networkResponse.data, "UTF-8");
                        }
                        catch (Exception e) {Helper.logExecptionStackTrace(e);}

                        // An unreadable body leaves json empty, and that case is skipped just like
                        // statuses of 500 or more.
                        if (json != null && !json.equals("") && statusCode < 500) {
                            Gson gson = new Gson();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> b = gson.fromJson(json, Map.class);
                            if (b!=null) {
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + b);

                                if (b.containsKey("code")) {
                                    String code = (String) b.get("code");

                                    if (code.equals("503")) { // Get extradata, someone's pick up the incoming call.
                                        // A 503 body must carry a data object with user_id,
                                        // because datamap is used without a null check.
                                        LinkedTreeMap datamap = (LinkedTreeMap) b.get("data");

                                        String temp = String.valueOf(datamap.get("user_id"));
                                        // Gson parses numbers as doubles, so the decimal part is cut off
                                        String pickid = temp.substring(0, temp.indexOf("."));

                                        // For user_id 42, Gson yields 42.0, so temp is "42.0" and
                                        // pickid is "42", which is then compared with GlobalInfo's
                                        // getSId().
                                        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + pickid);

                                        // Another user's pickup only sets the busy status and
                                        // flag; no key request follows.
                                        if (!GlobalInfo.INSTANCE.getSId().equals(pickid)) { //This busy event is from other UserID.
                                            mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                            LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] someone pickup the incoming call");
                                            mIsBusyCall = true;
                                        }else{ // the call was picked up by this user
                                            mIsBusyCall = false;
                                            // The busy flag is cleared first, so a stale busy
                                            // state from an earlier check does not remain once
                                            // this user's own pickup starts the stream.
                                            createNewMotionJPEGStreamSessionWithoutListener(referencedFragment, (ImageView) imageViewWeakReference.get(), device);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // The IPCAM_CHECK_CONNECTION command is sent here; every outcome is handled in the two
        // listeners above.
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), paramData, responseListener, errorListener, false, "tag");
    }

    public boolean isP2PSessionCreated() {
        return mSession != null;
    }
    /**
     * Synchronized accessors, although the callbacks in this class write mIsP2PBad directly.
     */
    public synchronized boolean isP2PDeviceBad() {
        return mIsP2PBad;
    }
    public synchronized void setP2PDeviceBad(boolean bad) {
        mIsP2PBad = bad;
    }
    public boolean isP2PInitializing() {
        return mIsInitializingP2P;
    }
    public boolean isP2PIceVideoConnected() {
        return  mSession != null && mSession.isIceVideoConnected();
    }
    public boolean isP2PIceAudioConnected() {
        return  mSession != null && mSession.isIceAudioConnected();
    }

    /**
     * True only when a session exists and both its ICE video and ICE audio report connected.
     */
    public boolean isP2PIceAllConnected() {
        return  mSession != null && mSession.isIceVideoConnected() && mSession.isIceAudioConnected();
    }
    /**
     * Ignored while no P2P session exists.
     */
    public void setP2PRenderSurfaceview(SurfaceView surfaceview)
    {
        if (mSession != null)
            mSession.setSurfaceView(surfaceview);
    }

    /**
     * Sends IPCAM_P2P_VIDEO at most once at a time, asking the server to set up a channel in which
     * this side is the answer role. On success it builds a P2PSession from the returned channel,
     * the optional encryption key and a STUN server, and then updates the IP-cam limit; on failure
     * it sets the status and the bad flag.
     */
    public void createNewP2PSessionWithoutListener(@NonNull final CommandFragment fragment, @NonNull final SurfaceView surfaceView, @NonNull final IPCamDevice device)
    {
        if (!mIsInitializingP2P) {
            mIsInitializingP2P = true;
            // The random session key is generated before the request, sent in it, and later passed
            // to the P2PSession, so both ends use the same key.
            final String sessionKey = P2PSession.generateRandomSessionKey();

            // Cleared at the start so that a result from an earlier attempt does not mark this
            // attempt as failed.
            mIsP2PBad = false;

            // The caller's class name decides playback: "PlayBackDetailFragment" adds source
            // "recorded" and sets mIsP2PPlayBack, and any other fragment requests the live stream.
            final String parentFragmentName = fragment.getClass().getSimpleName();

            JSONObject paramData = new JSONObject();

            try {
                paramData.put("ipcam_mac", device.getP2PMACID());
                paramData.put("p2p_session", sessionKey);
                paramData.put("p2p_role", "answer");
                paramData.put("enable_video", "1");
                paramData.put("enable_audio", "1");
                paramData.put("enable_encrypt", "1");
                // All request values are sent as strings: video, audio and encryption are each
                // "1", and the keep-alive is "60".
                int keepAliveTime = 60;
                paramData.put("keep_alive", String.valueOf(keepAliveTime));
                if (parentFragmentName.equals("PlayBackDetailFragment")) {
                    paramData.put("source", "recorded");
                    mIsP2PPlayBack = true;
                }else
                {
                    mIsP2PPlayBack = false;
                }

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            // Weakly held, so the SurfaceView passed to P2PSession may be null if it was collected
            // while the request was pending.
            final WeakReference surfaceViewWeakReference = new WeakReference(surfaceView);

            VolleyResponseListener responseListener = new VolleyResponseListener(fragment, false) {
                @Override
                public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                    // An answer has arrived, so any pending creation timer is cancelled before the
                    // result is examined.
                    if (mP2PChannelCreationTimer != null){
                        mP2PChannelCreationTimer.cancel();
                        mP2PChannelCreationTimer = null;
                    }
                    boolean isResponseOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

                    if (isResponseOK) {

                        // The channel stays empty if data or p2p_channel is missing; the
                        // JSONException is only logged and the session is still built.
                        String getChannel = "";
                        String getDeviceAESKey = "";
                        try {
                            JSONObject data = responseJsonObject.getJSONObject("data");
                            if (data != null)
                            {
                                getChannel = data.getString("p2p_channel");
                                // encrypt_key is optional; without it the session receives an
                                // empty key.
                                if (data.has("encrypt_key"))
                                {
                                    getDeviceAESKey = data.getString("encrypt_key");
                                }
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        LogUtils.INSTANCE.i("climax.4secure", "[IPCAMDevice][" + "ZONE" + mDevice.getZone() + "]  mac = " + device.getP2PMACID()
                                + " channel set up at channel #" + getChannel);

                        device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_succeed);

                        // The STUN server is resolved on each successful answer, using the
                        // fragment that received the response.
                        String stunServer = throwSTUNServer(referencedFragment);

                        // Assigned only here, inside the callback, so isP2PSessionCreated turns
                        // true only after the server has answered.
                        mSession = new P2PSession(device, sessionKey, getChannel, (SurfaceView)surfaceViewWeakReference.get(), device.getP2PMACID(), mIsP2PPlayBack, stunServer, getDeviceAESKey);
                        doUpdateIPCamLimit(referencedFragment);
                    } else {
                        LogUtils.INSTANCE.e("climax.4secure", "[IPCAMDevice][ZONE " + mDevice.getZone() + "] createNewP2PSession response not OK");
                        mIsP2PBad = true;
                        device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    }
                    // Runs after both the OK and the not-OK branch, which allows the next request
                    // to be sent.
                    mIsInitializingP2P = false;

                }
            };

            // Handles the same cases as the MJPEG error listener, but writes mCurrentStatus and
            // always sets mIsP2PBad, including in privacy mode.
            VolleyErrorListener errorListener = new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO()) {
                @Override
                public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    LogUtils.INSTANCE.e("climax.4secure", "[IPCAMDevice][ZONE " + mDevice.getZone() + "] createNewP2PSession on error: " + volleyError.getClass());
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        if (response != null && response.data != null && statusCode < 500) {
                            try {
                                String json = new String(volleyError.networkResponse.data,
                                        "UTF-8");
                                Gson gson = new Gson();
                                @SuppressWarnings("unchecked")
                                Map<String, Object> b = gson.fromJson(json, Map.class);
                                if (b!=null) {
                                    LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + b);

                                    if (b.containsKey("code")) {
                                        String code = (String) b.get("code");

                                        // Clears the guard and marks the device bad before
                                        // returning, so the privacy status is kept and a new
                                        // request can still be sent.
                                        if (code.equals("502")) { // It's SPECIAL! privacy mode!
                                            device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode);
                                            mIsInitializingP2P = false;
                                            mIsP2PBad = true;
                                            return;
                                        }
                                    }
                                }
                            } catch (UnsupportedEncodingException e1) {

                                e1.printStackTrace();
                            }
                        }
                    }
                    // Reached for a null response, a status of 500 or more, an unreadable body, or
                    // any code other than 502.
                    device.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed);
                    mIsInitializingP2P = false;
                    mIsP2PBad = true;
                }
            };

            fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_P2P_VIDEO(), GlobalInfo.INSTANCE.getSToken(), paramData, responseListener, errorListener, false, "tag");
        }
    }

    /**
     * When the flavor replaces IPs with a domain, the domain_address resource is returned.
     * Otherwise VOIP_STUN_Server from the config.json asset is used when present, and a missing
     * key, an IO failure or a JSON failure all fall back to domain_address.
     */
    private String throwSTUNServer(CommandFragment referencedFragment) {
        String STUNaddress = "";
        if (FlavorFactory.getFlavorInstance().isReplaceIPtoDomain())
        {
            STUNaddress = referencedFragment.getString(R.string.domain_address);
        }else{
            // Reads the STUN server from config.json, falling back to the domain address
            BufferedReader reader = null;
            try {
                // The asset is read line by line and concatenated without line breaks before being
                // parsed as JSON.
                InputStream is = referencedFragment.getContext().getAssets().open("config.json");
                reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();
                JSONObject json = new JSONObject(sb.toString());

                if (json.has("VOIP_STUN_Server")) {
                    // Returns straight from inside the try block, skipping the domain fallback
                    // below.
                    return json.getString("VOIP_STUN_Server");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            STUNaddress = referencedFragment.getString(R.string.domain_address);
        }
        return STUNaddress;
    }

    /**
     * The P2P counterpart of doCheckMJPGConnection: it sends the raw sid, starts a P2P channel
     * request on an OK answer or when this user took the call, and only sets the busy status when
     * another user did. It does not touch mIsBusyCall.
     */
    public void doCheckConnection(@NonNull final CommandFragment fragment, @NonNull final SurfaceView surfaceView, @NonNull final IPCamDevice device)
    {
        JSONObject paramData = new JSONObject();
        try {
            paramData.put("ipcam_mac", device.getDeviceData().getSid());
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        final WeakReference surfaceViewWeakReference = new WeakReference(surfaceView);

        VolleyResponseListener responseListener = new VolleyResponseListener(fragment, false) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

                boolean isResponseOK = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

                if (isResponseOK)
                {
                    createNewP2PSessionWithoutListener(referencedFragment, (SurfaceView)surfaceViewWeakReference.get(), device);
                }
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION())
        {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment)
            {
                String replaceUrl = UIHelper.INSTANCE.getResString(R.string.base_url);

                if (replaceUrl.contains("v2"))
                {
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        volleyError.getMessage();
                        String json = "";
                        try {
                            json = new String(volleyError.networkResponse.data, "UTF-8");
                        }
                        catch (Exception e) {Helper.logExecptionStackTrace(e);}

                        if (json != null && !json.equals("") && statusCode < 500) {
                            Gson gson = new Gson();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> b = gson.fromJson(json, Map.class);
                            if (b!=null) {
                                LogUtils.INSTANCE.d("climax.4secure", "[CommandFragment][sendCommand] body json = " + b);

                                if (b.containsKey("code")) {
                                    String code = (String) b.get("code");

                                    if (code.equals("503")) { // Get extradata, someone's pick up the incoming call.
                                        LinkedTreeMap datamap = (LinkedTreeMap) b.get("data");

                                        String temp = String.valueOf(datamap.get("user_id"));
                                        // Gson parses numbers as doubles, so the decimal part is cut off
                                        String pickid = temp.substring(0, temp.indexOf("."));

                                        LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] GlobalInfo.sUserID = " + GlobalInfo.INSTANCE.getSId() + ", pickup id = " + pickid);
                                        // For user_id 42 the comparison uses "42", as worked
                                        // through in doCheckMJPGConnection.
                                        if (!GlobalInfo.INSTANCE.getSId().equals(pickid)) { //This busy event is from other UserID.
                                            mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_cm_busy);
                                            LogUtils.INSTANCE.w("climax.4secure", "[IPCamDevice][doCheckConnection] someone pickup the incoming call");
                                        }else{ // the call was picked up by this user
                                            createNewP2PSessionWithoutListener(referencedFragment, (SurfaceView)surfaceViewWeakReference.get(), device);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_CHECK_CONNECTION(), GlobalInfo.INSTANCE.getSToken(), paramData, responseListener, errorListener, false, "tag");
    }

    /**
     * Sends IPCAM_LIMIT with an empty parameter object after each session that is built
     * successfully. The answer is only passed to the server-error toast check, and errors are
     * ignored.
     */
    private void doUpdateIPCamLimit(@NonNull final CommandFragment fragment)
    {
        JSONObject paramData = new JSONObject();

        VolleyResponseListener responseListener = new VolleyResponseListener(fragment, false) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

                CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            }
        };

        VolleyErrorListener errorListener = new VolleyErrorListener(fragment, false, HomePortalCommands.INSTANCE.getIPCAM_LIMIT())
        {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment)
            {
            }
        };

        // A null tag is passed here, while the other commands in this class pass "tag".
        fragment.sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_LIMIT(), GlobalInfo.INSTANCE.getSToken(), paramData, responseListener, errorListener, false, null);
    }

    /**
     * Kills and drops the session, cancels the timer, resets the guard, and forgets all creation
     * listeners, so any listeners registered earlier must be added again after this call.
     */
    private void killP2PChannel()
    {
        if (mSession != null)
        {
            mSession.killChannel();
            mSession = null;
        }
        if (mP2PChannelCreationTimer != null){
            mP2PChannelCreationTimer.cancel();
            mP2PChannelCreationTimer = null;
        }
        mIsInitializingP2P = false;
        mP2PChannelCreationListeners.clear();
    }
}
