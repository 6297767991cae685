/*
 * Shows a three-part security dashboard for the panel, door contacts and devices, each with a
 * status icon, a fault dot, counts and a tap-to-open fault dialog. onCreateView binds the views
 * and embeds a flavor-supplied mode change fragment. It also registers a DevicesCenter listener
 * that re-requests the panel fault summary after each successful data update, fetches that summary
 * once, and starts periodic polling. Each top-level entry of the fault reply is drawn by
 * updateDashboardUI. onResume stores area info in GlobalInfo and asks DevicesCenter for fresh
 * data. startLoading and stopLoading run a spinning countdown overlay through a Handler and toggle
 * the global arm-loading flag.
 */
package com.garlenex.fourSecure.homeTab;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends PollingCommandFragment {
    /**
     * Milliseconds added to the remaining time before the integer division in LoadingProcess.run,
     * so the shown seconds round to nearest instead of down; e.g. 1,600 ms left gives (1600 + 500)
     * / 1000 = 2.
     */
    private static final int ANIMATION_MOVING = 500;
    public TextView mPanelStatusTextview;
    public TextView mDCStatusTextview;
    public TextView mSupervisionFailureTextview;
    public ImageView mPanelStatusIcon;
    public View mPanelStatusDot;
    public ImageView mDCStatusIcon;
    public View mDCStatusDot;
    public ImageView mDeviceStatusIcon;
    public View mDeviceStatusDot;
    public TextView mTotalDeviceCountTextview;
    public TextView mTotalDCCountTextview;
    /**
     * Open door-contact count, reset to zero at the start of each upateDCOpenUI call so repeated
     * calls do not accumulate.
     */
    public int mDCOpenCount = 0;
    /**
     * Raw map from fault status string to Integer count; updateDeviceStatusUI re-seeds its four
     * keys to zero on every call, and the device click dialog reads them back.
     */
    public HashMap mFaultToCount = new HashMap();
    public int mFaultCount = 0;
    /**
     * Filled field by field by GetPanelStatusResponseListener and read again when the panel fault
     * dialog is opened.
     */
    public PanelStatus mPanelStatus = new PanelStatus();
    public Panel mPanel = new Panel();
    private RelativeLayout loadingBlock;
    private ImageView loadingImage;
    private TextView loadingCountText;
    /**
     * Static, so it is shared by every instance; each onCreateView replaces it with a fresh
     * animation.
     */
    private static RotateAnimation loadingAnimation;

    /**
     * Assigned in onCreateView, and stopLoading dereferences it, so the loading methods need the
     * view to have been created first.
     */
    private ModeChangeFragment modeChangeFragment = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * LoadingProcess runs there and may touch views.
     */
    private Handler loadingTimerHandler = new Handler();

    @NonNull
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    /**
     * Wiring order matters: the DevicesCenter listener is set before the first fault request and
     * before polling starts, so every later device update also refreshes the fault summary.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        mPanelStatusTextview = v.findViewById(R.id.panel_status_textview);
        mDCStatusTextview = v.findViewById(R.id.dc_status_textview);
        mSupervisionFailureTextview = v.findViewById(R.id.supervision_failure_textview);
        mTotalDeviceCountTextview = v.findViewById(R.id.total_device_count_textview);
        mTotalDCCountTextview = v.findViewById(R.id.total_dc_count_textview);

        mPanelStatusIcon = v.findViewById(R.id.panel_status_icon);
        mPanelStatusDot = v.findViewById(R.id.panel_status_dot);

        mDCStatusIcon = v.findViewById(R.id.dc_status_icon);
        mDCStatusDot = v.findViewById(R.id.dc_status_dot);

        mDeviceStatusIcon = v.findViewById(R.id.device_status_icon);
        mDeviceStatusDot = v.findViewById(R.id.device_status_dot);


        // INVISIBLE rather than GONE, so the hidden device section still keeps its space in the
        // layout.
        if (!FlavorFactory.getFlavorInstance().isShowDeviceStatusInSecurityTab()) {
            ViewGroup mDashboard3View = (ViewGroup) v.findViewById(R.id.dashboard3);
            mDashboard3View.setVisibility(View.INVISIBLE);
        }
        FragmentManager fm = getChildFragmentManager();
        modeChangeFragment = FlavorFactory.getFlavorInstance().getModeChangeFragment();

        // The back reference is set before the transaction is committed, so it is already in place
        // when the child fragment runs its own lifecycle.
        modeChangeFragment.m_HomeFragment = this;
        // commit() is asynchronous; the child fragment is attached later by the child
        // FragmentManager, not inside this call.
        fm.beginTransaction().replace(R.id.mode_change_container, modeChangeFragment).commit();

        // 監聽DevicesCenter更新的訊息
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                doGetDashBoardFault();
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });
        // An initial request, so the dashboard fills before the first polling cycle or device
        // update arrives.
        doGetDashBoardFault();
        startPollingDevicesCenterPeriodically(null);

        // These lookups come after polling starts, but they still finish inside this method,
        // before any posted callback can run on the main thread.
        loadingBlock = v.findViewById(R.id.loding_block);
        loadingImage = v.findViewById(R.id.countdown_img);
        loadingCountText = v.findViewById(R.id.countdown_text);
        loadingAnimation = HomeFragment.getRotateAnimation();

        return v;
    }
    /**
     * Sends PANEL_STATUS with empty params and the session token; the reply goes to
     * GetPanelStatusResponseListener, and failures go to GetPanelStatusErrorListener.
     */
    private void doGetPanelStatus() {
        JSONObject params = new JSONObject();
        // 組好command，準備送出
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_STATUS(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new GetPanelStatusResponseListener(this, true),
                new GetPanelStatusErrorListener(this ,true),
                false,
                null
        );
    }
    /**
     * Sends PANEL_FAULT with empty params; the reply is split per fault category by
     * GetPanelFaultResponseListener.
     */
    private void doGetDashBoardFault() {
        JSONObject params = new JSONObject();
        // 組好command，準備送出
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_FAULT(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new GetPanelFaultResponseListener(this, true),
                new GetPanelFaultErrorListener(this , true),
                false,
                null
        );
    }

    /**
     * 取得問題廣播
     */
    private class GetPanelFaultResponseListener extends VolleyResponseListener {
        private GetPanelFaultResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
            // The listener gets the fragment through referencedFragment rather than the enclosing
            // instance, but updateDashboardUI is still called on the enclosing fragment.
            HomeFragment mCommandFragment = (HomeFragment) referencedFragment;
            // On a server-reported error this shows a toast and returns false, and the dashboard
            // is left unchanged.
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            if (result) {// 確定成功拿到指令回來的結果，這裡就是解析相關的欄位了
                if (responseJsonObject.has("data")) {
                    try {
                        JSONObject data = responseJsonObject.getJSONObject("data");
                        // names() returns null for an empty object, which the loop guard covers.
                        // For example, {"panel":{...},"dc":{...}} leads to two updateDashboardUI
                        // calls with types "panel" and "dc", in whatever order JSONObject lists
                        // its keys.
                        JSONArray datalist = data.names();
                        for (int i = 0; datalist != null && i < datalist.length(); i++) {
                            // get one fault(ex.device,dc,...)
                            JSONObject faults = data.getJSONObject(datalist.optString(i));
                            updateDashboardUI(faults, datalist.optString(i));

                        }
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
        }
    }

    /**
     * Hands PANEL_FAULT to the base error listener; the override adds nothing, so a failed request
     * leaves the dashboard as it was last drawn.
     */
    private class GetPanelFaultErrorListener extends VolleyErrorListener {

        private GetPanelFaultErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPANEL_FAULT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {

        }
    }

    /**
     * 取得面板狀態
     */
    private static class GetPanelStatusResponseListener extends VolleyResponseListener {
        public GetPanelStatusResponseListener(CommandFragment outerclass,
                                              boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject,
                                      CommandFragment referencedFragment) {
            // As a static nested class, this listener reaches the fragment's fields only through
            // the cast referencedFragment.
            HomeFragment fragment = (HomeFragment) referencedFragment;

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {// 確定成功拿到指令回來的結果，這裡就是解析相關的欄位了
                if (responseJsonObject.has("data")) {
                    try {
                        // Each getString fails on a missing key and jumps to the catch, so the
                        // fields after that key keep their previous values, which are null on a
                        // first reply.
                        fragment.mPanelStatus.mAcfail = responseJsonObject.getJSONObject("data").getString("acfail");
                        fragment.mPanelStatus.mBattery = responseJsonObject.getJSONObject("data").getString("battery");
                        fragment.mPanelStatus.mTamper = responseJsonObject.getJSONObject("data").getString("tamper");
                        fragment.mPanelStatus.mEthernetStatus = responseJsonObject.getJSONObject("data").getString("ethernet_status");
                        fragment.mPanelStatus.mGSMStatus = responseJsonObject.getJSONObject("data").getString("gsm_status");
                    } catch (JSONException e) {
                        Helper.logExecptionStackTrace(e);
                        // 取不到時，將未取得的網路狀態視為異常
                        if (fragment.mPanelStatus.mEthernetStatus == null) {
                            fragment.mPanelStatus.mEthernetStatus = "main.abnornal";
                        }
                        if (fragment.mPanelStatus.mGSMStatus == null) {
                            fragment.mPanelStatus.mGSMStatus = "main.abnornal";
                        }
                    }

                    // "main.normal" is the only value treated as healthy; when all five fields
                    // match, the icon shows OK, the dot is hidden and the click handler is
                    // removed.
                    if (fragment.mPanelStatus.mTamper.equals("main.normal") && fragment.mPanelStatus.mBattery.equals("main.normal") && fragment.mPanelStatus.mAcfail.equals("main.normal")
                            && fragment.mPanelStatus.mEthernetStatus.equals("main.normal") && fragment.mPanelStatus.mGSMStatus.equals("main.normal")) {
                        fragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        fragment.mPanelStatusDot.setVisibility(View.INVISIBLE);
                        fragment.mPanelStatusIcon.setOnClickListener(null);
                    } else {

                        fragment.mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        fragment.mPanelStatusDot.setVisibility(View.VISIBLE);
                        // One point for each non-normal field; e.g. tamper "main.normal", battery
                        // "main.deadbattery", acfail and ethernet abnormal gives 3.
                        int faultCount = 0;

                        if (!fragment.mPanelStatus.mTamper.equals("main.normal")) {
                            faultCount++;
                        }

                        if (!fragment.mPanelStatus.mBattery.equals("main.normal")) {
                            faultCount++;
                        }

                        if (!fragment.mPanelStatus.mAcfail.equals("main.normal")) {
                            faultCount++;
                        }
                        if (!fragment.mPanelStatus.mEthernetStatus.equals("main.normal")) {
                            faultCount++;
                        }


                        if ("us".equals("bp") && !fragment.mPanelStatus.mGSMStatus.equals("main.normal")) {
                            faultCount++;
                        }

                        // The fault count replaces the panel text only in this branch; the
                        // all-normal branch leaves the text unchanged.
                        fragment.mPanelStatusTextview.setText(String.valueOf(faultCount));
                        fragment.mPanelStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The click can come after the fragment is detached; without this
                                // check getContext and getActivity could return null.
                                if (fragment.isAdded()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                                    // Create the alert dialog from the custom layout and display it.
                                    View alertContentView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_panel_fault_alert, null);

                                    View acFault = alertContentView.findViewById(R.id.ac_fault);
                                    TextView lbFault = alertContentView.findViewById(R.id.lb_fault);
                                    View tamperOpenFault = alertContentView.findViewById(R.id.tamper_fault);
                                    View ethernetFault = alertContentView.findViewById(R.id.ethernet_fault);
                                    alertContentView.findViewById(R.id.gsm_fault);
                                    if (!fragment.mPanelStatus.mTamper.equals("main.normal")) {
                                        tamperOpenFault.setVisibility(View.VISIBLE);
                                    }
                                    if (!fragment.mPanelStatus.mBattery.equals("main.normal")) {
                                        lbFault.setVisibility(View.VISIBLE);

                                        // A dead battery swaps the generic low-battery label for a
                                        // no-battery message; any other non-normal battery value
                                        // keeps the layout's text.
                                        if (fragment.mPanelStatus.mBattery.equals("main.deadbattery")) {
                                            lbFault.setText(UIHelper.INSTANCE.getResString(R.string.v2_panel_battery_no));
                                        }
                                    }
                                    if (!fragment.mPanelStatus.mAcfail.equals("main.normal")) {
                                        acFault.setVisibility(View.VISIBLE);
                                    }
                                    if (!fragment.mPanelStatus.mEthernetStatus.equals("main.normal")) {
                                        ethernetFault.setVisibility(View.VISIBLE);
                                    }
                                    builder.setView(alertContentView);
                                    Dialog dialog = builder.create();
                                    dialog.setCancelable(true);
                                    dialog.setCanceledOnTouchOutside(true);
                                    // The dialog is added to the base fragment's dialog list
                                    // before show(), along with the other dialogs this class
                                    // opens.
                                    fragment.getMDialogs().add(dialog);
                                    dialog.show();
                                }

                            }
                        });

                    }
                }

            } else {
                // When the response check fails, the panel text shows an error string, and the
                // icon and dot are left as they were.
                fragment.mPanelStatusTextview.setText(R.string.v2_mg_panel_error_gsm);
            }
        }
    }

    /**
     * Hands PANEL_STATUS to the base error listener; the override does nothing more.
     */
    private static class GetPanelStatusErrorListener extends VolleyErrorListener {
        public GetPanelStatusErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPANEL_STATUS());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, @NotNull CommandFragment referencedFragment) {
        }
    }

    /**
     * Holds the raw status codes from the PANEL_STATUS reply; every check in this class compares
     * them against "main.normal".
     */
    private class PanelStatus {
        private String mAcfail;
        private String mBattery;
        private String mTamper;
        private String mEthernetStatus, mGSMStatus;
    }

    /**
     * type is the reply key and selects the section; other keys match no case and draw nothing.
     * optString gives "" when fault_quantity is absent, and total stays "" unless the key is
     * present.
     */
    private void updateDashboardUI(JSONObject jsonObject, String type) {
        try {
            String count = jsonObject.optString("fault_quantity");
            String total = "";
            if (jsonObject.has("total")) {
                total = jsonObject.optString("total");

            }
            JSONArray detail = jsonObject.optJSONArray("detail");
            // Built fresh on each call and captured by the click listener, so the dialog shows the
            // detail from the reply that set the listener.
            final StringBuilder status = new StringBuilder();
            switch (type) {
                case "panel":
                    // An empty or missing detail array alone decides OK, whatever fault_quantity
                    // says, and the count text is left unchanged.
                    if (detail == null || detail.length() == 0) {
                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mPanelStatusDot.setVisibility(View.INVISIBLE);
                        mPanelStatusIcon.setOnClickListener(null);
                    } else {
                        mPanelStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mPanelStatusDot.setVisibility(View.VISIBLE);
                        mPanelStatusTextview.setText(count);
                        // Each entry is stringified and ends with a newline; e.g. ["Zone 1","Zone
                        // 2"] becomes "Zone 1\nZone 2\n" in the dialog body.
                        for (int i = 0; i < detail.length(); i++) {
                            status.append(detail.get(i).toString());
                            status.append("\n");
                        }
                        mPanelStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_status_panel), status.toString());
                            }
                        });
                    }
                    break;
                case "device":
                    // The device total is written before the fault check, so it updates even when
                    // there are no faults.
                    mTotalDeviceCountTextview.setText(total);
                    if (detail == null || detail.length() == 0) {
                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDeviceStatusDot.setVisibility(View.INVISIBLE);
                        mDeviceStatusIcon.setOnClickListener(null);
                    } else {
                        mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDeviceStatusDot.setVisibility(View.VISIBLE);
                        // The device fault count goes to the supervision failure text view, which
                        // updateDeviceStatusUI also writes.
                        mSupervisionFailureTextview.setText(count);
                        for (int i = 0; i < detail.length(); i++) {
                            status.append(detail.get(i).toString());
                            status.append("\n");
                        }
                        mDeviceStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_status_device), status.toString());
                            }
                        });
                    }
                    break;
                case "dc":
                    // The door-contact total is written before the fault check; the same two text
                    // views are also set by upateDCOpenUI from local device data.
                    mTotalDCCountTextview.setText(total);
                    if (detail == null || detail.length() == 0) {
                        mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
                        mDCStatusDot.setVisibility(View.INVISIBLE);
                        mDCStatusIcon.setOnClickListener(null);
                    } else {
                        mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
                        mDCStatusDot.setVisibility(View.VISIBLE);
                        mDCStatusTextview.setText(count);
                        for (int i = 0; i < detail.length(); i++) {
                            status.append(detail.get(i).toString());
                            status.append("\n");
                        }
                        mDCStatusIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtils.INSTANCE.showFaultsDialog(getContext(), getResources().getString(R.string.v2_de_type_door_contact), status.toString());
                            }
                        });
                    }
                    break;
            }
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

    }

    @Override
    public void onResume() {
        // Each time the fragment resumes, it refreshes area info and device data, in addition to
        // the polling started in onCreateView.
        super.onResume();

        JSONObject params = new JSONObject();
        // 組好command，準備送出
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_AREA(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, false) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject,
                            CommandFragment referencedFragment) {
                        // 確定成功拿到指令回來的結果，這裡就是解析相關的欄位了
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        if (result) {
                            try {
                                // getJSONArray throws if data is missing or not an array; the
                                // exception is logged and GlobalInfo keeps its earlier area info.
                                JSONArray data = responseJsonObject.getJSONArray("data");
                                GlobalInfo.INSTANCE.setSAreaInfo(data);
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                        }
                    }
                },
                new VolleyErrorListener(this, false,
                        HomePortalCommands.INSTANCE.getPANEL_INFO()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError,
                                               @NotNull CommandFragment referencedFragment) {
                        // Failures are only logged; area info is not cleared.
                        Log.d("Z1HomeFragment", "onErrorExecute: ");
                    }
                },
                false,
                null
        );

        // Passes this fragment's listener, so a successful refresh leads through
        // onDataUpdatedSuccessful to a new fault request.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), false);
    }

    /**
     * Counts door contacts and open ones from the DevicesCenter list, collects a label for each
     * open one, then sets the counts, the icon, the dot and a click dialog listing the labels.
     */
    private void upateDCOpenUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();
        mDCOpenCount = 0;
        int mDCTotalCount = 0;
        ArrayList<String> mDCdevicesName = new ArrayList<>();
        for (Device device : devices) {
            if (device.getType().equals("device_type.door_contact")) {
                mDCTotalCount++;

                if (device.getStatusOpen().equals("device_status.dc_open")) {
                    ++mDCOpenCount;
                    // A null or empty name falls back to a location label; e.g. area 1, zone 3
                    // gives "<area> 1 / <zone> 3", or just "<zone> 3" when the XML version is 2.
                    if (device.getName() == null || device.getName().equals(""))
                    {
                        StringBuilder sb = new StringBuilder();

                        if (GlobalInfo.INSTANCE.getSXML_Version() != 2) {
                            String areaStr = getString(R.string.v2_area);
                            sb.append(areaStr).append(" ").append(device.getArea()).append(" / ");
                        }
                        String zoneStr = getString(R.string.v2_zone);
                        sb.append(zoneStr).append(" ").append(device.getZone());
                        String deviceNameData = sb.toString();
                        mDCdevicesName.add(deviceNameData);
                    }
                    else
                        mDCdevicesName.add(device.getName());

                }
            }
        }
        StringBuilder sb= new StringBuilder();

        // Each label ends with the platform line separator, including the last one, and the dialog
        // shows them one per line.
        for (String s:mDCdevicesName){
            sb.append(s);
            sb.append(System.getProperty("line.separator"));
        }

        final String text = sb.toString();
        // The total counts every door contact, open or not; the status text counts only the open
        // ones.
        mTotalDCCountTextview.setText(String.valueOf(mDCTotalCount));
        mDCStatusTextview.setText(String.valueOf(mDCOpenCount));

        // With no open contacts the icon shows OK and the click is removed, so the stale list from
        // an earlier call cannot be opened.
        if (mDCOpenCount == 0) {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDCStatusDot.setVisibility(View.INVISIBLE);
            mDCStatusIcon.setOnClickListener(null);

        } else {
            mDCStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDCStatusDot.setVisibility(View.VISIBLE);
            // Captures text as it was built in this call; later changes to device state appear
            // only after the next call.
            mDCStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    View alertContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dc_open_alert, null);
                    TextView dcCount = (TextView) alertContentView.findViewById(R.id.dc_open_count);
                    dcCount.setText(text);
                    builder.setView(alertContentView);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    getMDialogs().add(dialog);
                    dialog.show();
                }
            });
        }

    }

    /**
     * Only the four seeded fault strings are counted; other entries in getStatusFault are ignored.
     * A device with both supervision_error and low_battery adds 2 to mFaultCount and 1 to each
     * key.
     */
    private void updateDeviceStatusUI() {
        ArrayList<Device> devices = DevicesCenter.getInstace().getDevices();

        mFaultToCount.put("device_status.supervision_error", 0);
        mFaultToCount.put("device_status.tamper_open", 0);
        mFaultToCount.put("device_status.low_battery", 0);
        mFaultToCount.put("device_status.control_error", 0);
        mFaultCount = 0;
        for (Device device : devices) {
            ArrayList<String> statusFault = device.getStatusFault();
            for (String fault: statusFault) {
                if (mFaultToCount.containsKey(fault)) {
                    // The stored values are Integers, so the cast unboxes them; the key is known
                    // to exist because of the containsKey check.
                    int count = (int) mFaultToCount.get(fault);
                    mFaultToCount.put(fault,count+1);
                    ++mFaultCount;

                }
            }
        }

        // The total counts every device in the list, faulted or not.
        mTotalDeviceCountTextview.setText(String.valueOf(devices.size()));
        if (mFaultCount == 0) {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_ok);
            mDeviceStatusDot.setVisibility(View.INVISIBLE);
            mDeviceStatusIcon.setOnClickListener(null);
        } else {
            mDeviceStatusIcon.setImageResource(R.drawable.icon_status_fault);
            mDeviceStatusDot.setVisibility(View.VISIBLE);
            mSupervisionFailureTextview.setText(String.valueOf(mFaultCount));
            mDeviceStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    View alertContentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_fault_alert, null);
                    TextView sf = alertContentView.findViewById(R.id.supervision_fault);
                    TextView to = alertContentView.findViewById(R.id.tamper_fault);
                    TextView lb = alertContentView.findViewById(R.id.lb_fault);
                    TextView ce = alertContentView.findViewById(R.id.control_fault);

                    // Only positive counts overwrite the dialog's text views; a zero leaves each
                    // view's layout default.
                    if ((int)mFaultToCount.get("device_status.supervision_error") > 0)
                        sf.setText(String.valueOf(mFaultToCount.get("device_status.supervision_error")));
                    if ((int)mFaultToCount.get("device_status.tamper_open") > 0)
                        to.setText(String.valueOf(mFaultToCount.get("device_status.tamper_open")));
                    if ((int)mFaultToCount.get("device_status.low_battery") > 0)
                        lb.setText(String.valueOf(mFaultToCount.get("device_status.low_battery")));
                    if ((int)mFaultToCount.get("device_status.control_error") > 0)
                        ce.setText(String.valueOf(mFaultToCount.get("device_status.control_error")));

                    builder.setView(alertContentView);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    getMDialogs().add(dialog);
                    dialog.show();
                }
            });
        }

    }

    /**
     * 模式切換過程，開始動畫
     *
     * @param nCount 切換秒數
     */
    public void startLoading(int nCount) {
        // Shows the overlay, starts the shared rotation, posts a new LoadingProcess to run at
        // once, and sets the global arm-loading flag; earlier LoadingProcess runnables are not
        // removed here.
        loadingBlock.setVisibility(View.VISIBLE);
        loadingImage.setImageResource(R.drawable.icon_countdown);
        loadingImage.setAnimation(loadingAnimation);
        loadingAnimation.start();
        loadingTimerHandler.postDelayed(new LoadingProcess(nCount), 0);
        GlobalInfo.INSTANCE.setSArmLoading(true);
    }

    /**
     * 停止loading動畫
     */
    public void stopLoading() {
        // Hides the overlay, notifies the mode change fragment through afterLoading, and clears
        // the global arm-loading flag; the shared animation is not stopped here.
        loadingBlock.setVisibility(View.GONE);
        modeChangeFragment.afterLoading();
        GlobalInfo.INSTANCE.setSArmLoading(false);
    }

    //region 轉馬達
    public static RotateAnimation getRotateAnimation() {
        // One full turn about the view's centre every 3,000 ms at constant speed, repeating until
        // the animation is cleared.
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        LinearInterpolator lir = new LinearInterpolator();
        rotateAnim.setInterpolator(lir);
        rotateAnim.setDuration(3000);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        return rotateAnim;
    }

    //endregion
    public class LoadingProcess implements Runnable {
        /**
         * The start time is taken in the constructor, and the remaining time is measured from it
         * on each run.
         */
        private long tmStart = 0;
        private int delayMS = 1000;
        /**
         * Starts at a positive value only so that the first run takes the counting branch; after
         * that run it holds the computed seconds.
         */
        private long countdown = 100;
        private String nowStatus;

        public LoadingProcess(int delay) {
            // Converts seconds to milliseconds with a floor of one second; e.g. nCount 0 or 1
            // gives 1,000, and 5 gives 5,000.
            delayMS = delay * 1000;
            if (delayMS < 1000) {
                delayMS = 1000;
            }
            tmStart = System.currentTimeMillis();
            // Clears the text left by any earlier countdown before the first tick writes a new
            // value.
            loadingCountText.setText("");
        }

        public void run() {
            // Stops as soon as an earlier tick computed zero or less, so the overlay closes about
            // 100 ms after 0 is shown.
            if (countdown <= 0) {
                stopLoading();
                loadingTimerHandler.removeCallbacks(this);
            } else {
                // For example, delay 5,000 and elapsed 3,000 gives 2500 / 1000 = 2, and elapsed
                // 4,600 gives 900 / 1000 = 0. Long division truncates toward zero, so results
                // between -999 and 0 also give 0.
                countdown = (delayMS - (System.currentTimeMillis() - tmStart) + ANIMATION_MOVING) / 1000;
                // Negative results are not shown, so the text never shows a minus sign.
                if (countdown >= 0) {
                    loadingCountText.setText(String.format("%d", countdown));
                }
                // Reposts itself every 100 ms; the removeCallbacks in the stop branch clears any
                // copies of this runnable that are still queued.
                loadingTimerHandler.postDelayed(this, 100);
            }
        }
    }
}
