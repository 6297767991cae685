/*
 * Shows the camera tab, where a selector switches between a RecyclerView of IR cameras and up to
 * eight IP camera slots, each a child P2PCameraDeviceFragment declared in the layout. onCreateView
 * inflates the layout, hides all eight slots, attaches the IR adapter and registers a
 * DevicesCenter listener, and onResume asks DevicesCenter for fresh data through that listener. On
 * each successful update the listener refreshes the IR list and hides every slot. It then either
 * asks once for microphone permission or fills the slots, and finally picks which list to show.
 * The menu callback, the listener and the permission result all use views found in onCreateView,
 * so they assume the view already exists.
 */
package com.garlenex.fourSecure.camTab.vdpList;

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
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.FeaturePlanExtension;
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity;

import java.util.ArrayList;

public class IPCamDeviceFragment extends PollingCommandFragment {

    private TextView mIRCamsTextview;
    private TextView mIPCamsTextview;
    private RecyclerView mIRCamsRecyclerView;
    private DeviceListAdapter mIRCamListAdapter;
    private View mListEmptyView;
    private MenuItem mMenuItemAddButton;

    private View mRoot;
    private String AREA1 = "1";
    private String AREA2 = "2";

    /**
     * Number of IP camera slots in the layout (cam1..cam8 with divider views line1..line8); it
     * sizes both mFragments and the id tables in clearVideoFragment.
     */
    private final int MAX_IPCAM_SIZE = 8;
    /**
     * Filled from the layout's child fragments by loadVideoFragments, index i holding slot
     * cam(i+1). clearVideoFragment only hides slots, so entries keep their last device until the
     * next load.
     */
    private final P2PCameraDeviceFragment[] mFragments = new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];
    private View mTypeView;

    public static IPCamDeviceFragment newInstance() {
        return new IPCamDeviceFragment();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With sXML version 6 no tab click listeners are attached and the add icon is not set, so
        // the performClick calls in setTextViewAccordingToListSizes change no selection.
        // onCreateView also hides the selector in this case.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6)
            setTextViewAccordingToListSizes();
        else {

            mMenuItemAddButton = menu.findItem(R.id.add_button);
            if (mMenuItemAddButton != null) {
                mMenuItemAddButton.setIcon(R.drawable.icon_add_group);
            }
            // Selecting the IR tab shows the recycler, shows the empty view only when there are no
            // IR cameras, and hides the add button, which serves only the IP tab.
            mIRCamsTextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIRCamsTextview.setSelected(true);
                    mIPCamsTextview.setSelected(false);

                    mIRCamsRecyclerView.setVisibility(View.VISIBLE);

                    ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);

                    if (ircamDevices.size() == 0) mListEmptyView.setVisibility(View.VISIBLE);
                    else mListEmptyView.setVisibility(View.GONE);

                    if (mMenuItemAddButton != null) mMenuItemAddButton.setVisible(false);
                }
            });
            // Selecting the IP tab makes the recycler INVISIBLE rather than GONE, so it keeps its
            // layout space. The empty view depends on the IP camera count, and the add button
            // shows unless the flavor hides it.
            mIPCamsTextview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIRCamsTextview.setSelected(false);
                    mIPCamsTextview.setSelected(true);

                    mIRCamsRecyclerView.setVisibility(View.INVISIBLE);

                    ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
                    if (ipCamDevices.size() == 0) mListEmptyView.setVisibility(View.VISIBLE);
                    else mListEmptyView.setVisibility(View.GONE);

                    if (mMenuItemAddButton != null) {
                        if (FlavorFactory.getFlavorInstance().isHideIPCamAddButton_el())
                            mMenuItemAddButton.setVisible(false);
                        else
                            mMenuItemAddButton.setVisible(true);
                    }
                }
            });

            setTextViewAccordingToListSizes();
        }
    }

    /**
     * Chooses the tab to show from the device counts, clicking a tab header so that its listener
     * sets selection, recycler and add button state. With the feature plan on and feature 2
     * missing from the combination, the selector is hidden and the IR tab is forced. Otherwise the
     * flavor's preferred tab is used when it has devices and the other tab is the fallback.
     * Example: a flavor whose default is IR, with 0 IR and 2 IP cameras, clicks the IP tab and
     * hides the empty view. With none of either, no tab is clicked and only the empty view is
     * shown.
     */
    private void setTextViewAccordingToListSizes() {
        ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
        ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();

        if (FlavorFactory.getFlavorInstance().isEnableFeaturePlan()
                && !FeaturePlanExtension.has(GlobalInfo.INSTANCE.getSFeatureCombination(), 2)) {
            mTypeView.setVisibility(View.GONE);
            mIRCamsTextview.performClick();
            if (ircamDevices.size() > 0) {
                mListEmptyView.setVisibility(View.GONE);
            } else {
                mListEmptyView.setVisibility(View.VISIBLE);
            }
        }
        else if (!FlavorFactory.getFlavorInstance().isDefaultIPCamTab()) {
            if (ircamDevices.size() > 0) {
                mIRCamsTextview.performClick();
                mListEmptyView.setVisibility(View.GONE);
            } else if (ipCamDevices.size() > 0) {
                mIPCamsTextview.performClick();
                mListEmptyView.setVisibility(View.GONE);
            } else {
                mListEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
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
    }

    /**
     * Only the add button is handled here; it starts Wi-Fi setup with an intent built for the
     * camera tab, and returns true so the item counts as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.add_button:
                startNewActivity(false, WifiSetupActivity.Companion.newIntentFromCamTab(getContext()));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clears the activity window's background drawable, so the window draws none behind this
        // layout.
        getActivity().getWindow().setBackgroundDrawable(null);
        // Without this the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, and the tab listeners would never be attached.
        setHasOptionsMenu(true);

        final View v = inflater.inflate(R.layout.fragment_ipcam_list, container, false);
        mRoot = v;

        mIRCamsTextview = v.findViewById(R.id.ircams_text_view);

        mIPCamsTextview = v.findViewById(R.id.ipcams_text_view);

        mListEmptyView = v.findViewById(R.id.list_empty);

        FlavorFactory.getFlavorInstance().onPost_IPCamDeviceFragment_onCreateView_setTitle(mIPCamsTextview, getContext());

        mTypeView = v.findViewById(R.id.types);

        // The IR/IP selector is hidden for sXML version 6 or when the flavor asks for it, leaving
        // whichever list setTextViewAccordingToListSizes selects.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 6 ||
                FlavorFactory.getFlavorInstance().isHideIPIRCamSelectType()) {
            mTypeView.setVisibility(View.GONE);
        }

        // Every slot and divider starts hidden. loadVideoFragments reveals only as many as there
        // are IP cameras, after the first data update.
        v.findViewById(R.id.cam1).setVisibility(View.GONE);
        v.findViewById(R.id.cam2).setVisibility(View.GONE);
        v.findViewById(R.id.cam3).setVisibility(View.GONE);
        v.findViewById(R.id.cam4).setVisibility(View.GONE);
        v.findViewById(R.id.cam5).setVisibility(View.GONE);
        v.findViewById(R.id.cam6).setVisibility(View.GONE);
        v.findViewById(R.id.cam7).setVisibility(View.GONE);
        v.findViewById(R.id.cam8).setVisibility(View.GONE);

        v.findViewById(R.id.line1).setVisibility(View.GONE);
        v.findViewById(R.id.line2).setVisibility(View.GONE);
        v.findViewById(R.id.line3).setVisibility(View.GONE);
        v.findViewById(R.id.line4).setVisibility(View.GONE);
        v.findViewById(R.id.line5).setVisibility(View.GONE);
        v.findViewById(R.id.line6).setVisibility(View.GONE);
        v.findViewById(R.id.line7).setVisibility(View.GONE);
        v.findViewById(R.id.line8).setVisibility(View.GONE);

        mIRCamsRecyclerView = v.findViewById(R.id.ircams_recycler_view);
        mIRCamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with the IR devices known at creation; the update listener replaces
        // its list each time data arrives.
        mIRCamListAdapter = new DeviceListAdapter(DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate), false, false, false, this);

        mIRCamsRecyclerView.setAdapter(mIRCamListAdapter);

        // The order matters on each update. The IR list is refreshed and the slots are hidden
        // first, so that the slots shown afterwards match the new IP list.
        // setTextViewAccordingToListSizes runs last and picks the tab from the same counts.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {

                ArrayList<Device> ircamDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.IRCAMPredicate);
                ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();

                mIRCamListAdapter.setDevices(ircamDevices);
                mIRCamListAdapter.notifyDataSetChanged();
                clearVideoFragment();

                if (ipCamDevices.size() > 0) {
                    // Permission is asked at most once while the GlobalInfo flag stays set. The
                    // flag is set before the dialog, so later updates skip the prompt and load the
                    // slots directly, whether or not permission was granted. While the dialog is
                    // pending nothing loads here; onRequestPermissionsResult does it.
                    if (!GlobalInfo.INSTANCE.getSAskedRecordAudioPermission())
                    {
                        GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECORD_AUDIO);

                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.v2_mg_android_permission_request);
                            builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                            builder.setPositiveButton(R.string.v2_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Request code 400 is the one
                                            // onRequestPermissionsResult handles; changing it on
                                            // one side only would stop the slots from loading
                                            // after the prompt.
                                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 400);
                                        }
                                    });
                            Dialog dialog = builder.create();
                            // Not cancelable, so the only way out is OK, which always leads to the
                            // permission request and then to loading the slots.
                            dialog.setCancelable(false);
                            getMDialogs().add(dialog);
                            dialog.show();
                        } else {
                            loadVideoFragments();
                        }
                    }
                    else
                    {
                        loadVideoFragments();
                    }
                }
                setTextViewAccordingToListSizes();
            }

            // Control-only updates and failed updates leave the screen as it is.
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
     * Posts one UI-thread task per IP camera, binding element i to slot i+1 and showing its slot
     * and divider. Each task first checks isAdded and does nothing if the fragment was detached
     * before it ran. j copies i because the anonymous Runnable can only capture an effectively
     * final variable. The last branch takes every index from 7 up and binds slot eight to element
     * 7, so at most eight slots are ever shown. Example: 3 cameras post three tasks that fill
     * cam1..cam3.
     */
    private void loadVideoFragments() {
        ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        for (int i = 0; i < ipCamDevices.size(); i++) {
            if (i == 0) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        // The slot id names a fragment declared in the layout, and the cast
                        // assumes it is a P2PCameraDeviceFragment; it is looked up on each run
                        // rather than cached in advance.
                        mFragments[0] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam1);
                        mRoot.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam1).setVisibility(View.VISIBLE);
                        mFragments[0].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 1) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[1] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam2);
                        mRoot.findViewById(R.id.line2).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam2).setVisibility(View.VISIBLE);
                        mFragments[1].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 2) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[2] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam3);
                        mRoot.findViewById(R.id.line3).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam3).setVisibility(View.VISIBLE);
                        mFragments[2].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 3) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[3] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam4);
                        mRoot.findViewById(R.id.line4).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam4).setVisibility(View.VISIBLE);
                        mFragments[3].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 4) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[4] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam5);
                        mRoot.findViewById(R.id.line5).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam5).setVisibility(View.VISIBLE);
                        mFragments[4].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 5) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[5] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam6);
                        mRoot.findViewById(R.id.line6).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam6).setVisibility(View.VISIBLE);
                        mFragments[5].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else if (i == 6) {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[6] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam7);
                        mRoot.findViewById(R.id.line7).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam7).setVisibility(View.VISIBLE);
                        mFragments[6].setDevice(ipCamDevices.get(j));
                    }
                }));
            } else {
                int j = i;
                UIHelper.INSTANCE.runOnUIThread((new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded())
                            return;
                        mFragments[7] = (P2PCameraDeviceFragment) getChildFragmentManager().findFragmentById(R.id.cam8);
                        mRoot.findViewById(R.id.line8).setVisibility(View.VISIBLE);
                        mRoot.findViewById(R.id.cam8).setVisibility(View.VISIBLE);
                        mFragments[7].setDevice(ipCamDevices.get(7));
                    }
                }));
            }
        }
    }

    /**
     * Hides all eight slots and dividers by walking two parallel id tables, where index i in each
     * table belongs to the same slot. It leaves mFragments and the slots' devices untouched.
     */
    private void clearVideoFragment() {
        DevicesCenter.getInstace().getIPCamDevices();
        int[] arrLine = new int[MAX_IPCAM_SIZE];
        int[] arrCam = new int[MAX_IPCAM_SIZE];
        arrLine[0] = R.id.line1;
        arrLine[1] = R.id.line2;
        arrLine[2] = R.id.line3;
        arrLine[3] = R.id.line4;
        arrLine[4] = R.id.line5;
        arrLine[5] = R.id.line6;
        arrLine[6] = R.id.line7;
        arrLine[7] = R.id.line8;

        arrCam[0] = R.id.cam1;
        arrCam[1] = R.id.cam2;
        arrCam[2] = R.id.cam3;
        arrCam[3] = R.id.cam4;
        arrCam[4] = R.id.cam5;
        arrCam[5] = R.id.cam6;
        arrCam[6] = R.id.cam7;
        arrCam[7] = R.id.cam8;

        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            mRoot.findViewById(arrLine[i]).setVisibility(View.GONE);
            mRoot.findViewById(arrCam[i]).setVisibility(View.GONE);
        }
    }

    /**
     * For request code 400 the slots are loaded whether permission was granted or refused; only
     * the log level differs. Any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] requescode = " + requestCode);
        switch (requestCode) {

            case 400:
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[IPCamDeviceFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                }
                loadVideoFragments();
                break;

            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onResume");
        // Each resume starts a data update that reports back through the listener set in
        // onCreateView, which redraws the lists and slots.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onDestroy");

    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.INSTANCE.i("climax.4secure", "[IPCamDeviceFragment] onPause");
    }
}
