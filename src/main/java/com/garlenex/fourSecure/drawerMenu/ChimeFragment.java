/*
 * Shows and sets a camera's speaker volume with a seek bar. On creation it reads a camera sid from
 * the host activity's intent and builds a camera list from DevicesCenter: every IP camera when the
 * sid is empty, otherwise just the matching one. Only the first entry of that list is ever used.
 * Each onResume asks the server for that camera's settings through IPCAM_DEVICE and moves the bar
 * to the returned spk_volume. When the user releases the bar, the stepped value shown on the label
 * is posted back through IPCAM_SETTING.
 */
package com.garlenex.fourSecure.drawerMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChimeFragment extends CommandFragment{
    public static ChimeFragment newInstance() {
        return new ChimeFragment();
    }

    private SeekBar mChimeSeekbar;
    private TextView mChimeValueTextView;

    /**
     * The camera sid from the intent; an empty string selects all cameras.
     */
    private String mCamID;
    private ArrayList<IPCamDevice> ipCamDevices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mCamID = getActivity().getIntent().getStringExtra(ChimeActivity.EXTRA_CRIME_ID);
        View view = inflater.inflate(R.layout.fragment_chime, container, false);
        mChimeSeekbar = (SeekBar) view.findViewById(R.id.chime_seekBar);
        mChimeValueTextView = (TextView) view.findViewById(R.id.chime_value);
        view.findViewById(R.id.low_block);

        setupChimeSeekbar();
        if (mCamID.isEmpty())
        {
            ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        }
        else
        {
            ipCamDevices = new ArrayList<IPCamDevice>();
            IPCamDevice cam = DevicesCenter.getInstace().getCamDeviceBySid(mCamID);
            ipCamDevices.add(cam);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every resume rather than once in onCreateView, so the bar shows the server's
        // current value whenever the screen comes back.
        doGetIPCAM_Setting();
    }

    /**
     * Sends the volume string together with the first camera's P2P MAC, and does nothing when the
     * camera list is empty.
     */
    private void doPostIPCAM_Setting(String speakerVolume) {
        if (ipCamDevices != null && ipCamDevices.size()>0) {

            IPCamDevice ipCamDevice = ipCamDevices.get(0);
            JSONObject pairs = new JSONObject();

            try {
                pairs.put("ipcam_mac", ipCamDevice.getP2PMACID());
                pairs.put("spk_volume", speakerVolume);
            } catch (JSONException ex) {
                Helper.logExecptionStackTrace(ex);
            }

            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_SETTING(), GlobalInfo.INSTANCE.getSToken(),
                    pairs, new PostIPCAMResponseListener(this, true), new PostIPCAMErrorListener(this, true), true, null);
        }
    }

    private static class PostIPCAMResponseListener extends VolleyResponseListener {
        public PostIPCAMResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // Server errors surface only as the helper's toast; the bar and label are not moved
            // back.
            boolean result = Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {

            }
        }
    }

    private static class PostIPCAMErrorListener extends VolleyErrorListener {
        public PostIPCAMErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_SETTING());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError VolleyError, CommandFragment referencedFragment) {

        }
    }

    private void doGetIPCAM_Setting() {
        if (ipCamDevices != null && ipCamDevices.size()>0) {
            IPCamDevice ipCamDevice = ipCamDevices.get(0);
            JSONObject pairs = new JSONObject();

            try {
                pairs.put("ipcam_mac", ipCamDevice.getP2PMACID());
            } catch (JSONException ex) {
                LogUtils.INSTANCE.d("climax.4secure", ex.getMessage());
            }


            sendRESTCommand(HomePortalCommands.INSTANCE.getIPCAM_DEVICE(), GlobalInfo.INSTANCE.getSToken(),
                    pairs, new IPCAM_DEVICEResponseListener(this, true), new IPCAM_DEVICEErrorListener(this, true), true, null);

        }
    }

    private static class IPCAM_DEVICEResponseListener extends VolleyResponseListener {
        public IPCAM_DEVICEResponseListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            JSONArray data_array = null;
            boolean result = Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

            // Reads spk_volume from the first element of the data array. A missing or empty array,
            // a missing key or a non-numeric value all end in the catch and leave the bar where it
            // was.
            if(result && responseJsonObject.has("data")){
                try {
                    data_array = responseJsonObject.getJSONArray("data");
                    JSONObject dataObj = data_array.getJSONObject(0);

                    String spk_volume = dataObj.getString("spk_volume");
                    ((ChimeFragment) referencedFragment).updateChimeSeekbar(spk_volume);

                } catch (Exception ex) {
                    Helper.logExecptionStackTrace(ex);
                }
            }
        }
    }

    private static class IPCAM_DEVICEErrorListener extends VolleyErrorListener {
        public IPCAM_DEVICEErrorListener(CommandFragment referencedFragment, boolean showProgressDialog) {
            super(referencedFragment, showProgressDialog, HomePortalCommands.INSTANCE.getIPCAM_DEVICE());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError VolleyError, CommandFragment referencedFragment) {
        }
    }

    private void setupChimeSeekbar() {
        mChimeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                // shown volume goes in steps of 5, never below 1
                double value =  Math.round(progressValue * 99 / 100);
                // progressValue * 99 / 100 is integer division, so Math.round receives a number
                // that is already whole. Example: progress 50 gives 4950 / 100 = 49, then (49 + 1)
                // / 5 * 5 = 50. Progress 100 gives 99, then 100. Progress 3 gives 2, then 0, which
                // the next line raises to 1.
                int number = (int)value;
                number = ((number + 1) / 5) * 5;
                if (number == 0)number = 1;
                mChimeValueTextView.setText(String.valueOf(number));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Posts the label text, which is the stepped value rather than the raw progress,
                // and only once per drag, when the finger lifts.
                doPostIPCAM_Setting(mChimeValueTextView.getText().toString());
            }
        });
    }

    /**
     * setProgress may fire onProgressChanged with fromUser false, which rewrites the label with
     * the stepped value. Setting the label afterwards keeps the server's exact value on screen.
     * Integer.valueOf throws on non-numeric text, and the response listener's catch absorbs that.
     */
    private void updateChimeSeekbar(String value) {
        int number = Integer.valueOf(value);

        mChimeSeekbar.setProgress(number);
        mChimeValueTextView.setText(value);
    }

}
