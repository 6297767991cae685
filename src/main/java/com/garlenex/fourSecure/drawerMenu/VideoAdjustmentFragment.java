/*
 * Shows up to six camera video panes with an IR camera list beside them, and lets the user read
 * and change brightness, saturation, contrast and, in some flavors, video flip for the first IP
 * camera through server commands. onCreateView binds the views, attaches the seekbar listeners,
 * hides every pane, picks the cameras (all IP cameras, or one by the intent id) and registers a
 * DevicesCenter listener. onResume asks DevicesCenter for fresh data, and that listener drives the
 * rest: it refreshes both lists, may ask once for record-audio permission, loads the video panes
 * and fetches the current settings. The settings response moves the seekbars and builds the flip
 * switch. Releasing a seekbar or toggling the switch posts every value back.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for adjusting the video settings of IP cameras
 */
public class VideoAdjustmentFragment extends PollingCommandFragment {

    /**
     * Tab header that switches to the IR camera list. Its click listener is set in
     * onCreateOptionsMenu, not in onCreateView.
     */
    private TextView mIRCamsTextview;

    /**
     * Tab header that switches to the IP camera video panes.
     */
    private TextView mIPCamsTextview;

    /**
     * Adapter over the DevicesCenter devices that match IRCAMPredicate. It gets a new list on each
     * successful data update.
     */
    private DeviceListAdapter mIRCamListAdapter;

    /**
     * Cameras shown in the panes: every IP camera when mCamID is empty, otherwise a one-element
     * list from getCamDeviceBySid. It is replaced on each data update. Settings are read and
     * written only for index 0.
     */
    private ArrayList<IPCamDevice> ipCamDevices;

    /**
     * Inflated layout root, kept so that posted runnables and the settings response can find views
     * after onCreateView has returned.
     */
    private View mRoot;

    /**
     * Value labels for the three seekbars. doPostIPCAM_Setting sends the text of these labels, not
     * the seekbar progress, so the labels hold the values that get posted.
     */
    private TextView mBrightnessTextView;

    private TextView mSaturationTextView;

    private TextView mContrastTextView;

    /**
     * Brightness progress equals the shown value plus 100. Saturation and contrast use an offset
     * of 64.
     */
    private SeekBar mBrightnessSeekbar;

    private SeekBar mSaturationSeekbar;

    private SeekBar mContrastSeekbar;

    /**
     * Assigned only in setupFlipVideoBlock when the camera supports flipping. While it is null,
     * posts leave out video_flip.
     */
    private Switch mFlipVideoSwitch;

    private RecyclerView mIRCamsRecyclerView;

    /**
     * Placeholder shown when the selected tab has nothing to list.
     */
    private View mListEmptyView;

    /**
     * Add button from the options menu. It is visible only while the IP tab is selected, and stays
     * null if the menu has no such item.
     */
    private MenuItem mMenuItemAddButton;

    /**
     * Id read from the intent extra. An empty value means "all IP cameras". isEmpty is called on
     * it in several places, so a value is expected to be present.
     */
    private String mCamID;

    /**
     * Number of cam/line slot pairs in the layout (cam1..cam6, line1..line6), matching the six
     * branches in loadVideoFragments.
     */
    private final int MAX_IPCAM_SIZE = 6;
    /**
     * Slot i caches the child fragment found in container cam(i+1) once its pane has been shown. A
     * null slot tells loadVideoFragments that the pane is not loaded yet.
     */
    private final P2PCameraDeviceFragment[] mFragments = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];

    public VideoAdjustmentFragment() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments because the camera id is read from the host activity's intent in
     * onCreateView.
     */
    public static VideoAdjustmentFragment newInstance() {
        return new VideoAdjustmentFragment();
    }


    /**
     * Runs after onCreateView, which called setHasOptionsMenu(true), so the tab views are already
     * bound here. It wires both tab clicks first and then picks the starting tab.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenuItemAddButton = menu.findItem(R.id.add_button);
        if (mMenuItemAddButton != null) {
            mMenuItemAddButton.setIcon(R.drawable.icon_add_edit);
        }

        mIRCamsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IR tab: shows the list and decides the empty view from a fresh DevicesCenter
                // query rather than from the adapter, then hides the add button.
                mIRCamsTextview.setSelected(true);
                mIPCamsTextview.setSelected(false);
                mIRCamsRecyclerView.setVisibility(View.VISIBLE);

                ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
                if (ircamDevices.size() == 0) {
                    mListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListEmptyView.setVisibility(View.GONE);
                }
                if (mMenuItemAddButton != null) {
                    mMenuItemAddButton.setVisible(false);
                }
            }
        });
        mIPCamsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IP tab: INVISIBLE hides the list but keeps its layout space. The empty view
                // follows ipCamDevices, and the add button is shown.
                mIRCamsTextview.setSelected(false);
                mIPCamsTextview.setSelected(true);
                mIRCamsRecyclerView.setVisibility(View.INVISIBLE);

                if (ipCamDevices.size() == 0) {
                    mListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListEmptyView.setVisibility(View.GONE);
                }
                if (mMenuItemAddButton != null) {
                    mMenuItemAddButton.setVisible(true);
                }

            }
        });

        // Must come after both listeners are set, because it picks the tab by simulating a click.
        setTextViewAccordingToListSizes();
    }

    /**
     * Set the list according to non-empty list
     */
    private void setTextViewAccordingToListSizes() {
        // Prefers the IP tab, then the IR tab, and otherwise selects neither and only shows the
        // empty view. For example, 2 IP cameras and 0 IR cameras gives performClick on the IP tab,
        // so the add button is shown and the list is hidden. With 0 of both, neither tab is
        // selected.
        ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
        if (ipCamDevices.size() > 0) {
            mIPCamsTextview.performClick();
            mListEmptyView.setVisibility(View.GONE);
        } else if (ircamDevices.size() > 0) {
            mIRCamsTextview.performClick();
            mListEmptyView.setVisibility(View.GONE);
        } else {
            mListEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty string here makes every IP camera show. The extra key is used exactly as
        // spelled.
        mCamID = getActivity().getIntent().getStringExtra("VieeoAdjustExtra");
        getActivity().getWindow().setBackgroundDrawable(null);
        // Needed so onCreateOptionsMenu is called, which is where the tab clicks are wired.
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.fragment_video_adjustment, container, false);
        mRoot = v;
        mIRCamsTextview = (TextView) v.findViewById(R.id.ircams_text_view);
        mIPCamsTextview = (TextView) v.findViewById(R.id.ipcams_text_view);
        mListEmptyView = v.findViewById(R.id.list_empty);
        mContrastSeekbar = (SeekBar) v.findViewById(R.id.contrast_seekBar);
        mSaturationSeekbar = (SeekBar) v.findViewById(R.id.saturation_seekBar);
        mBrightnessSeekbar = (SeekBar) v.findViewById(R.id.brightness_seekBar);

        mBrightnessTextView = (TextView) v.findViewById(R.id.brightness_value);
        mSaturationTextView = (TextView) v.findViewById(R.id.saturation_value);
        mContrastTextView = (TextView) v.findViewById(R.id.contrast_value);

        // SetupSeekBars
        setupBrightnessSeekbar();
        setupContrastSeekbar();
        setupSaturationSeekbar();

        // All six panes and separators start hidden. loadVideoFragments later reveals one pair per
        // camera and looks up the child fragment in each container by id.
        v.findViewById(R.id.cam1).setVisibility(View.GONE);
        v.findViewById(R.id.cam2).setVisibility(View.GONE);
        v.findViewById(R.id.cam3).setVisibility(View.GONE);
        v.findViewById(R.id.cam4).setVisibility(View.GONE);
        v.findViewById(R.id.cam5).setVisibility(View.GONE);
        v.findViewById(R.id.cam6).setVisibility(View.GONE);
        v.findViewById(R.id.line1).setVisibility(View.GONE);
        v.findViewById(R.id.line2).setVisibility(View.GONE);
        v.findViewById(R.id.line3).setVisibility(View.GONE);
        v.findViewById(R.id.line4).setVisibility(View.GONE);
        v.findViewById(R.id.line5).setVisibility(View.GONE);
        v.findViewById(R.id.line6).setVisibility(View.GONE);

        mIRCamsRecyclerView = (RecyclerView) v.findViewById(R.id.ircams_recycler_view);
        mIRCamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first list comes from the current DevicesCenter snapshot, before any refresh from
        // onResume arrives.
        mIRCamListAdapter = new DeviceListAdapter(DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate), false, false, false, this);
        mIRCamsRecyclerView.setAdapter(mIRCamListAdapter);

        // Same camera selection rule as the update listener below. With an id, the list always has
        // exactly one element, whatever getCamDeviceBySid returns.
        if (mCamID.isEmpty()) {
            ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        } else {
            ipCamDevices = new ArrayList<>();
            IPCamDevice cam = DevicesCenter.getInstace().getCamDeviceBySid(mCamID);
            ipCamDevices.add(cam);
        }

        /*
         * Update the UI according to new data from DevicesCenter.
         */
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {

            // Runs after each successful DevicesCenter refresh. It rebuilds both lists so the
            // panes and tabs follow the latest data.
            @Override
            public void onDataUpdatedSuccessful() {

                final ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);

                if (mCamID.isEmpty()) {
                    ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
                } else {
                    ipCamDevices = new ArrayList<>();
                    IPCamDevice cam = DevicesCenter.getInstace().getCamDeviceBySid(mCamID);
                    ipCamDevices.add(cam);
                }
                mIRCamListAdapter.setDevices(ircamDevices);
                mIRCamListAdapter.notifyDataSetChanged();


                // With no IP camera, neither the permission flow, the panes nor the settings fetch
                // happen, and only the tabs are re-evaluated.
                if (ipCamDevices.size() > 0) {
                    /* Check the record audio permission for IpCam*/
                    if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission())
                    {
                        // The flag is set before the check, so this prompt appears at most once
                        // while GlobalInfo keeps the flag true. Later updates go straight to
                        // loadVideoFragments.
                        GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                        // When not granted, a dialog that cannot be cancelled explains the
                        // request. Pane loading then waits for onRequestPermissionsResult instead
                        // of happening here.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.v2_mg_android_permission_request);
                            builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Request code 400 must match the case handled in
                                    // onRequestPermissionsResult, or the panes never load after
                                    // this prompt.
                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                            400);
                                }
                            });

                            Dialog dialog = builder.create();
                            dialog.setCancelable(false);
                            // Added to the base class dialog list together with the other dialogs
                            // it tracks.
                            getMDialogs().add(dialog);
                            dialog.show();
                        } else {
                            loadVideoFragments();
                        }
                    } else {
                        loadVideoFragments();
                    }

                    // Sent on every update with a camera, even while the permission dialog is
                    // still open.
                    doGetIPCAM_Setting(); // get IPCAM setting from server
                }
                // Re-selects the tab because the list sizes may have changed.
                setTextViewAccordingToListSizes();
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {

            }

        });

        return v;
    }

    /**
     * For each index below both six and the camera count whose slot is still null, posts a
     * runnable that finds that slot's child fragment, shows its pane and separator, and binds the
     * camera. For example, 3 cameras fill slots 0–2 and reveal cam1–cam3 with line1–line3, leaving
     * slots 3–5 hidden. The isAdded guard skips the work if the fragment has been detached by the
     * time the runnable runs.
     */
    private void loadVideoFragments() {
        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            if (i < ipCamDevices.size() && mFragments[i] == null) {
                if (i == 0) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam1);
                            mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);
                            mFragments[0].setDevice(ipCamDevices.get(0));
                            // Only the first pane has its control bar turned off. The other panes
                            // keep whatever default P2PCameraDeviceFragment uses.
                            mFragments[0].setControlBarVisibility(false); // disable control bar
                        }
                    });
                } else if (i == 1) {

                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam2);
                            mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                            mFragments[1].setDevice(ipCamDevices.get(1));
                        }
                    });
                } else if (i == 2) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam3);
                            mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                            mFragments[2].setDevice(ipCamDevices.get(2));
                        }
                    });
                } else if (i == 3) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam4);
                            mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                            mFragments[3].setDevice(ipCamDevices.get(3));
                        }
                    });
                } else if (i == 4) {
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam5);
                            mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                            mFragments[4].setDevice(ipCamDevices.get(4));
                        }
                    });
                } else {
                    // The last branch covers index 5, because the loop bound keeps i below
                    // MAX_IPCAM_SIZE.
                    UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded())
                                return;
                            mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam6);
                            mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                            mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                            mFragments[5].setDevice(ipCamDevices.get(5));
                        }
                    });
                }
            }
        }
    }


    /**
     * The label shows progress minus 100, so progress 0 shows "-100" and 150 shows "50". The post
     * is sent only when a touch ends, giving one request per drag. setProgress from
     * updateBrightnessSeekbar rewrites the label without posting.
     */
    private void setupBrightnessSeekbar() {
        mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int dimLevel = progress - 100;
                mBrightnessTextView.setText(String.valueOf(dimLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                doPostIPCAM_Setting();
            }
        });
    }

    private void setupSaturationSeekbar() {
        mSaturationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 64 shows "0" and progress 0 shows "-64". The contrast seekbar uses the
                // same offset.
                int dimLevel = progress - 64;
                mSaturationTextView.setText(String.valueOf(dimLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends all current labels, not just saturation, because doPostIPCAM_Setting
                // always posts every field.
                doPostIPCAM_Setting();
            }
        });
    }

    private void setupContrastSeekbar() {
        mContrastSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int dimLevel = progress - 64;
                mContrastTextView.setText(String.valueOf(dimLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                doPostIPCAM_Setting();
            }
        });
    }


    /**
     * Shows the flip row and its separator only when isDeviceSupportFlipVideo allows it. "1"
     * checks the switch and any other string leaves it unchecked. setChecked runs before the
     * listener is attached here, so the first setup does not post the value back.
     */
    private void setupFlipVideoBlock(String flipVideo) {
        View flipVideoBlock = mRoot.findViewById(R.id.flip_video_layout);
        View separator2 = mRoot.findViewById(R.id.separator2);

        if (isDeviceSupportFlipVideo(mCamID)) {
            flipVideoBlock.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);

            mFlipVideoSwitch = (Switch) mRoot.findViewById(R.id.flip_video_switch);
            mFlipVideoSwitch.setChecked(flipVideo.equals("1"));
            mFlipVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    doPostIPCAM_Setting();
                }
            });
        } else {
            flipVideoBlock.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        }
    }

    private boolean isDeviceSupportFlipVideo(String camId) {
        // Returns false for XML version 6 or when there are no cameras. Otherwise it uses the
        // first camera when camId is empty, or else the last camera whose sid matches, and reports
        // support only for type "device_type.ipcam".
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6 || ipCamDevices == null || ipCamDevices.size() == 0) {
            return false;
        } else {
            IPCamDevice ipCamDevice = null;
            if (camId.isEmpty()) {
                ipCamDevice = ipCamDevices.get(0);
            } else {
                for (int i = 0; i < ipCamDevices.size(); i++) {
                    if (ipCamDevices.get(i).getDeviceData().getSid().equals(camId)) {
                        ipCamDevice = ipCamDevices.get(i);
                    }
                }
            }
            return ipCamDevice.getDeviceData().getType().equals("device_type.ipcam");
        }
    }

    private void updateBrightnessSeekbar(String brightnessValue) {
        // Inverse of the seekbar listener: the server value "-20" becomes progress 80. A
        // non-numeric value throws NumberFormatException, which is caught in the response
        // listener. The label keeps the raw server string.
        int value = Integer.valueOf(brightnessValue);
        int progressValue = value + 100;
        mBrightnessSeekbar.setProgress(progressValue);
        mBrightnessTextView.setText(brightnessValue);
    }

    private void updateSaturationSeekbar(String saturationValue) {
        // The server value "10" becomes progress 74. setProgress also fires onProgressChanged,
        // which writes the same label again.
        int value = Integer.valueOf(saturationValue);
        int progressValue = value + 64;
        mSaturationSeekbar.setProgress(progressValue);
        mSaturationTextView.setText(saturationValue);
    }

    private void updateContrastSeekbar(String contrastValue) {
        // Uses the same offset of 64 as saturation, so "0" becomes progress 64.
        int value = Integer.valueOf(contrastValue);
        int progressValue = value + 64;
        mContrastSeekbar.setProgress(progressValue);
        mContrastTextView.setText(contrastValue);
    }


    /**
     * Handling the result for runtime permissions
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] requescode = " + requestCode);
        // Both outcomes load the panes, and only the log line differs. An empty grantResults, as
        // on a cancelled request, takes the rejected branch.
        switch (requestCode) {
            case 400: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[VideoAdjustmentFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onResume");

        // Each resume triggers a refresh. The listener set in onCreateView then rebuilds the
        // lists, the panes and the settings.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onDestroy");
    }


    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[VideoAdjustmentFragment] onPause");
    }

    private void doPostIPCAM_Setting() {
        // With no camera there is no MAC to address, so nothing is sent.
        if (ipCamDevices == null || ipCamDevices.size() <= 0)
            return;

        IPCamDevice device = ipCamDevices.get(0);
        JSONObject params = new JSONObject();
        try {
            // The request targets the first camera's P2P MAC and carries the three label texts as
            // they are shown.
            params.put("ipcam_mac", device.getP2PMACID());
            params.put("brightness", mBrightnessTextView.getText());
            params.put("saturation", mSaturationTextView.getText());
            params.put("contrast", mContrastTextView.getText());

            // video_flip is sent only when the flavor supports it and the switch was created by
            // setupFlipVideoBlock.
            if(FlavorFactory.getFlavorInstance().isSupportFlipVideo() && mFlipVideoSwitch != null)
                params.put("video_flip", mFlipVideoSwitch.isChecked() ? "1" : "0");

        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with whatever keys
            // were added before the failure.
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        // Replies go to the static listener classes below, which receive this fragment as their
        // reference, and the flag shows a progress dialog during the call.
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), params,
                new IPCAM_SETTINGResponseListener(this, true),
                new IPCAM_SETTINGErrorListener(this, true), true, null);

    }


    /**
     * Reads the current settings of the first camera by its P2P MAC. IPCAM_DEVICEResponseListener
     * applies them to the seekbars.
     */
    private void doGetIPCAM_Setting() {

        if (ipCamDevices == null || ipCamDevices.size() <= 0)
            return;

        IPCamDevice device = ipCamDevices.get(0);
        JSONObject params = new JSONObject();
        try {
            params.put("ipcam_mac", device.getP2PMACID());
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), params,
                new IPCAM_DEVICEResponseListener(this, true),
                new IPCAM_DEVICEErrorListener(this, true), true, null);
    }


    /**
     * Static nested listener that reaches the fragment through the referencedFragment argument
     * instead of an outer instance, and casts it back to VideoAdjustmentFragment.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {

        public IPCAM_DEVICEResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull final JSONObject responseJsonObject, final CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            VideoAdjustmentFragment fragment = (VideoAdjustmentFragment) referencedFragment;

            // Acts only on a successful response that has "data", and applies the first array
            // element. Updates run in the order contrast, brightness, saturation, flip. Any
            // exception, such as a missing key or a bad number, stops the remaining steps, so a
            // bad saturation value leaves contrast and brightness already applied.
            if (result && responseJsonObject.has("data")) {
                try {

                    /* Current we only support one IPCAM */
                    JSONObject jsonObject = responseJsonObject.getJSONArray("data").getJSONObject(0);

                    fragment.updateContrastSeekbar(jsonObject.getString("contrast"));
                    fragment.updateBrightnessSeekbar(jsonObject.getString("brightness"));
                    fragment.updateSaturationSeekbar(jsonObject.getString("saturation"));

                    // Flip is read only in flavors that support it, so a missing video_flip key
                    // matters only there.
                    if(FlavorFactory.getFlavorInstance().isSupportFlipVideo())
                        fragment.setupFlipVideoBlock(jsonObject.getString("video_flip"));

                } catch (Exception e) {
                    Helper.logExecptionStackTrace(e);
                }
            }
        }
    }

    /**
     * Adds no handling of its own. The base class receives the IPCAM_DEVICE command name for its
     * own error handling.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }


    /**
     * Only the server-error toast check runs here. The result is ignored and the UI is not
     * refreshed from the reply.
     */
    private static class IPCAM_SETTINGResponseListener extends VolleyResponseListener {

        public IPCAM_SETTINGResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull final JSONObject responseJsonObject, final CommandFragment fragment) {
            CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
        }
    }

    /**
     * Adds no handling of its own beyond what the base class does with the IPCAM_SETTING command
     * name.
     */
    private static class IPCAM_SETTINGErrorListener extends VolleyErrorListener {

        public IPCAM_SETTINGErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }
}
