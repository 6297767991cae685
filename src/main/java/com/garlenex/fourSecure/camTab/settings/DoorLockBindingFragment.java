/*
 * Lets the user choose which door-lock devices are bound to one IP camera, identified by the
 * "macID" extra of the hosting activity. onCreateView fills mDeviceList with devices of the three
 * door-lock types and shows each as a checkbox row, and every onResume asks the server for the
 * camera's current lock list and rebuilds mBindingList from it. Checkbox clicks add or remove a
 * device's sid in mBindingList, which the adapter also reads to set each box. Submit sends the
 * list, comma-joined, with the camera MAC as an IPCAM_SETTING command and closes the screen on
 * success; Cancel just closes it.
 */
package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorLockBindingFragment extends CommandFragment {

    private String BINDING_DEVICE = "1";
    private String UNBINDING_DEVICE = "0";
    private RecyclerView mRecyclerView;
    private DoorlockAdapter mAdapter;
    /**
     * Devices shown as rows, in DevicesCenter order; the adapter indexes it by row position.
     */
    private ArrayList<Device> mDeviceList = new ArrayList<Device>();
    /**
     * Sids currently bound, in the order they will be submitted; every row bind checks it to set
     * the checkbox.
     */
    private ArrayList<String> mBindingList = new ArrayList<String>();
    /**
     * Camera MAC, sent as ipcam_mac in both the fetch and the submit.
     */
    private String mMacID;
    /**
     * Raw door_lock_list string from the last successful fetch.
     */
    private String mBinding;
    /**
     * Error listener for the binding fetch; onErrorExecute adds no handling, so after a failed
     * fetch mBindingList and the checkboxes stay as they were.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {

        public IPCAM_DEVICEErrorListener(@NotNull CommandFragment outerclass, boolean mShowProgressDialog) {

            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }


    /**
     * Handles the fetch reply: it gets the fragment as referencedFragment and, only when the
     * response check passes, rebuilds mBindingList from data[0].door_lock_list.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {
            public IPCAM_DEVICEResponseListener(@NotNull CommandFragment outerclass, boolean mShowProgressDialog) {
                super(outerclass, mShowProgressDialog);
            }

            @Override
            public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                DoorLockBindingFragment fragment = (DoorLockBindingFragment) referencedFragment;
                if (result) {
                    try {
                        fragment.mBinding = responseJsonObject.getJSONArray("data").getJSONObject(0).optString("door_lock_list");
                        // Brackets are dropped and the rest is split on commas with no trimming,
                        // so "[12,15]" gives "12" and "15", and each piece must equal a device sid
                        // exactly.
                        List<String> bound = Arrays.asList(fragment.mBinding.replace("[", "").replace("]", "").split(","));
                        // Cleared only after parsing succeeded; a JSON error above jumps to the
                        // catch and the old list is kept.
                        fragment.mBindingList.clear();
                        // Only sids of devices shown on this screen are kept, in mDeviceList order
                        // and each once, so a sid the server lists twice is added once.
                        for (Device d : fragment.mDeviceList) {
                            if (bound.contains(d.getSid()) && !fragment.mBindingList.contains(d.getSid())) {
                                fragment.mBindingList.add(d.getSid());
                            }
                        }
                        // Rebinds every row so the checkboxes follow the new list.
                        fragment.mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Helper.logExecptionStackTrace(e);
                    }
                }
            }
    }

    /**
     * Submit failure: shows a control-failed toast, and the screen stays open.
     */
    private static class PostDoorLockErrorListener extends VolleyErrorListener {

        public PostDoorLockErrorListener(@NotNull CommandFragment outerclass, boolean mShowProgressDialog) {

            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

            DoorLockBindingFragment fragment = (DoorLockBindingFragment)referencedFragment;
            String errMsg = fragment.getResources().getString(R.string.v2_mg_command_error_control_failed);
            Toast.makeText(fragment.getContext(), errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Submit success: closes the activity only when the response check passes; otherwise the
     * screen stays open.
     */
    private static class PostDoorLockResponseListener extends VolleyResponseListener {
        public PostDoorLockResponseListener(@NotNull CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            DoorLockBindingFragment fragment = (DoorLockBindingFragment)referencedFragment;
            if (result) {
                fragment.finishCurrentActivity();
            }
        }
    }

    /**
     * Binds mDeviceList rows to the device_list_row_multi layout; as an inner class it reads the
     * fragment's mDeviceList and mBindingList directly.
     */
    public class DoorlockAdapter extends RecyclerView.Adapter<DoorlockAdapter.ViewHolder> {
        private Context mContext;

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView mDeviceName;
            private CheckBox mCheckBox;
            private TextView mAreaType;
            private TextView mDeviceFault;
            private LinearLayout mFaultColor;

            public ViewHolder(View v) {
                super(v);
                mDeviceName = (TextView) v.findViewById(R.id.name_text_view);
                mCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
                mAreaType = (TextView) v.findViewById(R.id.area_type_text_view);
            }
        }

        public DoorlockAdapter(Context c) {
            this.mContext = c;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = null;
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_row_multi, parent, false);

            ViewHolder vholder = new ViewHolder(v);
            return vholder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows are recycled, so text colors are reset before each bind.
            resetViewHolder(holder);

            if (mDeviceList != null) {
                holder.mDeviceName.setText(getStrNameOrAreaZone(mDeviceList.get(position)));
                final String area = mDeviceList.get(position).getArea();
                final String zone = mDeviceList.get(position).getZone();
                final String deviceId = mDeviceList.get(position).getSid();
                // Looked up again by sid in DevicesCenter; a null result skips setting the area
                // text.
                Device device = DevicesCenter.getInstace().getDeviceBySID(deviceId);
                if (device != null) {
                    holder.mAreaType.setText(UIHelper.INSTANCE.getAreaTypeString(device));
                }

                // Checkbox state is derived from mBindingList on every bind instead of being kept
                // in the view.
                holder.mCheckBox.setChecked(mBindingList.contains(deviceId));

                holder.mCheckBox.setTag(new DoorLockTagInfo(position, area, zone, deviceId));

                // A new listener per bind replaces the one left from the view's previous row.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = ((CheckBox)v).isChecked();
                        DoorLockTagInfo oriTag = (DoorLockTagInfo) holder.mCheckBox.getTag();

                        if (isChecked) {
                            // Checking appends the sid, so newly checked devices go to the end of
                            // the submitted list.
                            mBindingList.add(mDeviceList.get(position).getSid());
                        } else {
                            // The argument is a String, so remove(Object) drops that sid by value,
                            // not by index.
                            mBindingList.remove(mDeviceList.get(position).getSid());
                        }
                    }
                });
            }
        }

        private void resetViewHolder(final ViewHolder holder) {

            holder.mDeviceName.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));
            holder.mAreaType.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {

            // Zero rows when there is no list.
            int count = 0;
            if (mDeviceList != null) {
                count = mDeviceList.size();
            }
            return count;
        }
    }

    /**
     * Takes no arguments; the MAC is read later from the activity's intent.
     */
    public static DoorLockBindingFragment newInstance() {

        DoorLockBindingFragment fragment = new DoorLockBindingFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view);
        mAdapter = new DoorlockAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // onResume runs after onCreateView, so the fetch there already has this value.
        mMacID = getActivity().getIntent().getStringExtra("macID");

        Button mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        Button mCancelButton = (Button) view.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);

        // Filtered on each view creation, comparing the type string exactly against the three
        // door-lock types.
        ArrayList<Device> alldevice = DevicesCenter.getInstace().getDevices();
        for (int i=0;i<alldevice.size();i++){
            Device device = alldevice.get(i);
            if(device.getType().equals("device_type.dido50")||
                    device.getType().equals("device_type.door_lock")||
                    device.getType().equals("device_type.door_lock_secure") ) {

                mDeviceList.add(device);
            }
        }

        // Nothing goes to the server until Submit; it sends mBindingList as it stands.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPostIPCamSetting();
            }
        });

        // Closing here drops any checkbox changes that were not submitted.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return view;
    }

    @Override
    public void onResume() {// reload the binding state
        super.onResume();
        // Fetching on every resume replaces local checkbox changes with the server's list once the
        // reply arrives.
        doGetIPCAM_Setting();
    }

    /**
     * Row label: the device name when it is non-null and non-empty; otherwise only the zone for a
     * single-area panel, or area and zone for any other area count. For example, area "1" and zone
     * "5" on a two-area panel give the v2_area text, "1 ", the v2_zone text, then "5".
     */
    private String getStrNameOrAreaZone(Device device) {
        String nameOrAreaZone = "";

        String name = device.getName();
        if (name != null) {
            nameOrAreaZone = name;
        }

        if ( (name == null) || (name.equals("")) ) {// no name, fall back to area/zone label
            Panel panel = PanelCenter.Companion.getInstace().getPanel();
            if (panel.getMNumberOfAreas() != 1) {
                String area = device.getArea();
                String zone = device.getZone();
                nameOrAreaZone = this.getResources().getString(R.string.v2_area) + area + " " + this.getResources().getString(R.string.v2_zone) + zone;
            } else {
                String zone = device.getZone();
                nameOrAreaZone = this.getResources().getString(R.string.v2_zone) + zone;
            }
        }
        return nameOrAreaZone;
    }

    /**
     * Row data stored as the checkbox tag each time a row is bound.
     */
    private class DoorLockTagInfo {
        public String mArea;
        public String mZone;
        public String mDeviceId;
        public int mPosition;

        public DoorLockTagInfo(int position, String area, String zone, String deviceId) {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
    }


    /**
     * Joins mBindingList with commas and no brackets or spaces, so ["12","15"] gives "12,15" and
     * an empty list gives an empty string, then posts it with ipcam_mac.
     */
    private void doPostIPCamSetting() {
        JSONObject params = new JSONObject();
        String mBindingResult = "";

        if (mBindingList.size()==0){
            mBindingResult = "";
        }
        else {
            for (int i=0;i<mBindingList.size();i++){
                if (i == mBindingList.size()-1){
                    mBindingResult = new StringBuffer().append(mBindingResult).append(mBindingList.get(i)).toString();
                }else {
                    mBindingResult = new StringBuffer().append(mBindingResult).append(mBindingList.get(i)).append(',').toString();
                }
            }
        }

        // A put failure is logged and the request is still sent with whatever params were set.
        try {
            params.put("ipcam_mac", mMacID);
            params.put("door_lock_list", mBindingResult);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getIPCAM_SETTING(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new PostDoorLockResponseListener(this, true),
                new PostDoorLockErrorListener(this, true),
                true,
                null);
    }


    /**
     * Sends only ipcam_mac with IPCAM_DEVICE; a JSON failure is logged at debug level and the
     * request still goes out.
     */
    private void doGetIPCAM_Setting() {
        JSONObject params = new JSONObject();

        try {
            params.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getIPCAM_DEVICE(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new IPCAM_DEVICEResponseListener(this, true),
                new IPCAM_DEVICEErrorListener(this, true),
                true,
                null
        );
    }

}
