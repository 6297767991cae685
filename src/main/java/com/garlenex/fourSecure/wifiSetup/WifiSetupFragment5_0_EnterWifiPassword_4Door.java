/*
 * Configures a device's Wi-Fi from a wizard step. It sends the chosen network's SSID, auth mode,
 * encryption type and password over HTTP as three chained requests: wireless connect, then
 * wireless post, then reset, and on success it moves to the finished step. A hidden scan fragment
 * is added in onCreateView and is shown as a waiting overlay while requests run. It is hidden on
 * failure or once the reset answers. setWifiAP must be called before the view is built, since
 * onCreateView and both request builders read mWifiAP, and pending requests are cancelled on
 * pause.
 */
package com.garlenex.fourSecure.wifiSetup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.SingleFragmentActivity;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.VDPCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.AppType;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiSetupFragment5_0_EnterWifiPassword_4Door extends CommandFragment {

    private Button                          mNextButton;
    private TextView                        mSelectedAP;
    private EditText                        mPasswordEditText;
    private WifiAP                          mWifiAP;
    /**
     * Fragment that the back button navigates to.
     */
    private Fragment                        mPreviousFragment;
    private VolleyClient                    mVolleyClient;
    /**
     * Waiting overlay added hidden to the activity's fragment container; show and hide only toggle
     * its visibility.
     */
    private WifiSetupFragment3_VDPScan      mWaitingCursorFragment;


    /**
     * Chooses where the password comes from and, when true, makes onCreateView submit immediately
     * without waiting for Next.
     */
    private Boolean                         mCustomWifi = false;

    public static WifiSetupFragment5_0_EnterWifiPassword_4Door newInstance() {
        WifiSetupFragment5_0_EnterWifiPassword_4Door fragment = new WifiSetupFragment5_0_EnterWifiPassword_4Door();
        return fragment;
    }

    /**
     * Must be called before onCreateView, otherwise mWifiAP.getSsid() in onCreateView throws a
     * NullPointerException.
     */
    public void setWifiAP(WifiAP ap)
    {
        this.mWifiAP = ap;
    }

    public void setPreviousFragment(Fragment fragment) { this.mPreviousFragment = fragment; }

    /**
     * Only takes effect if set before onCreateView, where the automatic submit is decided.
     */
    public void setCustomWifi (Boolean value) {this.mCustomWifi = value;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every request queued through this client gets a 15 second initial timeout and 3 retries,
        // so up to 4 attempts. With Volley's default backoff multiplier of 1, each retry doubles
        // the timeout: 15, 30, 60, 120 seconds.
        mVolleyClient = new VolleyClient(getContext()) {
            @Override
            public <T> void addToRequestQueue(Request<T> req) {
                req.setRetryPolicy(new DefaultRetryPolicy(
                        15 * 1000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                req.setShouldCache(false); // no caching
                // Tagging with this fragment lets cancelAllRequests(this) in onPause match exactly
                // these requests.
                req.setTag(WifiSetupFragment5_0_EnterWifiPassword_4Door.this);

                getRequestQueue().add(req);
            }
        };
        // A new overlay instance is created and added each time the view is created.
        mWaitingCursorFragment = new WifiSetupFragment3_VDPScan();
        mWaitingCursorFragment.setDoOperation(false);
        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message));
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .add(R.id.fragment_container, mWaitingCursorFragment).hide(mWaitingCursorFragment)
                .commit();

        View v = inflater.inflate(R.layout.fragment_wifi_setup5, container, false);
        mNextButton = (Button) v.findViewById(R.id.next_button);
        CircleIndicator mStepDots = (CircleIndicator) v.findViewById(R.id.steps_indicator);
        // mSelectedAP is only assigned further down, so on first creation it is null and Next
        // starts disabled. On a re-created view it still holds the old TextView, so Next starts
        // enabled.
        if (mSelectedAP != null) {
            mNextButton.setEnabled(true);
        }
        else {
            mNextButton.setEnabled(false);
        }

        Button mBackButton = (Button)v.findViewById(R.id.back_button);
        mSelectedAP = (TextView) v.findViewById(R.id.selected_wifi_name);
        mPasswordEditText = (EditText)v.findViewById(R.id.password_text_field);
        // Appends the SSID to the label text already set in the layout, separated by a space.
        mSelectedAP.setText(mSelectedAP.getText() + " " + mWifiAP.getSsid());
        mNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The overlay is shown before sending so the user sees progress during the up to
                // four attempts.
                showWaitingCursorFragment();
                doSetVDPWifiPassword();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                UIHelper.INSTANCE.replaceFragmentWithAnimationBack((SingleFragmentActivity) getActivity(), mPreviousFragment);
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Next is enabled only while the password is non-empty; deleting every character
                // disables it again.
                if (charSequence.length() != 0) {
                    mNextButton.setEnabled(true);
                }
                else {
                    mNextButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        /* Custom Wifi and no password Enter required */
        if (mCustomWifi) {
            // Custom networks carry their own password, so the connect request starts as soon as
            // the view is built.
            showWaitingCursorFragment();
            doSetVDPWifiPassword();
        }

        // The step indicator is sized by app type and protocol version.
        setStepDotsCount(mStepDots);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops pending connect, save or reset requests so their listeners do not run after the
        // fragment pauses.
        mVolleyClient.cancelAllRequests(this);
    }

    /**
     * Sends the connect command with form parameters; the same password goes into both wpapsk and
     * key. A JSON result of 1 continues to doSaveVDPCondition. Any other result, a body that is
     * not JSON, a missing result field (getInt throws JSONException) or a Volley error all end in
     * failToConnectToWifiAP.
     */
    private void doSetVDPWifiPassword()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ip_way", "2");
        params.put("ssid", mWifiAP.getSsid());
        params.put("auth_mode", mWifiAP.getAuthMode());
        params.put("encryp_type", mWifiAP.getEncryptType());
        params.put("default_key_id", "0");
        // In custom mode the password field is ignored and the WifiAP's stored password is sent
        // instead.
        if (mCustomWifi) {
            params.put("wpapsk", mWifiAP.getWifipassword());
            params.put("key", mWifiAP.getWifipassword());
        }
        else {
            params.put("wpapsk", mPasswordEditText.getText().toString());
            params.put("key", mPasswordEditText.getText().toString());
        }

        Request request = Command.Companion.makePostStringRequest(
                VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_WIRELESS_CONNECT(),
                null,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);

                        try {
                            JSONObject responeObject = new JSONObject(response);
                            // For example, {"result":1} moves on to saving, while {"result":0}
                            // shows the retry dialog.
                            if (responeObject.getInt("result") == 1)
                            {
                                doSaveVDPCondition();
                                LogUtils.INSTANCE.i("climax.4secure", "[VDP_WIRELESS_SETUP] set wifi config succeeded");
                            }
                            else
                            {
                                failToConnectToWifiAP();
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                            failToConnectToWifiAP();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        failToConnectToWifiAP();
                    }
                }
        );
        mVolleyClient.addToRequestQueue(request);
    }

    /**
     * Hides the overlay and shows a dialog. Retry shows the overlay again and restarts from the
     * connect step, not from the step that failed. Cancel clears the password field, which
     * disables Next through the text watcher.
     */
    private void failToConnectToWifiAP() {
        hideWaitingCursorFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle("");
        builder.setMessage(R.string.v2_wifi_wizard_device_connect_to_wifi_error);
        builder.setPositiveButton(R.string.v2_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                showWaitingCursorFragment();
                doSetVDPWifiPassword();
            }
        });
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                mPasswordEditText.setText("");
            }
        });
        Dialog faultDialog = builder.create();
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must choose Retry
        // or Cancel.
        faultDialog.setCancelable(false);
        // Registers the dialog in the fragment's dialog list inherited from CommandFragment.
        getMDialogs().add(faultDialog);
        faultDialog.show();
    }

    /**
     * Sends the same parameters again with the wireless post action. In normal mode the password
     * is read from the field again, so the field must still hold the text used for the connect
     * step. A result of 1 continues to doResetVDP; otherwise the same retry dialog appears. Unlike
     * the connect step, a Volley error here is also passed to handleVolleyClientError before the
     * dialog is shown.
     */
    private void doSaveVDPCondition()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ip_way", "2");
        params.put("ssid", mWifiAP.getSsid());
        params.put("auth_mode", mWifiAP.getAuthMode());
        params.put("encryp_type", mWifiAP.getEncryptType());
        params.put("default_key_id", "0");
        if (mCustomWifi) {
            params.put("wpapsk", mWifiAP.getWifipassword());
            params.put("key", mWifiAP.getWifipassword());
        }
        else {
            params.put("wpapsk", mPasswordEditText.getText().toString());
            params.put("key", mPasswordEditText.getText().toString());
        }

        Request request = Command.Companion.makePostStringRequest(
                VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_WIRELESS_POST(),
                null,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.INSTANCE.d("climax.4secure", "Command response: " + response);

                        try {
                            JSONObject responeObject = new JSONObject(response);
                            if (responeObject.getInt("result") == 1)
                            {
                                doResetVDP();
                            }
                            else
                            {
                                failToConnectToWifiAP();
                            }
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                            failToConnectToWifiAP();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyClient.Companion.handleVolleyClientError(VDPCommands.INSTANCE.getACTION_WIRELESS_POST(), error);
                        failToConnectToWifiAP();
                    }
                }
        );
        mVolleyClient.addToRequestQueue(request);
    }

    /**
     * Calls getActivity(), so the fragment must still be attached when this runs from a callback.
     */
    private void showWaitingCursorFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).show(mWaitingCursorFragment).commit();
    }

    private void hideWaitingCursorFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).hide(mWaitingCursorFragment).commit();
    }

    /**
     * Sends the reset command with an empty JSON body. The static listener classes get this
     * fragment as their referenced fragment, and false is passed as their progress-dialog flag.
     */
    private void doResetVDP() {
        JSONObject jsonParams = new JSONObject();

        Request request = Command.Companion.makeCommandRequest(
                VDPCommands.INSTANCE.getVDP_COMMAND_PREFIX(),
                VDPCommands.INSTANCE.getACTION_RESET(),
                null,
                jsonParams,
                new ACTION_RESETResponseListener(this, false),
                new ACTION_RESETErrorListener (this, false)
        );
        mVolleyClient.addToRequestQueue(request);
    }

    /**
     * Handles the reset reply: a result of 1 navigates to the finished step.
     */
    private static class ACTION_RESETResponseListener extends VolleyResponseListener {

        public ACTION_RESETResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responeObject, CommandFragment referencedFragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + responeObject);

            try {
                // For any other result no dialog is shown; only the overlay is hidden below.
                if (responeObject != null && responeObject.getInt("result") == 1)
                {
                    LogUtils.INSTANCE.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded");

                    UIHelper.INSTANCE.replaceFragmentWithAnimationNext((SingleFragmentActivity) referencedFragment.getActivity(), WifiSetupFragment6_Finished.Companion.newInstance(),  null);
                }

            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
            ((WifiSetupFragment5_0_EnterWifiPassword_4Door) referencedFragment).hideWaitingCursorFragment();
        }
    }

    /**
     * On a reset error only the overlay is hidden, with no retry dialog, so the user stays on this
     * step.
     */
    private static class ACTION_RESETErrorListener extends VolleyErrorListener {

        public ACTION_RESETErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, VDPCommands.INSTANCE.getACTION_RESET());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError error, CommandFragment referencedFragment) {
            ((WifiSetupFragment5_0_EnterWifiPassword_4Door) referencedFragment).hideWaitingCursorFragment();
        }
    }

    /**
     * The dot count and current index depend on whether the app is _4Both and whether the SXML
     * version is 6. A _4Both app shows 6 dots at index 3, or 5 when the version is 6. Other apps
     * show 5 dots at index 2, or 4 when the version is 6. For example, a non-_4Both app with
     * version 6 shows 4 dots with index 2 current.
     */
    private void setStepDotsCount(CircleIndicator stepdots) {
        if (AppType.Companion.getCurrent() == AppType._4Both) {
            if (GlobalInfo.INSTANCE.getSXML_Version() != 6) {
                stepdots.setCount(6);
                stepdots.setCurrent(3);
            }
            else {
                stepdots.setCount(5);
                stepdots.setCurrent(3);
            }
        }
        else {
            if (GlobalInfo.INSTANCE.getSXML_Version() != 6) {
                stepdots.setCount(5);
                stepdots.setCurrent(2);
            }
            else {
                stepdots.setCount(4);
                stepdots.setCurrent(2);
            }
        }
    }
}
