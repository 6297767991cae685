/*
 * Shows one camera as a cell with name and area labels, a status label, a spinner, an overlay
 * icon, and play or reload, playback and settings buttons. connectToDevice starts a one-second
 * Timer and either reuses a connected MJPG session or calls init, which resets the cell to its
 * connecting state and then starts a session. The timer task holds the fragment only weakly and
 * re-renders whenever the label text differs from the device's MJPG status. Rendering uses the
 * MJPG status or the P2P status depending on the flavor's isReplaceP2PtoRelay flag. onPause stops
 * the timer and, unless full view was entered, tears down the MJPG channel.
 */
package com.garlenex.fourSecure.camTab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.settings.DoorLockBindingActivity;
import com.garlenex.fourSecure.camTab.settings.MotionDetectedActivity;
import com.garlenex.fourSecure.camTab.settings.PlayBackSettingActivity;
import com.garlenex.fourSecure.camTab.settings.RollerShutterActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ChimeActivity;
import com.garlenex.fourSecure.drawerMenu.SetDeviceNameActivity;
import com.garlenex.fourSecure.drawerMenu.VideoAdjustmentActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * fragment shows a single IpCam device
 */
public class P2PCameraDeviceFragment extends PollingCommandFragment {

    /**
     * Shared device object whose status strings, flags and sessions drive every UI decision here.
     * Other code writes those strings, and this class reads them. Only onCreateView, onResume and
     * setDevice check it for null; the click handlers, the timer task and the render methods
     * dereference it directly, so it must be set before any of them run.
     */
    public IPCamDevice mDevice;
    /**
     * Checked with contains against the hardware version string, not the firmware one, to pick
     * which SD recording support check showPlayButton uses.
     */
    public final static String Z_SERIES_FW_PREFIX = "Z";

    private ImageView mPlayButton;
    private ImageView mPlayBackButton;
    private ImageView mSettingButton;
    private TextView mAreaTypeTextView;
    private ImageView mLoadingView;
    private TextView mConnectionStatusTextView;
    private TextView mDeviceNameTextView;
    private ImageView mCameraThumbnail;
    private ImageView mImageView;
    private SurfaceView mSurfaceView;
    private View mControlbar;
    /**
     * Tag values stored on mPlayButton decide what a tap does; showPlayButton and showReloadButton
     * swap the tag together with the icon.
     */
    private final String BUTTON_TAG_PLAY = "play";
    private final String BUTTON_TAG_RELOAD = "reload";
    /**
     * Period in milliseconds for the status timer: the first run is immediate (delay 0), then the
     * label is checked once per second.
     */
    private final int P2P_STATUS_REFRESH_PERIOD = 1000;
    /**
     * Null whenever no polling is active. startUpdateP2PStatusTimer replaces any running timer,
     * and onPause cancels it and sets it back to null.
     */
    private Timer mUpdateTimer;
    private final String Z1_FW_PREFIX = "Z1 ";
    private enum vdpsetting {
        ;
    }
    private boolean mIPcamKeepAlive = false;
    /**
     * Assigns the field directly because setDevice writes to the label views, which do not exist
     * until onCreateView inflates them; calling setDevice here would dereference null views.
     */
    @NonNull
    public static P2PCameraDeviceFragment newInstance(@NonNull IPCamDevice ipCamDevice) {
        P2PCameraDeviceFragment f = new P2PCameraDeviceFragment();
        f.mDevice = ipCamDevice;
        return f;
    }

    /**
     * Needs the view to exist already, since it writes the labels. A null argument clears mDevice
     * but leaves the labels and any running timer untouched. A non-null device goes through
     * connectToDevice, which restarts the timer rather than adding a second one.
     */
    public void setDevice(final IPCamDevice ipCamDevice) {
        mDevice = ipCamDevice;
        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaTypeString(mDevice.getDeviceData()));
            connectToDevice();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the background drawable of the hosting activity's whole window, not just this
        // cell's area.
        getActivity().getWindow().setBackgroundDrawable(null);
        final View v = inflater.inflate(R.layout.fragment_p2p_cell, container, false);

        mImageView = (ImageView) v.findViewById(R.id.mjpeg_view);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.surface_view);
        mLoadingView = (ImageView) v.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = (TextView) v.findViewById(R.id.connection_status_text_view);
        mAreaTypeTextView = (TextView) v.findViewById(R.id.area_type_text_view);
        mDeviceNameTextView = (TextView) v.findViewById(R.id.name_text_view);
        mPlayButton = (ImageView) v.findViewById(R.id.play);
        mPlayBackButton = (ImageView) v.findViewById(R.id.playback);
        mSettingButton = (ImageView) v.findViewById(R.id.setting);
        mCameraThumbnail = (ImageView) v.findViewById(R.id.thumbnail);
        mControlbar = v.findViewById(R.id.control_bar);

        // Fills the labels when newInstance supplied the device before the views existed;
        // setDevice handles later changes.
        if (mDevice != null) {
            mDeviceNameTextView.setText(UIHelper.INSTANCE.getDeviceNameOrZone(mDevice.getDeviceData()));
            mAreaTypeTextView.setText(UIHelper.INSTANCE.getAreaTypeString(mDevice.getDeviceData()));
        }

        // Under SXML version 6 the area type label is hidden; the same check also picks the
        // settings list and triggers the panel name request.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.GONE);
        } else {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mAreaTypeTextView.setVisibility(View.VISIBLE);
        }

        // The starting tag is play, but the button stays hidden until a status render calls
        // showPlayButton or showReloadButton.
        mPlayButton.setTag(BUTTON_TAG_PLAY);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the spinner is visible, isConnecting is true and taps are ignored. The
                // play branch sets the enter-full-view flag before opening the detail screen, so
                // the onPause that follows skips tearing down the MJPG channel.
                if (!isConnecting()) {
                    if (mPlayButton.getTag().equals(BUTTON_TAG_PLAY)) {
                        mDevice.setEnterFullView(true);
                        playButtonPressed();
                    } else if (mPlayButton.getTag().equals(BUTTON_TAG_RELOAD)) {
                        reload();
                    }
                }
            }
        });

        mPlayBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback opens only when the device data says SD recording is enabled; otherwise
                // a warning dialog explains that it must be enabled first.
                if (mDevice.getDeviceData().isEnableSDRecord()) {
                    startNewActivity(false,
                            PlayBackDetailActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getMac()));
                } else {
                    // Reuses a generic warning layout: the third text block is shown with the
                    // message, while the second block and the title are hidden. The parent is null
                    // because the dialog supplies the window.
                    final View convertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning_message, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(convertView);
                    final Button buttonOK = (Button) convertView.findViewById(R.id.ok_button);
                    final View view = convertView.findViewById(R.id.text3_block);
                    final TextView textView2 = (TextView)convertView.findViewById(R.id.text3);
                    view.setVisibility(View.VISIBLE);
                    textView2.setText(R.string.v2_cm_enable_sdrecording_first);
                    TextView tv = (TextView) convertView.findViewById(R.id.title);
                    convertView.findViewById(R.id.text2_block).setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                    final Dialog dialog = builder.create();

                    // With both flags off, back presses and outside taps do nothing; only the OK
                    // button wired below closes the dialog.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The listener can be attached after show because the button belongs to the
                    // inflated view that was passed to the builder.
                    buttonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // The settings list depends on the SXML version and the camera type; see
        // showSettingsAlertDialog.
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsAlertDialog();
            }
        });
        return v;
    }

    /**
     * The order matters. restoreUIToReloadStatus seeds an empty MJPG status with the "creation
     * starts" string and shows the spinner before prepareSessions reads that status to decide
     * whether to open a session.
     */
    private void init() {
        restoreUIToReloadStatus();
        prepareSessions();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment] onStop ");
    }

    /**
     * Reconnects on every resume because onPause cancels the status timer; a fragment without a
     * device does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mDevice != null) {
            connectToDevice();
        }
    }

    /**
     * Always starts the timer first. With MJPG already connected, the session is reused; if its
     * status is the usage-limit string, the total session time is reset to zero and init runs
     * again to retry. Either way the label is refreshed and the image view is attached as the
     * render target. Without a connection, init builds the session from scratch.
     */
    private void connectToDevice() {
        startUpdateP2PStatusTimer();
        if (mDevice.isMJPGConnected()) {
            LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][onResume] using MJPG session");
            if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                init();
            }
            setUIStatusTextOnMainThread();
            mDevice.setMJPEGStreamRenderImageView(mImageView);
        } else {
            LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][onResume] P2P not connected");
            init();
        }
    }

    /**
     * Teardown runs only if a timer existed, which means connectToDevice had run. The MJPG channel
     * survives when full view was entered, so the detail screen can keep using it. Clearing the
     * status to an empty string lets the next restoreUIToReloadStatus seed "creation starts"
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment] onPause");

        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
            if (mDevice.mMotionJPEGStreamSession != null && !mDevice.isEnterFullView()) {
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
                mDevice.mMJPGCurrentStatus = "";
            }
        }

        // Hidden regardless of the branch above; the settings button keeps its visibility.
        mPlayButton.setVisibility(View.INVISIBLE);
        mPlayBackButton.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE, so the control bar keeps its layout space when hidden.
     */
    public void setControlBarVisibility(boolean visible) {
        if (visible) {
            mControlbar.setVisibility(View.VISIBLE);
        } else {
            mControlbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling first means repeated calls, for example onResume followed by setDevice, never
     * leave two timers polling at once.
     */
    private void startUpdateP2PStatusTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new UpdateP2PTimerTask(this), 0, P2P_STATUS_REFRESH_PERIOD);
    }
    
    /**
     * Static, and holding only a WeakReference, so the Timer thread's pending task does not keep a
     * strong reference to the fragment.
     */
    private static class UpdateP2PTimerTask extends TimerTask {

        private WeakReference<P2PCameraDeviceFragment> mContext;

        public UpdateP2PTimerTask(P2PCameraDeviceFragment context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void run() {
    
            P2PCameraDeviceFragment fragment = mContext.get();
            // run executes on the Timer's background thread. isAdded stops work once the fragment
            // is detached, and any UI change is posted through setUIStatusTextOnMainThread.
            if (fragment != null && fragment.isAdded()) {
                String currentStatus = fragment.mConnectionStatusTextView.getText().toString();
    
                // The comparison is always against the MJPG status, because
                // setUIStatusTextOnMainThread writes that field into the label on both paths. For
                // example, label "A" with status "B" posts one render, after which the two match
                // and later ticks post nothing. A label that is hidden but unchanged also counts
                // as matching.
                if (currentStatus == null || !currentStatus.equals(fragment.mDevice.mMJPGCurrentStatus)) {
                    fragment.setUIStatusTextOnMainThread();
                }
            }
        }
    }

    /**
     * Does nothing once the fragment has lost its activity. The label gets the MJPG status and is
     * made visible, then the flavor flag picks the renderer; the MJPG renderer may hide the label
     * again for a playable stream.
     */
    private void setUIStatusTextOnMainThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConnectionStatusTextView.setText(mDevice.mMJPGCurrentStatus);
                    mConnectionStatusTextView.setVisibility(View.VISIBLE);
                    if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCamerDeviceFragment][Zone " +
                                mDevice.getDeviceData().getZone() + "] MJPG CurrentStatus = " + mDevice.mMJPGCurrentStatus);
                        setMJPGUIStatus();
                    } else {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCamerDeviceFragment][Zone " +
                                mDevice.getDeviceData().getZone() + "] P2P CurrentStatus = " + mDevice.mCurrentStatus);
                        setP2PUIStatus();
                    }
                }
            });
        }
    }

    /**
     * Requests panel info with an empty panel_name parameter and, on a good response carrying
     * data.name, puts that name in the device name label. The error listener is empty, so a failed
     * request leaves the label as it was.
     */
    private void updateDeviceName() {

        String command = HomePortalCommands.INSTANCE.getPANEL_INFO();
        JSONObject params = new JSONObject();
        try {
            params.put("panel_name", "");
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params, new VolleyResponseListener(P2PCameraDeviceFragment.this, false) {
            @Override
            public void onResponseExecute(@org.jetbrains.annotations.NotNull JSONObject responseJsonObject, @org.jetbrains.annotations.NotNull CommandFragment referencedFragment) {
                // Continues only when the shared response check passes; a response without data or
                // without name leaves the label unchanged.
                boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                if (result) {
                    if (responseJsonObject.has("data")) {
                        try {
                            JSONObject dataObject = responseJsonObject.getJSONObject("data");
                            if (dataObject.has("name")) {
                                String panelName = dataObject.getString("name");
                                updateDeviceName(panelName);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, new VolleyErrorListener(P2PCameraDeviceFragment.this, false, command) {
            @Override
            public void onErrorExecute(@org.jetbrains.annotations.NotNull VolleyError error, @org.jetbrains.annotations.NotNull CommandFragment referencedFragment) {
            }
        }, false, null);
    }

    /**
     * Puts the cell into its connecting state. The visible spinner makes isConnecting true and
     * blocks play taps, and the buttons are hidden. An empty MJPG status is replaced by "creation
     * starts", so setMJPGUIStatus takes its spinner branch instead of treating the empty string as
     * playable.
     */
    private void restoreUIToReloadStatus() {
        mCameraThumbnail.setVisibility(View.INVISIBLE);
        if (mDevice.mMJPGCurrentStatus.equals("")) {
            mDevice.mMJPGCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
        }
        mConnectionStatusTextView.setText(mDevice.mMJPGCurrentStatus);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
        mPlayButton.setVisibility(View.INVISIBLE);
        mSettingButton.setVisibility(View.INVISIBLE);
        mPlayBackButton.setVisibility(View.GONE);

        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            updateDeviceName();
        }

        setUIStatusTextOnMainThread();
    }

    /**
     * Spinner visibility is the only connecting flag. restoreUIToReloadStatus and the "creation
     * starts" renders set it; showPlayButton and showReloadButton clear it.
     */
    private boolean isConnecting() {
        return (mLoadingView.getVisibility() == View.VISIBLE);
    }

    /**
     * Resets the accumulated MJPG session time to zero before opening the detail screen, using the
     * application context to build the intent.
     */
    private void playButtonPressed() {

        mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();

        startNewActivity(false,
                IPCamDeviceDetailActivity.newIntent(MyApplication.Companion.getInstance(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getMac()));
    }

    /**
     * Kills both the P2P and MJPG channels and clears the status string, the bad-device flag and
     * the initializing flag. Without the flag reset, prepareSessions would stop at its
     * isP2PDeviceBad branch and never start a new session.
     */
    private void reload() {
        mDevice.killChannels();
        mDevice.killMJPEGChannel();
        mDevice.mMJPGCurrentStatus = "";
        mDevice.setP2PDeviceBad(false);
        mDevice.setMJPGInitializing(false);
        restoreUIToReloadStatus();
        prepareSessions();
    }

    /**
     * On the MJPG flavor, no new session starts when the stream is already both connected and
     * initializing, or when the status is the usage-limit string. Otherwise doCheckMJPGConnection
     * renders into the image view. On the P2P path, the first matching state wins: ICE connected,
     * bad device, initializing or session created all leave things alone.
     */
    private void prepareSessions() {

        if (FlavorFactory.getFlavorInstance().isReplaceP2PtoRelay()) {
            // Both flags are required; a connected stream that is not marked initializing falls
            // through to the else and may start another connection check.
            if (mDevice.isMJPGConnected() && mDevice.isMJPGInitializing()) {
                LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                            mDevice.getDeviceData().getZone() + "] MJPG connected");
            } else {
                if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                               mDevice.getDeviceData().getZone() + " exceeds total usage");
                } else {
                    LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                                mDevice.getDeviceData().getZone() + "] MJPG not connected");
                    mDevice.doCheckMJPGConnection(this, mImageView, mDevice);
                }
            }
        } else {
            if (Helper.isSupportP2p()) {
                if (mDevice.isP2PIceAllConnected()) {
                    LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                            mDevice.getDeviceData().getZone() + "] ice already connected");
                    // ok, let's not start new session
                } else if (mDevice.isP2PDeviceBad()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " +
                            mDevice.getDeviceData().getZone() + "] P2P is BAD");
                } else if (mDevice.isP2PInitializing()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " +
                            mDevice.getDeviceData().getZone() + "] P2P is initializing");
                } else if (mDevice.isP2PSessionCreated()) {
                    LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment] [ZONE " +
                            mDevice.getDeviceData().getZone() + "] P2P is session created");
                } else if (!mDevice.isP2PInitializing() && !mDevice.isP2PSessionCreated()) {
                    // Reaching here means no session is initializing or created. The usage-limit
                    // status blocks a new attempt until reload clears it; any other status starts
                    // doCheckConnection with the surface view as the render target.
                    if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
                        LogUtils.INSTANCE.w("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                                mDevice.getDeviceData().getZone() + " exceeds total usage");
                    } else {
                        LogUtils.INSTANCE.i("climax.4secure", "[P2PCameraDeviceFragment][ZONE " +
                                mDevice.getDeviceData().getZone() + " starts new p2psession, because ice not connected");
                        mDevice.doCheckConnection(this, mSurfaceView, mDevice);
                    }
                } else {
                    LogUtils.INSTANCE.w("climax.4secure",
                        "[P2PCameraDeviceFragment][ZONE " + mDevice.getDeviceData().getZone() + " ELSE ELSE ELSE");
                }
            } else {
                // Only the label changes here; the spinner started by restoreUIToReloadStatus
                // stays visible.
                mConnectionStatusTextView.setText(R.string.v2_p2p_not_supported);
            }
        }
    }

    /**
     * Ends the connecting state and turns the play button into a reload button; tapping it then
     * calls reload. Playback visibility is left unchanged.
     */
    private void showReloadButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_cam_connecting);
        mPlayButton.setTag(BUTTON_TAG_RELOAD);
        mSettingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ends the connecting state and arms the play button for full view. Playback is offered only
     * for the ipcam device type with a non-empty hardware version. A version containing "Z"
     * anywhere uses the Z-series check; any other version uses the R3 check on the firmware
     * version. A failed check leaves playback as restore or onPause last set it, which is GONE.
     */
    private void showPlayButton() {
        if (isConnecting()) {
            UIHelper.INSTANCE.stopAnimation(mLoadingView);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
        mPlayButton.setVisibility(View.VISIBLE);
        mPlayButton.setImageResource(R.drawable.icon_full_view);
        mPlayButton.setTag(BUTTON_TAG_PLAY);
        mSettingButton.setVisibility(View.VISIBLE);

        // the playback button is only offered for IP cams that support SD card recording
        if ((mDevice.getDeviceType().equals("device_type.ipcam")) && (mDevice.getDeviceData().getmHwver() != null)
                && (!mDevice.getDeviceData().getmHwver().equals(""))) {
            if (mDevice.getDeviceData().getmHwver().contains(Z_SERIES_FW_PREFIX)) {
                if (Helper.isSupportZSeriesSDRecording()) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (Helper.isSupportR3SDRecording(mDevice.getDeviceData().getmFwver())) {
                    mPlayBackButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mPlayBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * SXML version 6 uses the standalone list. Otherwise the camera type picks the list, and
     * unknown types fall back to the same VDP list as type 3. A click is dispatched by comparing
     * the chosen string with the Constants values, so the flavor arrays must use those exact
     * strings; an unmatched entry does nothing.
     */
    private void showSettingsAlertDialog() {

        final String arraysetting[];
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            arraysetting = FlavorFactory.getFlavorInstance().getStandaloneCamSettings();
        } else {
            switch(mDevice.getDeviceData().getCamType()) {
                case 2:
                    arraysetting = FlavorFactory.getFlavorInstance().getZSeriesCamSettings();
                    break;
                case 3:
                    arraysetting = FlavorFactory.getFlavorInstance().getVDPCamSettings();
                    break;
                case 4:
                    arraysetting = FlavorFactory.getFlavorInstance().getR1CamSettings();
                    break;
                case 5:
                    arraysetting = FlavorFactory.getFlavorInstance().getR3CamSettings(mDevice.getDeviceData().getmHwver());
                    break;
                case 6:
                    arraysetting = FlavorFactory.getFlavorInstance().getNotClimaxCamSettings();
                    break;
                default:
                    arraysetting = FlavorFactory.getFlavorInstance().getVDPCamSettings();
            }
        }
        LogUtils.INSTANCE.d("climax.4secure", "[P2PCameraDeviceFragment] Device = " + mDevice.getDeviceData().toString());

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.AlertDialogStyle_VDPsetting)
                .setItems(arraysetting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The index refers to the same array that built the list, so it maps
                        // straight back to the tapped entry.
                        String selecttype= arraysetting[item];
                        if (selecttype.equals(Constants.CAM_SETTING_DEVICE_NAME)) {
                            startNewActivity(false, SetDeviceNameActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getArea(), mDevice.getDeviceData().getZone(), mDevice.getDeviceData().getSid(), mDeviceNameTextView.getText().toString()));
                        } else if (selecttype.equals(Constants.CAM_SETTING_VIDEO_ADJUSTMENT)) {
                            startNewActivity(false,VideoAdjustmentActivity.newIntent(P2PCameraDeviceFragment.this.getContext(), mDevice.getDeviceData().getSid()));
                        } else if (selecttype.equals(Constants.CAM_SETTING_MOTION_DETECTED)) {
                            startNewActivity(false, MotionDetectedActivity.Companion.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                        } else if (selecttype.equals(Constants.CAM_SETTING_SPEAKER_VOLUME)) {
                            startNewActivity(false, ChimeActivity.newIntent(getContext(), mDevice.getDeviceData().getSid()));
                        } else if (selecttype.equals(Constants.CAM_SETTING_SD_CARD_RECORDING)) {
                            startNewActivity(false, PlayBackSettingActivity.Companion.newIntent(P2PCameraDeviceFragment.this.getContext(), mDevice.getDeviceData().getSid()));
                        } else if (selecttype.equals(Constants.CAM_SETTING_DOORLOCK_BINDING)) {
                            // Door lock and roller shutter screens get the P2P MAC under the
                            // "macID" extra instead of going through a newIntent helper.
                            Intent intent = new Intent();
                            intent.setClass(getContext(), DoorLockBindingActivity.class);
                            intent.putExtra("macID", mDevice.getP2PMACID());
                            startNewActivity(false, intent);
                        } else if (selecttype.equals(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING)) {
                            Intent intent = new Intent();
                            intent.setClass(getContext(), RollerShutterActivity.class);
                            intent.putExtra("macID", mDevice.getP2PMACID());
                            startNewActivity(false, intent);
                        } else if (selecttype.equals(Constants.CAM_SETTING_WIFI_SETUP)) {
                            // The R1 flag is checked before the vdp device type; every remaining
                            // device opens the R3 Wi-Fi setup flow.
                            if (mDevice.getDeviceData().isR1IPcam()) {
                                startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditR1(getContext()));
                            } else if (mDevice.getDeviceType().equals("device_type.vdp")) {
                                startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditVDP(getContext()));
                            } else {
                                startNewActivity(false, WifiSetupActivity.Companion.newIntentFromEditR3(getContext()));
                            }
                        }
                    }
                });

        // create() builds the dialog's list view, so the divider can be styled through getListView
        // before show().
        android.support.v7.app.AlertDialog alertDialogObject = builder.create();

        //Add line between list view.
        ListView listView = alertDialogObject.getListView();
        listView.setDivider(new ColorDrawable(0xff5c5c5c)); // set color
        listView.setDividerHeight(1); // set height
        alertDialogObject.show();

    }

    /**
     * Checks run in a fixed order: the "creation starts" status first, then the private-mode and
     * busy-call flags, then the usage-limit and failure strings. The flags outrank the strings, so
     * a private-mode device shows the privacy icon whatever its status text says. Each blocking
     * case shows reload, kills the MJPG channel, overlays an icon and dims the frame with a
     * MULTIPLY filter.
     */
    private void setMJPGUIStatus() {
        if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            // When a cached frame exists, it stays visible under the spinner instead of a blank
            // cell.
            if (mDevice.mBitmapCache != null)
                mImageView.setImageBitmap(mDevice.getMJPGbitmapCache());
            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        } else if (mDevice.ismIsMJPGinPrivateMode()) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_privacy_mode);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.ismIsBusyCall()) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_oncall);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_timeup);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                mDevice.mMJPGCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {
            showReloadButton();
            mDevice.killMJPEGChannel();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mImageView.setColorFilter(getResources().getColor(R.color.cameraThumbnailBackground), PorterDuff.Mode.MULTIPLY);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else {
            showPlayButton();
            mImageView.clearColorFilter();
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matches status text only, with no flags involved. Seven failure strings share the error
     * icon, then come private mode, busy and usage limit, and each of these kills the P2P channels
     * and shows reload. Unlike the MJPG renderer there is no catch-all: a status that matches
     * nothing leaves the cell exactly as it was.
     */
    private void setP2PUIStatus() {
        if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts))) {
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.startAnimation(UIHelper.INSTANCE.getRotateAnimation());
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mPlayButton.setVisibility(View.INVISIBLE);
            mSettingButton.setVisibility(View.INVISIBLE);
            mPlayBackButton.setVisibility(View.GONE);
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected))||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected)) ||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected)) ||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_disconnected)) ||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
                mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_cam_error);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_privacy_mode);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            // In private mode the last frame is replaced with black.
            mImageView.setImageResource(android.R.color.black);
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_oncall);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit))) {
            showReloadButton();
            mDevice.killChannels();
            mCameraThumbnail.setVisibility(View.VISIBLE);
            mCameraThumbnail.setImageResource(R.drawable.icon_timeup);
            mSurfaceView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
            mImageView.setBackgroundColor(getResources().getColor(R.color.cameraThumbnailBackground));
        } else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
            // Once audio and video are connected, the play button opens full view and the surface
            // itself is hidden in the cell.
            showPlayButton();
            mCameraThumbnail.setVisibility(View.INVISIBLE);
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            mSurfaceView.setVisibility(View.INVISIBLE);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Writes straight into the label, so the view must already exist; the panel info response also
     * calls it.
     */
    public void updateDeviceName(String newName) {
        mDeviceNameTextView.setText(newName);
    }
}
