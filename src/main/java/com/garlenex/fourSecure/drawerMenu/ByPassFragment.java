/*
 * Lists devices for bypassing, in one of two modes chosen by the launching intent. When the intent
 * carries a "fault_array" string list, each entry becomes a Faults row with a checkbox, and the
 * bypass button finishes the activity with result -1 only once every row is checked. Without that
 * extra, the panel devices are fetched, and ticking a row POSTs the new bypass value; a successful
 * POST then triggers a PUT. The single adapter chooses its mode by whether mBypassList is
 * non-null, and falls back to mFaultsMap otherwise.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Device;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByPassFragment extends CommandFragment
{
    private RecyclerView mRecyclerView;
    /**
     * This list is taken when the fragment is constructed. Device-mode rows read faults from it by
     * adapter position, so row N shows the status of devices[N], while its label comes from
     * mBypassList[N].
     */
    final ArrayList<Device> devices =  DevicesCenter.getInstace().getDevices();
    private ByPassAdapter mAdapter;
    /**
     * This holds the device array from the panel devices response. Once it is non-null, the
     * adapter runs in device mode, and a row's "bypass" value is rewritten here whenever its
     * checkbox posts.
     */
    private JSONArray mBypassList;
    /**
     * Fault rows are keyed by their index in the intent's fault array, 0 to n-1, and the map is
     * created only in fault mode.
     */
    private SparseArray<Faults> mFaultsMap;
    private Button mButtonBypass;
    /**
     * This counts the fault rows currently checked; the bypass button is enabled when it equals
     * mFaultsMap.size().
     */
    private int mFautCheckCount = 0;

    public static ByPassFragment newInstance()
    {
        return new ByPassFragment();
    }

    public ByPassFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bypass, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view);
        mAdapter = new ByPassAdapter();
        // Create layout manager to store list items linearly
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Make it vertical layout (can be made horizontal)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        //Here I check if intent has fault array on it.
        ArrayList<String> faults = getActivity().getIntent().getStringArrayListExtra("fault_array");
        boolean hasFaults = faults != null;


        if (hasFaults) {
            LinearLayout mFaultBlock = (LinearLayout) view.findViewById(R.id.fault_block);
            Button mButtonCancel = (Button) view.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);
            // The bypass button is kept as a field because the row checkbox listeners enable and
            // recolour it; it starts grey.
            mButtonBypass = (Button) view.findViewById(R.id.bypass_button);
            mFaultBlock.setVisibility(View.VISIBLE);
            mButtonBypass.setTextColor(Color.GRAY);
            mFaultsMap = new SparseArray<>();
            try {
                // The string list is wrapped in a JSONArray and each element is read as an object.
                // The first element that fails throws, which ends the loop, so later entries never
                // reach mFaultsMap and the list shows fewer rows.
                JSONArray jsonArrayOTB = new JSONArray(faults);
                for (int i = 0; i < jsonArrayOTB.length(); i++)
                {
                    Faults faultsObj = new Faults(jsonArrayOTB.getJSONObject(i));
                    mFaultsMap.put(i, faultsObj);
                }
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            // Set the adapter
            mRecyclerView.setAdapter(mAdapter);

            // Cancel finishes the activity without setting any result.
            mButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCurrentActivity();
                }
            });

            mButtonBypass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result -1 (Activity.RESULT_OK) is set only while the button is enabled,
                    // which the row listeners allow only after every fault row is checked.
                    if (mButtonBypass.isEnabled()) {
                        getActivity().setResult(-1);
                        finishCurrentActivity();
                    }
                }
            });
        }
        else
        {
            // In device mode the rows appear only after the response has set mBypassList and
            // attached the adapter.
            doGetByPassDevice();
        }

        return view;

    }

    private void doGetByPassDevice()
    {
        // Panel devices take no parameters beyond the token.
        JSONObject params = new JSONObject();

        final boolean showProgressDialog = true;

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_DEVICES(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, showProgressDialog) {

                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        if (result) {
                            try {

                                ByPassFragment fragment = (ByPassFragment) referencedFragment;
                                // The data array replaces mBypassList before the adapter is
                                // attached, so getItemCount reads its length.
                                mBypassList = responseJsonObject.getJSONArray("data");

                                // In device mode the adapter is attached only here, so a failed
                                // check or a missing "data" key leaves the list empty.
                                mRecyclerView.setAdapter(mAdapter);

                            } catch(JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICES()) {
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }, showProgressDialog, null
        );
    }



    /**
     * Builds the bypass POST from the row's tag and, before sending, writes the new value into the
     * cached mBypassList element, so a rebound row shows the state the user chose. For example,
     * checking zone 3 in area 1 sends {area:"1", zone:"3", device_sid:<id>, bypass:"1"}. The
     * cached value stays changed whatever the server answers.
     */
    private void doPostByPassDevice(BypassTagInfo mTagInfo, String ByPass)
    {
        JSONObject params = new JSONObject();
        try
        {
            // If any put throws, the remaining keys are skipped, but the request is still sent
            // with the keys already added.
            params.put("area", mTagInfo.mArea);
            params.put("zone", mTagInfo.mZone);
            params.put("device_sid", mTagInfo.mDeviceId);
            params.put("bypass", ByPass);
            ((JSONObject)mBypassList.get(mTagInfo.mPosition)).put("bypass", ByPass);
        }
        catch (JSONException e)
        {
            Helper.logExecptionStackTrace(e);
        }

        final boolean showProgressDialog = true;

        // On a passing response check, the response listener calls doPutByPassDevice, so each
        // checkbox toggle leads to a POST and then a PUT.
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getSET_DEVICES_POST(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new PostBypassResponseListener(this, showProgressDialog),
                new PostBypassErrorListener(this, showProgressDialog),
                showProgressDialog, null
        );
    }

    /**
     * Being a static nested class, it holds no implicit fragment reference. It reaches the
     * fragment through the referencedFragment argument and starts the PUT only when the response
     * check passes.
     */
    private static class PostBypassResponseListener extends VolleyResponseListener
    {
        private PostBypassResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment)
        {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            ByPassFragment fragment = (ByPassFragment) referencedFragment;
            if (result)
            {
                fragment.doPutByPassDevice();
            }
        }
    }

    /**
     * Sends an empty-body PUT after a successful bypass POST. Its response is only passed through
     * the check, and no view changes.
     */
    private void doPutByPassDevice()
    {
        JSONObject params = new JSONObject();

        final boolean showProgressDialog = true;

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, showProgressDialog) {

                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment)
                    {
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                    }
                },
                new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_DEVICE_PUT()) {
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                    }
                }, false, null
        );
    }

    /**
     * Returns the device's "name". When the name is empty, it builds a label from resources: the
     * area string plus the area value, a space, then the zone string plus "no". With a single area
     * it leaves out the area part. For example, area "2" and no "5" give "<area>2 <zone>5". Any
     * missing key makes it return null.
     */
    private String getStrNameOrAreaZone(JSONObject data)
    {
        String name = null;
        try
        {
            name = data.getString("name");
                if (name == null || name.equals(""))
                {
                    Panel p = PanelCenter.Companion.getInstace().getPanel();
                    String area, zone;
                    // Any count other than 1, zero included, takes the area-prefixed branch.
                    if (p.getMNumberOfAreas() != 1)
                    {
                        area = data.getString("area");
                        zone = data.getString("no");
                        name = getResources().getString(R.string.v2_area) + area + " " + getResources().getString(R.string.v2_zone) + zone;
                    }
                    else  // single area: no need to add area string
                    {
                        zone = data.getString("no");
                        name = getResources().getString(R.string.v2_zone) + zone;
                    }
                }

        } catch (JSONException e) {
            e.printStackTrace();
            name = null;
        }
        return name;
    }

    /**
     * Styles a device-mode row from devices[position]. A non-empty fault list shows the name and
     * the joined fault text in fault colours and hides the centred label. An empty list shows only
     * the centred label on the normal background. When faults are hidden by service plan, the
     * holder is left untouched and keeps whatever a previous bind set.
     */
    private void setDeviceStatusAppearance(ByPassAdapter.ViewHolder holder, int position)
    {
        ArrayList<String> statusFault = devices.get(position).getStatusFault();
        // Faults are hidden only when the flavor flag is on and the plan level string is exactly
        // "0".
        boolean isFaultHiddenAccordingToServicePlan = FlavorFactory.getFlavorInstance().hideFaultAccordingToServicePlan() &&
                GlobalInfo.INSTANCE.getSServicePlanLevel().equals("0");
        if (!isFaultHiddenAccordingToServicePlan)
        {
            if (statusFault.size() != 0) {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                holder.mDeviceName.setVisibility(View.VISIBLE);
                holder.mDeviceFault.setVisibility(View.VISIBLE);
                holder.mDevice.setVisibility(View.GONE);
                holder.mDeviceFault.setText(getFaultText(position));
            } else {
                holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.listRowBackgoundColor));
                holder.mDevice.setVisibility(View.VISIBLE);
                holder.mDeviceName.setVisibility(View.GONE);
                holder.mDeviceFault.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps each known status key to its localized string, in list order, and joins the results
     * with " , ", skipping unknown keys. For example, [low_battery, tamper_open] gives "<low
     * battery> , <tamper open>", and a list of only unknown keys gives "".
     */
    private String getFaultText(int position)
    {
        String result = "";
        ArrayList<String> fault = new ArrayList<>();
        if ( devices != null)
        {
            for (int i = 0 ; i < devices.get(position).getStatusFault().size(); i++ )
            {
                String faultStatus = devices.get(position).getStatusFault().get(i);
                switch (faultStatus) {
                    case "device_status.tamper_open":    {
                        fault.add(getResources().getString(R.string.v2_de_fault_tamper_open));
                        break;
                    }
                    case "device_status.supervision_error": {
                        fault.add(getResources().getString(R.string.v2_de_fault_supervision_error));
                        break;
                    }
                    case "device_status.low_battery": {
                        fault.add(getResources().getString(R.string.v2_de_fault_low_battery));
                        break;
                    }
                    case "device_status.control_error": {
                        fault.add(getResources().getString(R.string.v2_de_fault_control_error));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            result =  TextUtils.join(" , ", fault);
        }
        return result;
    }

    /**
     * Passes the POST command to the base listener; the empty override means a failure does not
     * undo the bypass value already written into mBypassList.
     */
    private static class PostBypassErrorListener extends VolleyErrorListener
    {
        private PostBypassErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getSET_DEVICES_POST());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment)
        {

        }
    }

    /**
     * Row data stored as the checkbox tag so that the click listener can build the POST. mPosition
     * also indexes mBypassList for the local update. Area and zone are empty strings if parsing
     * them failed during binding.
     */
    private class BypassTagInfo
    {
        public String mArea;
        public String mZone;
        private String mDeviceId;
        private int mPosition;

        private BypassTagInfo(int position, String area, String zone, String deviceId)
        {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
    }

    /**
     * One fault-mode row parsed from a JSON object. An object with more than one key is read as a
     * device fault and needs all seven keys, while a single-key object supplies only "fault". When
     * a key is missing, the fields read before it stay set and the rest stay null.
     */
    private class Faults
    {
        private String mName;
        private String mType;
        private String mTypeNo;
        private String mFault;
        private String mArea;
        private String mZone;
        private String mDeviceID;

        private Faults(JSONObject jsonObject)
        {
            try
            {
                if(jsonObject.length() > 1)
                {
                    mFault = jsonObject.getString("fault");
                    mArea = jsonObject.getString("area");
                    mZone = jsonObject.getString("zone");
                    mDeviceID = jsonObject.getString("device_id");
                    mName = jsonObject.getString("name");
                    mType = jsonObject.getString("type");
                    mTypeNo = jsonObject.getString("type_no");
                }
                else
                {
                    mFault = jsonObject.getString("fault");
                }

            }
                catch (JSONException e) {
                e.printStackTrace();
            }
        }

            /**
             * mType is non-null only when the multi-key branch got as far as reading it, so an
             * object whose parse stopped earlier is treated as a plain fault.
             */
            private boolean isDeviceFault() {
                return mType != null;
            }
    }

    /**
     * Serves both modes from one row layout; each bind takes the device branch when mBypassList is
     * set and the fault branch otherwise.
     */
    public class ByPassAdapter extends RecyclerView.Adapter<ByPassAdapter.ViewHolder>
    {

        /**
         * mDevice is the single centred label, and mDeviceName with mDeviceFault form the two-line
         * variant; each bind shows one form or the other.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private TextView mDeviceName;
            private TextView mDeviceFault;
            private TextView mDevice;
            private CheckBox mCheckBox;
            private LinearLayout mFaultColor;

            public ViewHolder(View v)
            {
                super(v);
                mDeviceName = (TextView) v.findViewById(R.id.device_name);
                mDeviceFault = (TextView) v.findViewById(R.id.device_fault);
                mCheckBox = (CheckBox) v.findViewById(R.id.check_bypass);
                mFaultColor = (LinearLayout) v.findViewById(R.id.fault_color);
                mDevice = (TextView) v.findViewById(R.id.device_name_center);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = null;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bypass_list_row, parent, false);
            ViewHolder holder = new ViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(final ByPassAdapter.ViewHolder holder, final int position)
        {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            if (mBypassList != null)
            {
                // These default to empty strings, so a parse failure leaves the box unchecked (""
                // is not "1") and puts empty area and zone in the tag.
                String area = "";
                String zone = "";
                String isBypass = "";
                String deviceId = "";
                try
                {
                    // The label goes into both name views, and setDeviceStatusAppearance below
                    // decides which of them is visible.
                    holder.mDeviceName.setText(getStrNameOrAreaZone((JSONObject)mBypassList.get(position)));
                    holder.mDevice.setText(getStrNameOrAreaZone((JSONObject)mBypassList.get(position)));

                    area = ((JSONObject)mBypassList.get(position)).getString("area");
                    // The zone is read from the key "no" here but is sent as "zone" in the POST.
                    zone = ((JSONObject)mBypassList.get(position)).getString("no");
                    deviceId = ((JSONObject)mBypassList.get(position)).getString("device_id");

                    isBypass = ((JSONObject)mBypassList.get(position)).getString("bypass");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Only the exact string "1" counts as bypassed; any other value, such as "0",
                // unchecks the box.
                if (isBypass.equals("1"))
                {
                    holder.mCheckBox.setChecked(true);
                }
                else
                {
                    holder.mCheckBox.setChecked(false);
                }

                setDeviceStatusAppearance(holder, position);

                // The tag and the listener are replaced on every bind because recycled holders
                // move to new positions; the listener reads the tag at click time.
                holder.mCheckBox.setTag(new BypassTagInfo(position, area, zone, deviceId));
                holder.mCheckBox.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v) {

                        // isChecked is read after the click has toggled the box, so it is the new
                        // state to send.
                        boolean checked = ((CheckBox) v).isChecked();
                        BypassTagInfo info = (BypassTagInfo)holder.mCheckBox.getTag();
                        if (checked)
                        {
                            String SET_BYPASS_ON = "1";
                            doPostByPassDevice(info, SET_BYPASS_ON);
                        }
                        else
                        {
                            String SET_BYPASS_OFF = "0";
                            doPostByPassDevice(info, SET_BYPASS_OFF);
                        }
                    }
                });
            }
            else
            {
                    // mFaultsMap keys run from 0 to n-1 and getItemCount returns its size, so
                    // every bound position has an entry.
                    Faults fault = mFaultsMap.get(position);
                    holder.mFaultColor.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.outOfOrderListRowBackgoundColor));

                    if(!fault.isDeviceFault())
                    {
                            holder.mDevice.setText(fault.mFault);
                            holder.mDevice.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                    }
                    else
                        {
                            holder.mDevice.setVisibility(View.GONE);
                            holder.mDeviceName.setVisibility(View.VISIBLE);
                            holder.mDeviceFault.setVisibility(View.VISIBLE);
                            holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                            holder.mDeviceFault.setTextColor(ContextCompat.getColor(getContext(), R.color.outOfOrderColorDeviceNameColor));
                        if(!fault.mName.equals("")){
                            holder.mDeviceName.setText(fault.mName);
                        }
                        else
                        {
                            // With an empty name, zone "4" gives "<zone> 4", with a space, unlike
                            // the device-mode label.
                            String name = UIHelper.INSTANCE.getResString(R.string.v2_zone) + " " + fault.mZone;
                            holder.mDeviceName.setText(name);
                        }
                            holder.mDeviceFault.setText(fault.mFault);
                    }
                    holder.mCheckBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            boolean checked = ((CheckBox) v).isChecked();
                            if (checked)
                            {
                                // Example with three faults: checking rows brings the count to 1,
                                // 2, then 3, and the third check enables the button; unchecking
                                // one drops the count to 2 and greys the button again.
                                mFautCheckCount +=1;
                                if (mFautCheckCount ==mFaultsMap.size())
                                {
                                    mButtonBypass.setEnabled(true);
                                    mButtonBypass.setTextColor(getResources().getColor(R.color.add_device_button_text));
                                }
                            }
                            else {
                                mFautCheckCount -=1;
                                if (mFautCheckCount !=mFaultsMap.size())
                                {
                                    mButtonBypass.setEnabled(false);
                                    mButtonBypass.setTextColor(Color.GRAY);
                                }

                            }
                        }
                    });
            }
        }


        /**
         * This returns the default type, so every row shares one view type and layout.
         */
        @Override
        public int getItemViewType(int position)
        {
            return super.getItemViewType(position);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {

            // The adapter is attached only after mBypassList is set in device mode or after
            // mFaultsMap is built in fault mode, so one of them is non-null here.
            int size = 0;

            if (mBypassList != null) {
                size = mBypassList.length();
            }
            else {
                size = mFaultsMap.size();
            }
            return
                    size;
        }
    }
}
