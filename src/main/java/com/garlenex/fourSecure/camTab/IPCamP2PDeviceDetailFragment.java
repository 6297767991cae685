/*
 * Shows a full-screen live view of one IP camera or video door phone, picked by area and zone,
 * first as a motion-JPEG image stream and then, once the P2P video and audio channels report
 * connected, by fading over to a surface view. A one-second timer compares the device's
 * mCurrentStatus string with the status text and reacts on the UI thread: it hides the loading
 * animation, enables the capture buttons, or raises a connection-failure dialog. Buttons send REST
 * commands through sendRESTCommand, each with its own static response and error listener pair that
 * casts the referenced fragment back to reach its state. A settings request fills in the bound
 * door-lock and roller-shutter IDs that enable the unlock and shutter controls. Every exit path
 * ends in afterSendingHangup, which stops timers and streams and then either logs out or finishes
 * the activity.
 */
package com.garlenex.fourSecure.camTab;

import android.animation.Animator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.ShutterControlWarningDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get an instance from newInstance and then set the public fields (mIsIncomingCall,
 * mDeviceArea, mDeviceZone, mVDPMac, mIsForceLogin) directly. They must do so before onCreateView,
 * which reads mIsIncomingCall to choose between the hangup and back buttons and uses area and zone
 * to look up the camera.
 */
public class IPCamP2PDeviceDetailFragment extends PollingCommandFragment {

    private SurfaceView mSurfaceView = null;
    private ImageView mImageView = null;
    private ImageView mLoadingView = null;
    private View mToolPanel;
    private View mToolControl;
    private View mRollerShutterIcon;
    private TextView mConnectionStatusTextView;
    /**
     * Set to true by a tap on either video view. Once it is true, the auto-hide timer no longer
     * collapses the tool panel, so a user who has tapped keeps control of the panel.
     */
    private boolean mUserTouchedSurfaceView;
    private ImageView muteButton;
    private ImageView captureImage;
    private ImageView captureVideo;
    private ImageView mPanicButton;
    private View mBackButton;
    private View mHangupButton;
    private View unlockLayout;
    private ImageView mUnlockButton;
    /**
     * Stays null unless the flavor enables roller control and the SXML version is not 6, because
     * it is only looked up inside that branch of onCreateView.
     */
    private ImageView mControlButton;
    private ImageView mShutterUpButton;
    private ImageView mShutterStopButton;
    private ImageView mShutterDownButton;
    private ImageView mVDPNightModeFlashButton;
    private RelativeLayout mCameralayout;
    private RelativeLayout mMiclayout;
    private RelativeLayout mRecordlayout;

    /**
     * Assigned only by findIPCam. Most click handlers test it for null and show the no-device
     * dialog rather than act.
     */
    private IPCamDevice mDevice;

    /**
     * Values stored in UnlockDevice.state once a control reply arrives; -1 stands for no reply
     * yet, which isCmdListCompleted treats as pending.
     */
    private static final int DEVICE_UNLOCK_SUCCESS = 1;
    private static final int DEVICE_UNLOCK_FAILED = 0;
    private static final String Z1_FW_PREFIX = "Z1 ";

    /**
     * When true, the hangup button replaces the back button, the first mic-on sends an answer
     * rather than an unmute, and checkP2PConnection runs even for R1 cameras that otherwise skip
     * it.
     */
    public boolean mIsIncomingCall;


    /**
     * Period of the mUpdateTimer status poll; the first poll runs immediately, then one runs each
     * second.
     */
    private final int P2P_STATUS_REFRESH_PERIOD = 1000; //milliseconds

    private final int SHOW_ROLLING_CONTROL = 1;
    private final int HIDE_ROLLING_CONTROL = 0;

    /**
     * Delay between the poll seeing P2P video and audio connected and delayrunnable starting the
     * fade from the MJPEG image to the surface view.
     */
    private final int SWITCH_P2P_DELAYTIME = 2000; //milliseconds

    /**
     * Toggled by the mic button and applied with switchMicOnOff; checkP2PConnection re-applies an
     * on state whenever it runs again, for example on resume.
     */
    private boolean isMicOn;

    /**
     * Created by startUpdateP2PStatusTimer and cancelled in onPause and stopP2PupdateTimerAndMJPG,
     * so the status poll runs only while the screen is in the foreground.
     */
    private Timer mUpdateTimer;
    /**
     * One-shot timer scheduled in onCreateView and cancelled in onPause; onResume does not
     * schedule it again, so auto-hide happens at most once per view creation.
     */
    private Timer mAutoHideTimer;
    /**
     * 10 × 1000 = 10000 ms before the tool panel auto-hides.
     */
    private static int AUTO_HIDE_TIMER_DELAY = 10 * (int) (TimeUnit.SECONDS.toMillis(1));
    /**
     * Door-lock IDs split from the settings response on commas, still carrying their bracket
     * characters. While it is null, the unlock button opens no confirmation.
     */
    private List<String> mBindingList;
    /**
     * Raw rolling_door_list string from the settings response, used whole as one device SID. The
     * shutter buttons act only when it is non-null and non-empty.
     */
    private String mRollerShutterID;

    private static final String KEY_WARNING_NEVER_ASK_AGAIN = "key_ipcam_warning_never_ask_again";

    /**
     * Compared with each IP camera's zone and area in findIPCam; a null value matches nothing,
     * because equals(null) is false.
     */
    @Nullable
    public String mDeviceArea = null;
    @Nullable
    public String mDeviceZone = null;
    @Nullable
    public String mVDPMac = null;
    /**
     * When true, afterSendingHangup logs out instead of finishing the activity. The broadcast
     * receiver reads a local variable of the same name taken from the intent, not this field.
     */
    public boolean mIsForceLogin = false;
    /**
     * Set when the connection-failure dialog is shown and not cleared anywhere in this class, so
     * the status poll raises that dialog at most once per fragment.
     */
    private boolean isAlertDialogShowing = false;
    /**
     * Together with mUnMuteSentCount, lets the answer and unmute commands go out at most once each
     * per fragment, however often the mic is toggled.
     */
    private int mAnsweredSentCount = 0;
    private int mMuteSentCount = 0;
    private int mUnMuteSentCount = 0;
    private int mHangupCount = 0;
    private int mAlertDialogCount = 0;
    /**
     * One entry per bound door lock, rebuilt from each settings response; doDoorUnLock, the
     * control listeners and successRunnable share it to track per-lock results.
     */
    private ArrayList<UnlockDevice> mUnlockList = new ArrayList<>();

    /**
     * "1" for up or "0" for down. It is stored so that the shutter warning dialog's confirm
     * callback can send the value of the button that opened it.
     */
    private String mShutterRequest= "";

    /**
     * Main-thread handler that re-runs successRunnable every 500 ms until every unlock reply has
     * arrived.
     */
    private Handler successHandler = new Handler();

    /**
     * Runs delayrunnable. stopP2PupdateTimerAndMJPG sets it to null, after which the status poll
     * no longer schedules the switch to the P2P view.
     */
    private Handler mDelayHandler = new Handler();
    /**
     * Created only when the settings response reports a roller shutter, and created again on each
     * such response.
     */
    private ShutterControlWarningDialog mShutterControlWarningDialog = null;

    public static IPCamP2PDeviceDetailFragment newInstance() {
        return new IPCamP2PDeviceDetailFragment();
    }

    /**
     * Completes the switch from MJPEG to P2P: it fades the image view out (its end starts the
     * surface fade-in), enables the mic button, and tears down the MJPEG session now that P2P
     * carries the video.
     */
    private Runnable delayrunnable = new Runnable() {
        public void run() {
            // The poll can post this runnable again each second while the image is still fading,
            // so a run that finds the image already invisible drops any further queued copies.
            if(mImageView.getVisibility()==View.INVISIBLE){
                mDelayHandler.removeCallbacks(delayrunnable);
            }
            doFadeOut(mImageView);
            muteButton.setEnabled(true);
            muteButton.clearColorFilter();

            if( mDevice.mMotionJPEGStreamSession != null ){
                mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
                mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                mDevice.killMJPEGChannel();
                mDevice.setMJPGInitializing(false);
            }
        }
    };


    /**
     * Inflates the layout, wires every button and starts the auto-hide timer. If device data is
     * already loaded, it resolves the camera here; otherwise onResume triggers a refresh, whose
     * listener set up below finishes the job.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ((SingleFragmentActivity)getActivity()).hideToolbar(true);

        View v = inflater.inflate(R.layout.fragment_p2p_detail, container, false);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.surface_view);
        mImageView = (ImageView) v.findViewById(R.id.mjpeg_view);
        mToolPanel = v.findViewById(R.id.tool_panel);
        mLoadingView = (ImageView) v.findViewById(R.id.loadingAnimation);
        mConnectionStatusTextView = (TextView) v.findViewById(R.id.connection_status_text_view);
        mPanicButton = (ImageView) v.findViewById(R.id.panic);
        mBackButton = v.findViewById(R.id.back_button);
        mHangupButton = v.findViewById(R.id.hangup_button);
        mMiclayout = (RelativeLayout) v.findViewById(R.id.mic_relative);
        mRecordlayout = (RelativeLayout) v.findViewById(R.id.record_relative);
        mCameralayout = (RelativeLayout) v.findViewById(R.id.camera_relative);
        mVDPNightModeFlashButton = (ImageView) v.findViewById(R.id.vdpNightModeFlash);

        // For an incoming call the mic area gets the mute color and the user leaves through
        // hangup; otherwise the back button is the way out.
        if (mIsIncomingCall){
            mHangupButton.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.GONE);
            mMiclayout.setBackgroundColor(getResources().getColor(R.color.mutebuttonColor));
        } else {
            mHangupButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.VISIBLE);
        }

        // Fires once after AUTO_HIDE_TIMER_DELAY on a timer thread. It hides the panel by
        // performing a click on whichever video view is visible, so the same toggle logic as a
        // real tap runs, and it skips this if the user has already tapped.
        mAutoHideTimer = new Timer(false);
        mAutoHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The activity can be gone by the time the timer fires, and view changes must run
                // on the UI thread, hence the null check and runOnUiThread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mToolPanel.getVisibility() == View.VISIBLE && !mUserTouchedSurfaceView) {
                                if (mSurfaceView.getVisibility() == View.VISIBLE) {
                                    mSurfaceView.performClick();
                                }

                                if (mImageView.getVisibility() == View.VISIBLE) {
                                    mImageView.performClick();
                                }
                            }
                        }
                    });
                }
            }
        }, AUTO_HIDE_TIMER_DELAY);

        // Toggles the tool panel. Hiding it also hides the shutter control row, but showing it
        // does not bring that row back.
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserTouchedSurfaceView = true;

                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);

                    if( FlavorFactory.getFlavorInstance().isShowRollerControl()) {
                        if (mToolControl != null && mToolControl.getVisibility() == View.VISIBLE) {
                            mToolControl.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    mToolPanel.setVisibility(View.VISIBLE);
                }

                // For a vdp device with night mode enabled in the flavor, the flash button flips
                // its own visibility on every tap, separately from the panel.
                if( FlavorFactory.getFlavorInstance().isEnableNightModeForVDP()
                        && mDevice.getDeviceType().equals("device_type.vdp")) {
                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE) {
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    } else {
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Same toggle as the surface view, so taps work whichever view is currently showing the
        // video.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserTouchedSurfaceView = true;

                if (mToolPanel.getVisibility() == View.VISIBLE) {
                    mToolPanel.setVisibility(View.INVISIBLE);
                    if( FlavorFactory.getFlavorInstance().isShowRollerControl()) {
                        if (mToolControl != null && mToolControl.getVisibility() == View.VISIBLE) {
                            mToolControl.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    mToolPanel.setVisibility(View.VISIBLE);
                }

                if( FlavorFactory.getFlavorInstance().isEnableNightModeForVDP()
                        && mDevice.getDeviceType().equals("device_type.vdp")) {
                    if (mVDPNightModeFlashButton.getVisibility() == View.VISIBLE) {
                        mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
                    } else {
                        mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupPressed();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyPressed();
            }
        });

        // Starts disabled and grayed; delayrunnable enables it once the P2P stream has taken over
        // from MJPEG.
        muteButton = (ImageView) v.findViewById(R.id.mic_image_view);
        muteButton.setEnabled(false);
        muteButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mDevice == null ){
                    showCannotFindDeviceFailureEvents();
                } else {
                    // The mic state is flipped and applied locally before any server command is
                    // sent.
                    isMicOn = !isMicOn;
                    mDevice.switchMicOnOff(isMicOn);

                    if (isMicOn) {
                        if(mIsIncomingCall){
                            // The counter lets only the first switch to on send a command.
                            // Example: on sends answer (count 1), off sends nothing, on again
                            // sends nothing.
                            if(mAnsweredSentCount == 0){
                                mAnsweredSentCount++;
                                doSendAnswered();
                            }
                        } else {
                            if(mUnMuteSentCount == 0) {
                                mUnMuteSentCount++;
                                doSendUnmute();
                            }
                        }

                        muteButton.setImageResource(R.drawable.icon_mic);
                    } else {
                        muteButton.setImageResource(R.drawable.icon_mute);
                    }

                }
            }
        });

        captureImage = (ImageView) v.findViewById(R.id.capture_image_view);
        captureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCaptureImage();
            }
        });
        // Both capture buttons stay disabled until connectToDevice finds MJPEG already connected,
        // or the poll sees P2P connected; in both places they are enabled only when isClimaxIPCam
        // is true.
        captureImage.setEnabled(false);

        captureVideo = (ImageView) v.findViewById(R.id.record_image_view);
        captureVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCaptureVideo();
            }
        });
        captureVideo.setEnabled(false);

        unlockLayout = v.findViewById(R.id.vdp_unlock);
        // The unlock area is hidden for SXML version 6, and also when the flavor turns off door
        // locks; either condition alone hides it.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6) {
            unlockLayout.setVisibility(View.GONE);
        }

        if(!FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            unlockLayout.setVisibility(View.GONE);
        }

        mUnlockButton = (ImageView) v.findViewById(R.id.unlock_image_view);
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       // mBindingList is filled only by a successful settings
                                       // response, so before that a tap does nothing.
                                       if( mBindingList != null) {
                                           AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                           builder.setTitle("");
                                           builder.setMessage(R.string.v2_mg_unlock_confirmation);

                                           builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialogInterface, int i) {
                                                   doDoorUnLock();
                                               }
                                           });
                                           builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialogInterface, int i) {

                                               }
                                           });

                                           Dialog dialog = builder.create();
                                           // Registered in the fragment's getMDialogs() list
                                           // before it is shown.
                                           getMDialogs().add(dialog);

                                           dialog.show();
                                       }
                                   }
                               });
        // Enabled only when the settings response lists a door lock that DevicesCenter knows.
        mUnlockButton.setEnabled(false);
        mUnlockButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);

        /**** shutter control ****/
        if(FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            if( GlobalInfo.INSTANCE.getSXML_Version() != 6) {
                // Shutter views are looked up only in this branch; outside it mRollerShutterIcon,
                // mToolControl and the shutter buttons remain null.
                mRollerShutterIcon = v.findViewById(R.id.shutter_control);
                mRollerShutterIcon.setVisibility(View.VISIBLE);
                mToolControl = v.findViewById(R.id.tool_control);

                mControlButton = (ImageView) v.findViewById(R.id.shutter_control_image_view);
                mShutterUpButton = (ImageView) v.findViewById(R.id.up_image_view);
                mShutterStopButton = (ImageView) v.findViewById(R.id.stop_image_view);
                mShutterDownButton = (ImageView) v.findViewById(R.id.down_image_view);

                mControlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the up/stop/down row when it is hidden either way (GONE or
                        // INVISIBLE), and closes it with GONE.
                        if( mToolControl.getVisibility() == View.GONE ||mToolControl.getVisibility() == View.INVISIBLE) {
                            mToolControl.setVisibility(View.VISIBLE);
                        } else {
                            mToolControl.setVisibility(View.GONE);
                        }
                    }
                });
                // Disabled until the settings response returns a non-empty rolling_door_list.
                mControlButton.setEnabled(false);
                mControlButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);

                mShutterUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends "1" (up). When the flavor shows shutter warnings and the dialog
                        // wants to warn, the request waits in mShutterRequest for the dialog's
                        // confirm; otherwise it goes out at once.
                        if(mRollerShutterID != null && !mRollerShutterID.equals("")) {
                            if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
                                mShutterRequest = "1";
                                if (mShutterControlWarningDialog.isShowWarning()) {
                                    mShutterControlWarningDialog.show();
                                } else {
                                    doDeviceControlRequest(mRollerShutterID, "1");
                                }
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "1");
                            }
                        }
                    }
                });

                // Stop sends "2" directly, with no warning dialog.
                mShutterStopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mRollerShutterID != null && !mRollerShutterID.equals("")) {
                            doDeviceControlRequest(mRollerShutterID, "2");
                        }
                    }
                });

                // Down sends "0" with the same warning path as up.
                mShutterDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mRollerShutterID != null && !mRollerShutterID.equals("")) {
                            if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning()) {
                                mShutterRequest = "0";
                                if (mShutterControlWarningDialog.isShowWarning()) {
                                    mShutterControlWarningDialog.show();
                                } else {
                                    doDeviceControlRequest(mRollerShutterID, "0");
                                }
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "0");
                            }
                        }
                    }
                });
            }
        }

        // Called after the DevicesCenter refresh that onResume requests when no camera was found.
        // It retries the lookup and, on success, does what onResume does for a known device, plus
        // setting up the night-mode button.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener (){
            @Override
            public void onDataUpdatedSuccessful() {
                LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] onDataUpdatedSuccessful");
                findIPCam();
                if ( mDevice != null ) {
                    connectToDevice();
                    doGetIPCAM_Setting();
                    initNightModeFlashButtonForVDP();
                } else {
                    showCannotFindDeviceFailureEvents();
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {
            }

            @Override
            public void onDataUpdatedFailed() {
            }
        });

        // Searches only when area and zone are set and the camera list is already loaded;
        // otherwise mDevice stays null and onResume asks for a refresh.
        if( mDeviceArea != null && mDeviceZone != null &&  DevicesCenter.getInstace().getIPCamDevices().size() != 0 ){
            findIPCam();
        }

        if( mDevice != null ){
            initNightModeFlashButtonForVDP();

            // Capture is grayed out here for cameras that isClimaxIPCam rejects. For those the
            // status poll also keeps the buttons disabled.
            if(!isClimaxIPCam()){
                captureImage.setEnabled(false);
                captureVideo.setEnabled(false);
                captureImage.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
                captureVideo.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
            }
        }

        return v;
    }

    /**
     * Binds the warning dialog to the shutter's device SID. Confirm sends whichever request value
     * the last up or down press stored; cancel sends nothing.
     */
    private void initShutterControlWarningDialog(String deviceSid) {
        mShutterControlWarningDialog = new ShutterControlWarningDialog(this, deviceSid);

        mShutterControlWarningDialog.setOnDismissListener(new ShutterControlWarningDialog.OnDismissListener() {
            @Override
            public void onConfirm() {
                doDeviceControlRequest(mRollerShutterID, mShutterRequest);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }

    /**
     * Stops both timers and audio submission so nothing polls or streams audio in the background.
     * The auto-hide timer is nulled here and is not recreated on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onPause]");

        if (mAutoHideTimer != null) {
            mAutoHideTimer.cancel();
            mAutoHideTimer = null;
        }

        if( mUpdateTimer != null ) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if( mDevice != null ) {
            //stop submit audio data
            mDevice.setTurnOnAudio(false);
        }
    }

    /**
     * Pairs with the registerReceiver call in onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onDestroy]");
        getContext().unregisterReceiver(mMessageReceiver);
    }

    /**
     * Listens for the "Incoming_call" broadcast while resumed, makes sure the tool panel is
     * visible, then either reconnects to the known camera or asks DevicesCenter to reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogUtils.INSTANCE.i("climax.4secure", "[IPCamP2PDeviceDetailFragment][onResume]");
        getContext().registerReceiver(mMessageReceiver, new IntentFilter("Incoming_call"));

        if(mToolPanel.getVisibility()== View.INVISIBLE){
            mToolPanel.setVisibility(View.VISIBLE);
        }

        if( mDevice != null ) {
            connectToDevice();
            doGetIPCAM_Setting();
        } else {
            LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] CANNOT find IPCAM device for area " + mDeviceArea + ", zone "+mDeviceZone+", mac"+mVDPMac+", request DevicesCenter now");
            // Asynchronous: the result arrives through the listener set in onCreateView, which
            // calls findIPCam and connectToDevice.
            DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), false);  // async call
        }
    }

    /**
     * Does nothing unless the flavor enables VDP night mode and a device is known. For a vdp
     * device it shows the flash button and wires it to post the night-mode command with the
     * device's P2P MAC; any other type hides the button.
     */
    private void initNightModeFlashButtonForVDP() {
        if( FlavorFactory.getFlavorInstance().isEnableNightModeForVDP() && mDevice != null){
            if (mDevice.getDeviceType().equals("device_type.vdp")) {
                mVDPNightModeFlashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( mDevice == null ){
                            showCannotFindDeviceFailureEvents();
                        } else {
                            String mac = mDevice.getP2PMACID();
                            doPostIPCamNightMode(mac);
                        }
                    }
                });
                mVDPNightModeFlashButton.setVisibility(View.VISIBLE);
            } else {
                mVDPNightModeFlashButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends the night-mode command with the given MAC and no progress dialog. Both listeners
     * ignore the outcome, so the user gets no feedback here.
     */
    private void doPostIPCamNightMode(String mac) {
        String command = HomePortalCommands.INSTANCE.getIPCAM_NIGHT_MODE();
        JSONObject params = new JSONObject();

        try {
            params.put("ipcam_mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRESTCommand(command, GlobalInfo.INSTANCE.getSToken(), params, new VolleyResponseListener(this, false) {
            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
                // DO Nothing now
            }
        }, new VolleyErrorListener(this, false, command) {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {
                // DO Nothing now
            }
        }, false, null);
    }

    /**
     * Takes the first IP camera whose zone and area strings equal mDeviceZone and mDeviceArea. If
     * none matches, mDevice keeps its previous value, which is null on first use.
     */
    private void findIPCam(){
        ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();
        LogUtils.INSTANCE.w("climax.4secure","[IPCamP2PDeviceDetailFragment][findIPCam] ipcams size = "+ipcams.size());

        for(IPCamDevice  dev:ipcams){
            if(dev.getDeviceData().getZone().equals(mDeviceZone) && dev.getDeviceData().getArea().equals(mDeviceArea)) {
                mDevice = dev;
                LogUtils.INSTANCE.i("climax.4secure","[IPCamP2PDeviceDetailFragment][onCreateView] found IPCAM device for area " + mDeviceArea + ", zone " + mDeviceZone);
                break;
            }
        }
    }

    // Connect to device
    private void connectToDevice() {

        // Z1 panel with built-in camera: offer the panic button
        String deviceID = mDevice.getDeviceData().getSid();
        // Panel MAC and camera SID are normalized before comparing: colons removed, plus the "XF:"
        // prefix from the SID. Example: SID "XF:AA:BB:CC" becomes "AABBCC", and a panel MAC
        // "aa:bb:cc" becomes "aabbcc", which matches because the comparison ignores case.
        String panelMac = GlobalInfo.INSTANCE.getSMacID().replace(":", "");
        if( deviceID != null )
        deviceID = deviceID.replace("XF:","").replace(":", "");

        // The panic button appears only when the firmware string starts with Z1_FW_PREFIX and the
        // IDs match. A null SID never matches, because equalsIgnoreCase(null) is false.
        if (GlobalInfo.INSTANCE.getSFMVersion() != null && GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX) && panelMac.equalsIgnoreCase(deviceID)) {
            mPanicButton.setVisibility(View.VISIBLE);
            mPanicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_mg_panic_button_activate_siren);

                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doPanic();
                        }
                    });
                    builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    Dialog dialog = builder.create();
                    getMDialogs().add(dialog);

                    dialog.show();
                }
            });

        } else {
            mPanicButton.setVisibility(View.GONE);
        }


        // An MJPEG stream that is already connected is reused by pointing its renderer at this
        // screen's image view; otherwise a new MJPEG session starts rendering into it.
        if (mDevice.isMJPGConnected()) {
            mDevice.setMJPEGStreamRenderImageView(mImageView);
            if( isClimaxIPCam() ) {
                captureImage.setEnabled(true);
                captureVideo.setEnabled(true);
            } else {
                captureImage.setEnabled(false);
                captureImage.setEnabled(false);
            }
        } else {
            mDevice.createNewMotionJPEGStreamSessionWithoutListener(this, mImageView, mDevice);
        }

        // Under the R1/R3 flavor check, R1 cameras skip the P2P connection unless this is an
        // incoming call; setUIStatusTextOnMainThread also leaves their mic disabled.
        boolean isGoRelay = true;
        if( FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3() && mDevice.getDeviceData().isR1IPcam() ) {
            isGoRelay = false;
        }

        if( isGoRelay || mIsIncomingCall ) {
            checkP2PConnection();
        }
    }

    /**
     * Cancels any earlier poll so only one timer runs. The new timer fires at once and then every
     * P2P_STATUS_REFRESH_PERIOD ms on a timer thread, and posts a UI update only when the status
     * text view's text differs from mDevice.mCurrentStatus.
     */
    private void startUpdateP2PStatusTimer(){
        if(mUpdateTimer != null){
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                String currentStatus = mConnectionStatusTextView.getText().toString();
                if( currentStatus == null ||  !currentStatus.equals(mDevice.mCurrentStatus)
                        ) {
                    setUIStatusTextOnMainThread();
                }

            }
        }, 0, P2P_STATUS_REFRESH_PERIOD);
    }

    /**
     * Handles the back button. After confirmation, a live P2P session is first muted on the
     * server, and both mute listeners then call afterSendingHangup; without a session the screen
     * is torn down directly.
     */
    public void backKeyPressed(){

        if( mDevice == null ){
            showCannotFindDeviceFailureEvents();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage(R.string.v2_mg_cm_close_connection);

            builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mDevice.isP2PIceAllConnected() && mDevice.mSession != null) {
                        doSendMute();
                    } else {
                        stopP2PupdateTimerAndMJPG();
                        mDevice.setEnterFullView(false);
                        afterSendingHangup();
                    }
                }
            });
            Dialog dialog = builder.create();
            getMDialogs().add(dialog);

            dialog.show();

        }
    }

    /**
     * After confirmation calls doHangUp, whose listeners close the screen through
     * afterSendingHangup. When mSession is null, doHangUp sends nothing and the screen stays open.
     */
    public void hangupPressed(){
        if( mDevice == null ){
            showCannotFindDeviceFailureEvents();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("");
            builder.setMessage(R.string.v2_mg_cm_hangup_call_warning);

            builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doHangUp();
                }
            });

            Dialog dialog = builder.create();
            getMDialogs().add(dialog);

            dialog.show();

        }
    }

    /**
     * Requests a snapshot for the MJPEG streaming MAC with a progress dialog;
     * CaptureImageResponseListener turns the result into a success or failure toast.
     */
    private void doCaptureImage() {
        if( mDevice == null ){
            showCannotFindDeviceFailureEvents();
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("ipcam_mac", mDevice.getMJPEGStreamingMACID());
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG(), GlobalInfo.INSTANCE.getSToken(), params, new CaptureImageResponseListener(this, true), new CaptureImageErrorListener(this, true), true, null);
        }
    }

    /**
     * Same pattern as doCaptureImage, using the video endpoint and the record toasts.
     */
    private void doCaptureVideo(){
        if( mDevice == null ){
            showCannotFindDeviceFailureEvents();
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("ipcam_mac", mDevice.getMJPEGStreamingMACID());
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO(), GlobalInfo.INSTANCE.getSToken(), params, new CaptureVideoResponseListener(this, true), new CaptureVideoErrorListener(this, true), true, null);
        }
    }

    /**
     * Sends the beep command with fixed parameters (loud sound, "burglar" name, time 180)
     * addressed to the device data MAC, unlike the call commands, which use the P2P MAC.
     */
    private void doPanic(){
        JSONObject params = new JSONObject();

        try {
            params.put("ipcam_mac", mDevice.getDeviceData().getMac());
            params.put("sound_type","loud");
            params.put("name","burglar");
            params.put("time",180);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_BEEP(), GlobalInfo.INSTANCE.getSToken(), params, new PanicResponseListener(this, true), new PanicVideoErrorListener(this, true), true, null);
    }

    /**
     * Public callback; it hops to the UI thread before building a dialog, so it can be called from
     * a background thread, and it is skipped once the fragment has no activity.
     */
    public void onSessionStopped(IPCamDevice device) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertForConnectionFailureEvents();
                }
            });
        }
    }

    /**
     * Chooses the message by comparing the localized status text: usage limit, busy, or a generic
     * lost connection. OK hangs up through the server for incoming calls and otherwise tears down
     * locally; the dialog cannot be cancelled or dismissed by touching outside it.
     */
    private void showAlertForConnectionFailureEvents(){
        if( mDevice != null ){

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            if( mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ){
                builder.setMessage(R.string.v2_mg_p2p_exceeds_usage_limit);
            } else if ( mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy)) ) {
                builder.setMessage(R.string.v2_mg_p2p_busy_warning);
            } else {
                builder.setMessage(R.string.v2_mg_cm_lost_connection_message);
            }

            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(mIsIncomingCall) {
                        doHangUp();
                    } else {
                        afterSendingHangup();
                    }
                }
            });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            getMDialogs().add(dialog);
            dialog.show();

            isAlertDialogShowing = true;
            mAlertDialogCount++;

        }
    }


    /**
     * Shown whenever an action needs mDevice and it is null. It cannot be cancelled, and OK always
     * leaves through afterSendingHangup.
     */
    private void showCannotFindDeviceFailureEvents(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.v2_mg_no_device_found);

        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                afterSendingHangup();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        getMDialogs().add(dialog);
        dialog.show();
    }

    /////////////////////////////// UI operations posted from background threads ///////////////////////////////////////////////
    private void setUIStatusTextOnMainThread(){
        // Runs on the UI thread and branches on mCurrentStatus compared with localized resource
        // strings, so the device status holds display text rather than codes.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // R1/R3 no audio channel
                    if (FlavorFactory.getFlavorInstance().isCam_Full_View_CheckR1R3() && mDevice.getDeviceData().isR1IPcam() ) {
                        muteButton.setEnabled(false);
                        muteButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
                        return;
                    }

                    // Failure statuses raise the alert only once the MJPEG image is no longer
                    // visible, so a P2P failure while MJPEG still shows video raises no dialog;
                    // busy alerts in either case.
                    if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_failed)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_disconnected)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_fail_connected))      ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_fail_connected ))    ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_audio_disconnected)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_session_stopped)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ||
                            mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_private_mode))

                            ) {
                        if( mImageView.getVisibility() != View.VISIBLE && !isAlertDialogShowing)
                            showAlertForConnectionFailureEvents();
                    }
                    else if ( mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_cm_busy)) ) {
                        if( !isAlertDialogShowing )
                            showAlertForConnectionFailureEvents();
                    }
                    else if (mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_ice_video_audio_connected))) {
                        boolean isP2Pplaying = false;
                        if(mImageView.getVisibility()==View.INVISIBLE){
                            isP2Pplaying = true;
                        }
                        if(!isP2Pplaying){
                            if(mDelayHandler!=null){
                                mDelayHandler.postDelayed(delayrunnable,SWITCH_P2P_DELAYTIME);
                            }
                            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
                            UIHelper.INSTANCE.stopAnimation(mLoadingView);
                            mLoadingView.setVisibility(View.INVISIBLE);


                            if( isClimaxIPCam() ) {
                                captureImage.setEnabled(true);
                                captureVideo.setEnabled(true);
                            } else {
                                captureImage.setEnabled(false);
                                captureVideo.setEnabled(false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Needs an open P2P session, since the command carries its channel together with the P2P MAC;
     * without one nothing is sent.
     */
    private void doSendAnswered(){
        if( mDevice != null && mDevice.mSession != null ) {
            JSONObject params = new JSONObject();

            try {
                params.put("ipcam_mac", mDevice.getP2PMACID());
                params.put("p2p_channel", mDevice.mSession.mChannel);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_ANSWER(), GlobalInfo.INSTANCE.getSToken(), params, new AnsweredResponseListener(this, true), new AnsweredErrorListener(this, true), true, null);

        }
    }

    /**
     * Sends hang-up for the current P2P channel. Both hang-up listeners call afterSendingHangup,
     * so the screen closes whether the server accepts or fails.
     */
    private void  doHangUp(){
        if( mDevice != null && mDevice.mSession != null ) {
            JSONObject params = new JSONObject();

            try {
                params.put("ipcam_mac", mDevice.getP2PMACID());
                params.put("p2p_channel", mDevice.mSession.mChannel);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_HANGUP(), GlobalInfo.INSTANCE.getSToken(), params, new HangupResponseListener(this, true), new HangupErrorListener(this, true), true, null);

        }
    }

    /**
     * Used on the way out (back key or incoming-call broadcast). Both mute listeners finish the
     * screen, so leaving does not depend on the server's reply.
     */
    private void  doSendMute(){
        if( mDevice != null && mDevice.mSession != null ) {

            JSONObject params = new JSONObject();

            try {
                params.put("ipcam_mac", mDevice.getP2PMACID());
                params.put("p2p_channel", mDevice.mSession.mChannel);
                params.put("action", "mute");
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP(), GlobalInfo.INSTANCE.getSToken(), params, new MuteResponseListener(this, true), new MuteErrorListener(this, true), true, null);

        }
    }

    /**
     * Sent at most once per fragment, on the first mic-on of an outgoing view; its listeners take
     * no further action on the result.
     */
    private void  doSendUnmute() {
        if( mDevice != null && mDevice.mSession != null ) {
            JSONObject params = new JSONObject();

            try {
                params.put("ipcam_mac", mDevice.getP2PMACID());
                params.put("p2p_channel", mDevice.mSession.mChannel);
                params.put("action", "unmute");
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP(), GlobalInfo.INSTANCE.getSToken(), params, new UnMuteResponseListener(this, true), new UnMuteErrorListener(this, true), true, null);
        }
    }


    /**
     * Shared exit path. Forced-login mode logs out and skips device cleanup; otherwise the
     * channels are killed, the bad-device and full-view flags are reset, and the activity
     * finishes.
     */
    private void afterSendingHangup(){
        stopP2PupdateTimerAndMJPG();

        if(mIsForceLogin){
            UIHelper.INSTANCE.logout((SingleFragmentActivity) getActivity(), UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_end_call));
        }
        else{
            if( mDevice != null ) {
                mDevice.killChannels();
                mDevice.setP2PDeviceBad(false);
                mDevice.setEnterFullView(false);

                // An empty status lets a later checkP2PConnection take the new-session branch
                // rather than match a stale usage-limit text.
                mDevice.mCurrentStatus = "";
            }
            finishCurrentActivity();
        }
    }

    /**
     * Fetches camera settings without a progress dialog; the response decides whether the unlock
     * and shutter buttons become usable. Requires a non-null mDevice.
     */
    private void doGetIPCAM_Setting(){
        JSONObject params = new JSONObject();

        try {
            params.put("ipcam_mac", mDevice.getP2PMACID());
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure",e.getMessage());
        }
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), params, new IPCAM_DEVICEResponseListener(this, false), new IPCAM_DEVICEErrorListener(this, false),false, null);
    }


    /**
     * Expects "data" as an array whose first object holds door_lock_list and rolling_door_list as
     * strings.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            IPCamP2PDeviceDetailFragment fragment = (IPCamP2PDeviceDetailFragment)referencedFragment;
            if(result && responseJsonObject.has("data")){
                try {
                    JSONObject jsonObject = responseJsonObject.getJSONArray("data").getJSONObject(0);
                    String doorlocklist = jsonObject.getString("door_lock_list");

                    // Splitting keeps the brackets on the end items, which are stripped per item
                    // below. Example: "[A,B]" splits into "[A" and "B]", giving IDs "A" and "B".
                    fragment.mBindingList = new ArrayList<>(Arrays.asList(doorlocklist.split(",")));
                    // Only the first listed lock is checked against DevicesCenter. "[]", an empty
                    // string, or an unknown first ID leave the unlock button disabled.
                    if(doorlocklist.equals("[]") || doorlocklist.equals("") || fragment.isDeviceNotExist(fragment.mBindingList.get(0).replace("[","").replace("]",""))){
                        fragment.mUnlockButton.setEnabled(false);
                        fragment.mUnlockButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
                    }
                    else{
                        // The list is rebuilt on each response, so every entry starts in the
                        // pending state -1.
                        fragment.mUnlockList.clear();
                        for (int i = 0; i < fragment.mBindingList.size(); i++) {
                            String devicetype = fragment.mBindingList.get(i).replace("[","").replace("]","");
                            UnlockDevice unlockDevice = new UnlockDevice();
                            unlockDevice.deviceId = devicetype;
                            fragment.mUnlockList.add(i, unlockDevice);
                        }
                        fragment.mUnlockButton.setEnabled(true);
                        fragment.mUnlockButton.clearColorFilter();
                    }

                    // Assigned before any checks, so the shutter buttons use whatever string
                    // arrives. An empty string disables the control button; anything else enables
                    // it and rebuilds the warning dialog.
                    fragment.mRollerShutterID = jsonObject.getString("rolling_door_list");
                    if(fragment.mRollerShutterID.equals("")){
                        fragment.mControlButton.setEnabled(false);
                        fragment.mControlButton.setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);
                    }
                    else{
                        fragment.mControlButton.setEnabled(true);
                        fragment.mControlButton.clearColorFilter();
                        fragment.initShutterControlWarningDialog(fragment.mDevice.getDeviceData().getSid());
                    }
                }catch (Exception e){
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * A failed settings request leaves the unlock and shutter buttons in their disabled state.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    /**
     * Schedules one control request per lock, 1000 ms apart, starting at 0 (three locks go out at
     * 0, 1000 and 2000 ms), and starts the completion check after 500 ms. Each lock is sent "0",
     * which doDeviceControlRequest changes to "1" for dido50 devices.
     */
    private void doDoorUnLock(){
        delayTime = 0;
        successHandler.postDelayed(successRunnable, 500);

        for(int i=0; i < mUnlockList.size(); i++){
            final int j = i;
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    doDeviceControlRequest(mUnlockList.get(j).deviceId, "0");
                }
            }, delayTime);

            delayTime = delayTime+1000;
        }
    }

    /**
     * Builds the device-control parameters from the DevicesCenter record for the SID. Door unlocks
     * and shutter moves both come through here and share the PostDoorLock listeners, which tell
     * them apart by SID.
     */
    private void doDeviceControlRequest(String sid, String requestValue) {
        Device device = DevicesCenter.getInstace().getDeviceBySID(sid);
        if( device != null ){
            // For dido50 devices the value is forced to "1" whatever the caller passed.
            if( device.getType().equals("device_type.dido50")) {
                requestValue = "1";
            }
        }

        JSONObject params = new JSONObject();
        if( device != null ) {
            try {
                params.put("area", Integer.valueOf(device.getArea()) );
                params.put("zone", Integer.valueOf(device.getZone()) );
                params.put("device_sid",device.getSid());
                params.put("device_type",device.getType());
                params.put("request_value", requestValue);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL(), GlobalInfo.INSTANCE.getSToken(), params, new PostDoorLockResponseListener(this, true, sid), new PostDoorLockErrorListener(this, true, sid), showProgressDialog, null);
    }

    /**
     * Marks the matching unlock entry as success or failure so successRunnable can finish. When
     * the failed SID is the roller shutter, it also shows the control-error dialog.
     */
    private static class PostDoorLockResponseListener extends VolleyResponseListener {
        private String mDeviceID;
        public PostDoorLockResponseListener(CommandFragment fragment, boolean mShowProgressDialog, String deviceID) {
            super(fragment, mShowProgressDialog);
            this.mDeviceID = deviceID;
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast( responseJsonObject );
            IPCamP2PDeviceDetailFragment fragment = (IPCamP2PDeviceDetailFragment) referencedFragment;
            if ( result ) {
                for( int i=0; i < fragment.mUnlockList.size(); i++){
                    String deviceid = fragment.mUnlockList.get(i).deviceId;
                    if(deviceid.equals(mDeviceID)){
                        fragment.mUnlockList.get(i).state = DEVICE_UNLOCK_SUCCESS;
                        break;
                    }
                }
            } else {
                for( int i=0; i < fragment.mUnlockList.size(); i++){
                    String deviceid = fragment.mUnlockList.get(i).deviceId;
                    if(deviceid.equals(mDeviceID)){
                        fragment.mUnlockList.get(i).state = DEVICE_UNLOCK_FAILED;
                        break;
                    }
                }

                if( fragment.mRollerShutterID.equals(mDeviceID) ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_de_fault_control_error);

                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    Dialog dialog = builder.create();
                    fragment.getMDialogs().add(dialog);

                    dialog.show();
                }
            }
        }
    }

    /**
     * A transport error counts as a failed unlock, the same as a server-side failure, and shows
     * the same shutter error dialog.
     */
    private static class PostDoorLockErrorListener extends VolleyErrorListener {
        private String mDeviceID;
        public PostDoorLockErrorListener(CommandFragment fragment, boolean mShowProgressDialog, String deviceID) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_CONTROL());
            this.mDeviceID = deviceID;
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            IPCamP2PDeviceDetailFragment fragment = (IPCamP2PDeviceDetailFragment) referencedFragment;
            for( int i=0; i < fragment.mUnlockList.size(); i++){
                String deviceid = fragment.mUnlockList.get(i).deviceId;
                if(deviceid.equals(mDeviceID)){
                    fragment.mUnlockList.get(i).state = DEVICE_UNLOCK_FAILED;
                    break;
                }
            }

            if( fragment.mRollerShutterID.equals(mDeviceID) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setTitle("");
                builder.setMessage(R.string.v2_de_fault_control_error);

                builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

                Dialog dialog = builder.create();
                fragment.getMDialogs().add(dialog);

                dialog.show();
            }
        }
    }


    /**
     * The response check shows a server error toast if needed; no other action follows.
     */
    private static class UnMuteResponseListener extends VolleyResponseListener {

        public UnMuteResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {

            }
        }
    }

    private static class UnMuteErrorListener extends VolleyErrorListener {

        public UnMuteErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }


    /**
     * Closes the screen whatever the result, because muting is only sent as the first step of
     * leaving.
     */
    private static class MuteResponseListener extends VolleyResponseListener {

        public MuteResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {
            }
            IPCamP2PDeviceDetailFragment frg = (IPCamP2PDeviceDetailFragment) referencedFragment;
            frg.afterSendingHangup();
        }
    }

    /**
     * An error also closes the screen, so a failed mute cannot keep the user stuck here.
     */
    private static class MuteErrorListener extends VolleyErrorListener {

        public MuteErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SPEAK_OP());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            IPCamP2PDeviceDetailFragment frg = (IPCamP2PDeviceDetailFragment) referencedFragment;
            frg.afterSendingHangup();
        }
    }


    /**
     * Like mute, hang-up closes the screen whether the server accepts it or not.
     */
    private static class HangupResponseListener extends VolleyResponseListener {

        public HangupResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {
            }

            IPCamP2PDeviceDetailFragment frg = (IPCamP2PDeviceDetailFragment) referencedFragment;
            frg.afterSendingHangup();
        }
    }

    /**
     * Error path of hang-up; leaves through the same exit as success.
     */
    private static class HangupErrorListener extends VolleyErrorListener {

        public HangupErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_HANGUP());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            IPCamP2PDeviceDetailFragment frg = (IPCamP2PDeviceDetailFragment) referencedFragment;
            frg.afterSendingHangup();
        }
    }

    /**
     * Only the standard response check runs; the answer result does not change the UI.
     */
    private static class AnsweredResponseListener extends VolleyResponseListener {

        public AnsweredResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if( result ){
            }
        }
    }

    private static class AnsweredErrorListener extends VolleyErrorListener {

        public AnsweredErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_ANSWER());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    /**
     * Only the standard response check runs for the panic command.
     */
    private static class PanicResponseListener extends VolleyResponseListener {

        public PanicResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {

            }
        }
    }

    private static class PanicVideoErrorListener extends VolleyErrorListener {

        public PanicVideoErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_BEEP());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    /**
     * Turns the record result into a success or failure toast.
     */
    private static class CaptureVideoResponseListener extends VolleyResponseListener {

        public CaptureVideoResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {
                String m = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_ok);
                UIHelper.INSTANCE.showToast(m);
            } else {
                String m = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_record_failed);
                UIHelper.INSTANCE.showToast(m);
            }
        }
    }

    /**
     * Error handling is left to the base listener.
     */
    private static class CaptureVideoErrorListener extends VolleyErrorListener {

        public CaptureVideoErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_VIDEO());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    /**
     * Turns the snapshot result into a success or failure toast.
     */
    private static class CaptureImageResponseListener extends VolleyResponseListener {

        public CaptureImageResponseListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {
                String m = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_ok);
                UIHelper.INSTANCE.showToast(m);
            } else {
                String m = UIHelper.INSTANCE.getResString(R.string.v2_mg_cm_snapshot_failed);
                UIHelper.INSTANCE.showToast(m);
            }
        }
    }

    /**
     * Error handling is left to the base listener.
     */
    private static class CaptureImageErrorListener extends VolleyErrorListener {

        public CaptureImageErrorListener(CommandFragment fragment, boolean mShowProgressDialog) {
            super(fragment, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_MEDIA_IMG());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    /**
     * state is -1 while pending, otherwise DEVICE_UNLOCK_SUCCESS or DEVICE_UNLOCK_FAILED.
     */
    private static class UnlockDevice{
        public String deviceId = "";
        public int state = -1;
    }


    /**
     * Running offset for the staggered unlock requests; doDoorUnLock resets it to 0 before
     * scheduling.
     */
    private int delayTime = 0;

    /**
     * Re-posts itself every 500 ms until every lock has a reply. It then shows either the failure
     * list or the unlocked message, and resets all states to -1 so the next unlock starts from
     * pending.
     */
    public Runnable successRunnable = new Runnable()
    {
        @Override
        public void run() {
            boolean allCompleted = isCmdListCompleted(mUnlockList);

            if(allCompleted) {
                // Removes any other queued copy, for example one left by a second unlock press, so
                // the result dialog appears once.
                successHandler.removeCallbacks(successRunnable);
                boolean isError = false;
                for(int i=0; i < mUnlockList.size(); i++){
                    if(mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS){
                        isError = true;
                        break;
                    }
                }

                if(isError){
                    String failDetail = showUnlockFailed();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.v2_mg_unlock_failed);
                    builder.setMessage(failDetail);
                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    Dialog dialog = builder.create();
                    getMDialogs().add(dialog);

                    dialog.show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("");
                    builder.setMessage(R.string.v2_mg_door_has_been_unlocked);

                    builder.setPositiveButton(R.string.v2_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    Dialog dialog = builder.create();
                    getMDialogs().add(dialog);

                    dialog.show();
                }

                // States must return to -1 here; otherwise the next unlock would see old results
                // and finish at the first check.
                for(int i=0; i < mUnlockList.size(); i++){
                    mUnlockList.get(i).state = -1;
                }
            }
            else{
                successHandler.postDelayed(successRunnable, 500);
            }
        }
    };


    /**
     * Builds one line per lock without success, as "<area label> <area> <zone label> <zone> <type
     * name>". Each line ends in "\n" and then the platform line separator, so entries are
     * separated by a blank line.
     */
    private String showUnlockFailed() {
        List<String> totalFault = new ArrayList<>();
        String area = getString(R.string.v2_area);
        String zone = getString(R.string.v2_zone);

        for(int i=0; i < mUnlockList.size(); i++){
            if (mUnlockList.get(i).state != DEVICE_UNLOCK_SUCCESS) {
                String name = null;
                Device device = DevicesCenter.getInstace().getDeviceBySID(mUnlockList.get(i).deviceId);
                name = UIHelper.INSTANCE.mapTypeToReadableTypeName(device);
                String combineArea = area + " "+device.getArea();
                String combineZone = zone + " "+device.getZone();
                String display = combineArea + " " + combineZone + " " + name + "\n";
                totalFault.add(display);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String value : totalFault) {
            builder.append(value);
            builder.append(System.getProperty("line.separator"));
        }
        return builder.toString();
    }

    /**
     * Complete when no entry is still -1; an empty list counts as complete.
     */
    private boolean isCmdListCompleted(ArrayList<UnlockDevice> list){
        boolean complete = true;
        for(int i=0; i < list.size(); i++){
            if(list.get(i).state < 0) {
                complete = false;
                break;
            }
        }

        return complete;
    }


    /**
     * Starts the status poll, enables audio submission and re-applies the mic state, then picks
     * one of three paths: reuse a fully connected session, leave a usage-limited session alone for
     * the poll to report, or start a new one.
     */
    private void checkP2PConnection() {
        startUpdateP2PStatusTimer();

        //enable MC audio submit
        mDevice.setTurnOnAudio(true);

        if( isMicOn ) {
            mDevice.switchMicOnOff(true);
        }

        if( mDevice.isP2PIceAllConnected() ){
            LogUtils.INSTANCE.d("climax.4secure","[IPCamP2PDeviceDetailFragment] onResume using original P2P session");
            //use old P2P channel
            mDevice.setP2PRenderSurfaceview(mSurfaceView);
            // For an incoming call, the total session time is reset to zero on the MJPEG session
            // when one exists, otherwise on the P2P session.
            if(mIsIncomingCall){
                LogUtils.INSTANCE.d("climax.4secure", "[IPCamP2PDeviceDetailFragment][connectToDevice] reset maxmimum usage limit for current P2P session" );
                if( mDevice.mMotionJPEGStreamSession != null) {
                    mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
                } else {
                    mDevice.mSession.resetTotalSessionTimeToZero();
                }
            }
        } else if( mDevice.mCurrentStatus.equals(UIHelper.INSTANCE.getResString(R.string.v2_mg_p2p_exceeds_usage_limit)) ){
            //maximum usage limit had reached
        } else {
            LogUtils.INSTANCE.d("climax.4secure","[IPCamP2PDeviceDetailFragment][connectToDevice] onResume start new createNewP2PSession");
            // The status is set to the creation-starts text before the session is created, so the
            // poll never acts on an old failure string during setup.
            mDevice.killChannels();
            mDevice.mCurrentStatus = "";
            mDevice.setP2PDeviceBad(false);

            //start create channel
            mDevice.mCurrentStatus = UIHelper.INSTANCE.getResString(R.string.v2_p2p_channel_creation_starts);
            mDevice.createNewP2PSessionWithoutListener(this, mSurfaceView, mDevice);
            mConnectionStatusTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the view visible when the animation starts and raises alpha to 1 over 2000 ms.
     */
    private void doFadeIn(final View view){
        view.animate()
                .alpha(1f)
                .setDuration(2000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        view.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }

    /**
     * Lowers alpha to 0 over 2000 ms, then hides the view and fades the surface view in, so the
     * MJPEG-to-P2P switch takes about 4 seconds after delayrunnable starts.
     */
    private void doFadeOut(final View view) {
        view.animate()
                .alpha(0f)
                .setDuration(2000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.setVisibility(View.INVISIBLE);
                        doFadeIn(mSurfaceView);
                    }
                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
    }

    /**
     * Stop the P2P status timer and the MJPG session
     */
    private void stopP2PupdateTimerAndMJPG(){
        // Cancels the status poll and any queued MJPEG-to-P2P switch. mDelayHandler is nulled so
        // the poll cannot schedule the switch again.
        if(mUpdateTimer!=null){
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if(mDelayHandler != null){
            mDelayHandler.removeCallbacks(delayrunnable);
            mDelayHandler = null;
        }

        if( mDevice != null && mDevice.mMotionJPEGStreamSession != null ){
            mDevice.mMotionJPEGStreamSession.stopMJPGtimer();
            mDevice.mMotionJPEGStreamSession.resetMJPGTotalSessionTimeToZero();
            mDevice.killMJPEGChannel();
            mDevice.setMJPGInitializing(false);

            // A cleared MJPEG status goes with the reset session, ready for the next connection.
            mDevice.mMJPGCurrentStatus = "";
        }
    }


    /**** BroadcastReceiver ****/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // On an "Incoming_call" broadcast whose INCOMING_FORCELOGIN extra is false, the screen
        // closes: a connected session is muted first (its listeners finish), otherwise teardown is
        // direct. When the extra is true, nothing happens here.
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mIsForceLogin = intent.getBooleanExtra("INCOMING_FORCELOGIN",false);
            if(!mIsForceLogin) {
                if (mDevice != null && mDevice.isP2PIceAllConnected() && mDevice.mSession != null) {
                    doSendMute();
                } else {
                    stopP2PupdateTimerAndMJPG();
                    if (mDevice != null) {
                        mDevice.setEnterFullView(false);
                    }
                    finishCurrentActivity();
                }
            }
        }
    };

    /**
     * True when DevicesCenter has no device with that SID.
     */
    private boolean isDeviceNotExist(String deviceid) {
        Device device = DevicesCenter.getInstace().getDeviceBySID(deviceid);
        if( device == null ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Strips "XF:" and colons from the SID and accepts it when the result starts with the fixed
     * prefix checked below; a null SID is accepted as well. The capture buttons are enabled only
     * when this returns true.
     */
    private boolean isClimaxIPCam() {
        String deviceID = mDevice.getDeviceData().getSid();

        if( deviceID != null ) {
            deviceID = deviceID.replace("XF:", "").replace(":", "");
            if (deviceID.startsWith("001d94"))
               return true;
        } else {
            return true;
        }

        return false;
    }
}
