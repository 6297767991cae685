/*
 * Lets the user pick at most one window-covering device to bind to a camera, which is identified
 * by the hosting intent's "macID" extra. Window-covering devices are copied from DevicesCenter
 * into mDeviceList when the view is created. Each resume fetches the camera's current settings,
 * and their "rolling_door_list" text lands in mBinding. While rows are bound, the first listed
 * device found becomes mBindingResult: the single selection that radio clicks toggle and that the
 * submit button posts back, while cancel only closes the activity. Server replies arrive in static
 * listener classes, which cast the fragment they are handed back to RollerShutterFragment.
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
import android.widget.ImageView;
import android.widget.RadioButton;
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

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RollerShutterFragment extends CommandFragment {


    private RecyclerView mRecyclerView;
    private ArrayList<Device> mDeviceList;
    private RollerShutterAdapter mAdapter;
    /**
     * Camera MAC read from the activity intent in onCreateView and sent as "ipcam_mac" by both the
     * fetch and the submit.
     */
    private String mMacID;
    /**
     * Raw "rolling_door_list" text from the last fetch. It is blanked after its first match, so it
     * preselects only one row per fetch.
     */
    private String mBinding;
    /**
     * Sid of the selected device. It is null before any choice, "" after the selected row is
     * clicked again, and it is the value that submit sends.
     */
    private String mBindingResult;

    public static RollerShutterFragment newInstance() {
        return new RollerShutterFragment();
    }

    /**
     * Only the empty list is created here; onCreateView appends the devices to it.
     */
    public RollerShutterFragment() {
        mDeviceList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorlockbinding, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(com.garlenex.homeportal.us.R.id.recycler_view);
        mAdapter = new RollerShutterAdapter(getActivity());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(mAdapter);
        mMacID = getActivity().getIntent().getStringExtra("macID");
        Button mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        Button mCancelButton = (Button) view.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);

        // Keeps only devices whose type is exactly "device_type.window_covering", in DevicesCenter
        // order, and that order sets the row order.
        ArrayList<Device> alldevice = DevicesCenter.getInstace().getDevices();


        for (int i = 0; i < alldevice.size(); i++) {
            Device device = alldevice.get(i);
            //1. check device type, only add window_covering device into device list
            String deviceType = device.getType();
            if (deviceType.equals("device_type.window_covering")) {
                mDeviceList.add(device);
            }
        }

        // Submit posts mBindingResult as it stands, so a null or "" selection is sent as well.
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPostIPCamSetting();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishCurrentActivity();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume reloads the stored binding whenever the screen returns; the
        // response then refreshes all rows.
        doGetIPCAM_Setting();
    }


    private class ShutterTagInfo {
        public String mArea;
        public String mZone;
        public String mDeviceId;
        public int mPosition;

        public ShutterTagInfo(int position, String area, String zone, String deviceId) {
            mArea = area;
            mZone = zone;
            mDeviceId = deviceId;
            mPosition = position;
        }
    }


    /**
     * Shows one row per entry of mDeviceList, each with a radio button. The checked state is
     * recomputed from mBindingResult on every bind and never kept in the views, so a full refresh
     * is what keeps exactly one row checked.
     */
    public class RollerShutterAdapter extends RecyclerView.Adapter<RollerShutterAdapter.ViewHolder> {
        private Context mContext;
        private int lastCheckedPos = -1;

        public RollerShutterAdapter(Context context) {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v =  LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_list_row_single, parent, false);

            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        /**
         * Rows are recycled, so both text colors go back to the default before each bind.
         */
        private void resetViewHolder(RollerShutterAdapter.ViewHolder holder) {
            //1. device name color
            holder.mDeviceName.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));

            //2. area color
            holder.mAreaType.setTextColor(ContextCompat.getColor(mContext, R.color.generalTextColor));

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            resetViewHolder(holder);

            if (mDeviceList != null) {
                holder.mDeviceName.setText(getStrNameOrAreaZone(mDeviceList.get(position)));
                holder.mIcon.setImageResource(UIHelper.INSTANCE.mapTypeToDeviceIconResourceID(mDeviceList.get(position)));

                // Looks the device up again by sid to get its area/type text; when no device
                // matches, that text is not set for this row.
                String deviceId = mDeviceList.get(position).getSid();
                Device device = DevicesCenter.getInstace().getDeviceBySID(deviceId);
                if (device != null) {
                    holder.mAreaType.setText(UIHelper.INSTANCE.getAreaTypeString(device));
                }

                // A null or "" selection matches no sid, so in that case every row starts
                // unchecked.
                holder.mRadioButton.setChecked((mBindingResult != null) && mBindingResult.equals(deviceId));

                // Strips the brackets and splits on commas, then checks this row's sid. Example:
                // with mBinding "[12,34]", the row with sid "12" is checked, mBindingResult
                // becomes "12" and mBinding becomes "". Any later row with sid "34" then finds no
                // match, so only one row is preselected.
                if ((mBinding != null) && Arrays.asList(mBinding.replace("[", "").replace("]", "").split(",")).contains(deviceId)) {
                    holder.mRadioButton.setChecked(true);
                    mBinding = "";
                    mBindingResult = deviceId;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            int count = 0;

            if (mDeviceList != null) {
                count = mDeviceList.size();
            }

            return count;
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mDeviceName;
            private RadioButton mRadioButton;
            private TextView mAreaType;
            private ImageView mIcon;

            public ViewHolder(View v) {
                super(v);

                mDeviceName = (TextView) v.findViewById(R.id.name_text_view);
                mRadioButton = (RadioButton) v.findViewById(R.id.radio_button);
                mAreaType = (TextView) v.findViewById(R.id.area_type_text_view);
                mIcon = (ImageView) v.findViewById(R.id.icon_image_view);

                // Toggles the selection: clicking the selected row clears mBindingResult to "",
                // and clicking any other row makes its sid the selection.
                mRadioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        // A row that is being removed or rebound has no adapter position, so the
                        // click is ignored rather than indexing the list.
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        String clickedId = mDeviceList.get(pos).getSid();
                        if ((mBindingResult != null) && mBindingResult.equals(clickedId)) {
                            mBindingResult = "";
                        } else {
                            mBindingResult = clickedId;
                        }
                        lastCheckedPos = pos;
                        // Rebinding every row unchecks the previously chosen radio, because each
                        // bind recomputes its checked state from mBindingResult.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Returns the device name; when the name is null or empty, it builds a label from the area and
     * zone instead.
     */
    private String getStrNameOrAreaZone(Device device) {
        String strNameOrAreaZone = device.getName();

        if ((strNameOrAreaZone == null) || strNameOrAreaZone.equals("")) {
            String strArea = "";
            String strZone = "";

            Panel p = PanelCenter.Companion.getInstace().getPanel();
            // The area prefix is added only when the panel does not report exactly one area.
            // Example: a device in area "1", zone "5" on a two-area panel gets the area label + "1
            // " + the zone label + "5". On a one-area panel it gets only the zone label + "5".
            if (p.getMNumberOfAreas() != 1) {
                strArea = device.getArea();
                strZone = device.getZone();
                strNameOrAreaZone = getResources().getString(R.string.v2_area) + strArea + " " + getResources().getString(R.string.v2_zone) + strZone;
            } else {
                strZone = device.getZone();
                strNameOrAreaZone = getResources().getString(R.string.v2_zone) + strZone;
            }

        }

        return strNameOrAreaZone;
    }

    /**
     * Requests this camera's device settings with the session token; the reply goes to
     * IPCAM_DEVICEResponseListener.
     */
    private void doGetIPCAM_Setting() {
        JSONObject param = new JSONObject();

        try {
            param.put("ipcam_mac", mMacID);
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent.
            LogUtils.INSTANCE.d("climax.4secure", e.getMessage());
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(), param, new IPCAM_DEVICEResponseListener(this, true), new IPCAM_DEVICEErrorListener(this, true), true, null);
    }

    /**
     * Handles the settings fetch by storing the binding text and refreshing the list so that rows
     * can preselect from it.
     */
    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {
        public IPCAM_DEVICEResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment refFragment) {
            // When the check fails, the helper has already shown the server error toast, and
            // mBinding is left unchanged.
            boolean requestSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            RollerShutterFragment rollerShutterFragment = (RollerShutterFragment) refFragment;

            if (requestSuccess) {
                try {
                    // getJSONArray throws if "data" is missing, and getJSONObject(0) throws on an
                    // empty array. Both cases are caught and logged, leaving mBinding as it was.
                    // optString gives "" for a missing key, which preselects nothing.
                    JSONArray array = responseJsonObject.getJSONArray("data");
                    JSONObject obj = array.getJSONObject(0);
                    rollerShutterFragment.mBinding = obj.optString("rolling_door_list");
                    rollerShutterFragment.mAdapter.notifyDataSetChanged();
                } catch (Exception exception) {
                    Helper.logExecptionStackTrace(exception);
                }
            }

        }
    }

    /**
     * A failed fetch adds nothing to the base listener's handling, so the list is shown without a
     * preselected device.
     */
    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {
        public IPCAM_DEVICEErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            // do nothing
        }
    }

    /**
     * Closes the screen only when the server reports success; otherwise the check's error toast is
     * the only feedback.
     */
    private static class PostRollerShutterResponseListener extends VolleyResponseListener {
        public PostRollerShutterResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment refFragment) {
            boolean requestSuccess = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            RollerShutterFragment rollerShutterFragment = (RollerShutterFragment) refFragment;

            if (requestSuccess) {
                rollerShutterFragment.finishCurrentActivity();
            }
        }
    }

    /**
     * A failed submit request shows a control-failed toast and leaves the screen open with the
     * current selection.
     */
    private static class PostRollerShutterErrorListener extends VolleyErrorListener {
        public PostRollerShutterErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            RollerShutterFragment rollerShutterFragment = (RollerShutterFragment) referencedFragment;

            Toast.makeText(rollerShutterFragment.getContext(), rollerShutterFragment.getResources().getString(R.string.v2_mg_command_error_control_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the binding by sending the camera MAC and the selected sid to the IPCAM setting
     * command; the replies go to the PostRollerShutter listeners.
     */
    private void doPostIPCamSetting() {
        JSONObject param = new JSONObject();

        try {
            param.put("ipcam_mac", mMacID);
            // A single sid is sent here, not the bracketed list format that the fetch parses.
            param.put("rolling_door_list", mBindingResult);
        } catch (JSONException exception) {
            Helper.logExecptionStackTrace(exception);
        }

        boolean showProgressDialog = true;
        sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(), param, new PostRollerShutterResponseListener(this, showProgressDialog), new PostRollerShutterErrorListener(this, showProgressDialog), showProgressDialog, null);
    }

}
