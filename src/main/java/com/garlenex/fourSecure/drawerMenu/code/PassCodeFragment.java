/*
 * Runs in one of two modes, chosen once in onCreateView from two flavor flags. In master-code mode
 * the user types a new code, which is checked locally and then posted with MASTER_CODE_POST; only
 * a passing POST result triggers doPutMasterCode, whose success toasts and closes the activity. In
 * passcode mode the fragment fetches the installation code with PANEL_PASS_CODE and shows it
 * read-only. Server replies arrive in VolleyResponseListener and VolleyErrorListener subclasses,
 * which receive the fragment as referencedFragment and cast it back to PassCodeFragment to reach
 * its private members.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PassCodeFragment extends CommandFragment {

    /**
     * Set only in master-code mode by initMasterCode; it stays null in passcode mode.
     */
    private EditText mMasterCodeEdit;
    /**
     * Set only in passcode mode, before doGetPassCode sends its request, so the response handler
     * has a view to write into.
     */
    private TextView mPasscodeTextView;

    public static PassCodeFragment newInstance() {
        return new PassCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_passcode, container, false);
        TextView mPasscodeTitle = (TextView) v.findViewById(R.id.passcode);
        RelativeLayout mMasterCodeBlock = (RelativeLayout) v.findViewById(R.id.master_code_block);

        if(FlavorFactory.getFlavorInstance().isReplacePasscodeToMasterCode() &&
                FlavorFactory.getFlavorInstance().isShowBlaupunktMasterCode() ){
            mPasscodeTitle.setText(R.string.v2_panel_master_code);
            // The master-code block is visible only in this mode, so the editor and the save and
            // cancel buttons wired by initMasterCode are usable only here.
            mMasterCodeBlock.setVisibility(View.VISIBLE);
            initMasterCode(v);
        } else {
            mMasterCodeBlock.setVisibility(View.GONE);
            mPasscodeTextView = (TextView) v.findViewById(R.id.passcode_content);
            // The title becomes the passcode label followed by space, colon, space, and the
            // fetched value fills the separate content view.
            String colon = " : ";
            String PassCodeWithColon = getString(R.string.v2_setting_panel_passcode) + colon;
            mPasscodeTitle.setText(PassCodeWithColon);
            // The request starts as soon as the view is inflated, with a progress dialog shown
            // while it is pending.
            doGetPassCode();
        }

        return v;
    }



    private void initMasterCode(View v){

        mMasterCodeEdit = (EditText) v.findViewById(R.id.master_code_editText);
        Button mSaveButton = (Button)v.findViewById(R.id.save_button);
        Button mCancelButton = (Button)v.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);

        //init setOnClickListener
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text shows the required-code warning and sends nothing.
                if(mMasterCodeEdit.getText()==null || mMasterCodeEdit.getText().toString().equals("")){
                    String message = getResources().getString(R.string.v2_mg_required_master_code);
                    showWarnigDialog(message);
                }else {
                    // Only a minimum of four characters is enforced here. "123" gets the format
                    // warning, while "1234" or anything longer is sent as typed, with no upper
                    // bound or digit check in this method.
                    if (mMasterCodeEdit.getText().length() < 4){ // if pin code less than 4 code
                        String message = getResources().getString(R.string.v2_mg_pin_format);
                        showWarnigDialog(message);
                    }else {
                        doChangeMasterCode(mMasterCodeEdit.getText().toString());
                    }
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishCurrentActivity();
            }
        });
    }

    private void doGetPassCode(){
        // The passcode query sends an empty JSON body, and only the session token from GlobalInfo
        // accompanies it.
        JSONObject params = new JSONObject();
        boolean showProgressDialog=true;

        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPANEL_PASS_CODE(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new VolleyResponseListener(this, showProgressDialog){
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);

                        if (result) {
                            try {
                                // The fragment is taken from referencedFragment rather than the
                                // enclosing instance. mPasscodeTextView is non-null here because
                                // this request is only sent in passcode mode.
                                PassCodeFragment fragment = (PassCodeFragment) referencedFragment;
                                // The reply is expected to hold a data object containing
                                // installation_code. A missing key throws JSONException, which is
                                // logged and leaves the text view unchanged.
                                JSONObject data = responseJsonObject.getJSONObject("data");
                                fragment.mPasscodeTextView.setText(data.getString("installation_code"));
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                        }
                    }
                },
                new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_PASS_CODE()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

                    }
                },
                showProgressDialog,
                null
        );
    }
    private void doChangeMasterCode(String code){
        JSONObject params = new JSONObject();
        // The body holds fixed area, attr and no values, plus the code typed by the user, all as
        // strings.
        try{
            params.put("area","1");
            params.put("attr","master");
            params.put("no","96");
            params.put("code",code);
        }catch (JSONException e){
            Helper.logExecptionStackTrace(e);
        }
        // This is the first of two requests. Its ChangeMasterCodeResponseListener calls
        // doPutMasterCode only when the server result passes the check, so a rejected POST never
        // reaches the PUT.
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getMASTER_CODE_POST(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new ChangeMasterCodeResponseListener(this, true),
                new ChangeMasterCodeErrorListener(this, true),
                true,
                null
        );

    }

    /**
     * Second step of the master-code change, reached only from ChangeMasterCodeResponseListener.
     * It sends PIN_CODE_PUT with an empty body and relies on PutMasterCodeResponseListener to
     * confirm and close.
     */
    private void doPutMasterCode(){
        JSONObject params = new JSONObject();
        sendRESTCommand(
                HomePortalCommands.INSTANCE.getPIN_CODE_PUT(),
                GlobalInfo.INSTANCE.getSToken(),
                params,
                new PutMasterCodeResponseListener(this, true),
                new PutMasterCodeErrorListener(this, true),
                true,
                null
        );
    }


    /**
     * Shows a single OK dialog that back or an outside touch can also dismiss. The dialog is added
     * to the list from getMDialogs before it is shown.
     */
    private void showWarnigDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message);
        builder.setPositiveButton(com.garlenex.fourSecure.R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /* do nothing */
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        getMDialogs().add(dialog);
        dialog.show();
    }


    /**
     * On a passing result, shows the update-successful toast and finishes the activity; a failing
     * result leaves the screen open for another try.
     */
    private static class PutMasterCodeResponseListener extends VolleyResponseListener{
        private PutMasterCodeResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            PassCodeFragment fragment = (PassCodeFragment) referencedFragment;
            if(result){
                String message = fragment.getResources().getString(R.string.v2_mg_update_successful);
                UIHelper.INSTANCE.showToast(message);
                fragment.finishCurrentActivity();
            }
        }
    }

    /**
     * Adds nothing to the base error handling for the PUT step.
     */
    private static class PutMasterCodeErrorListener extends VolleyErrorListener{
        private PutMasterCodeErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
        }
    }

    /**
     * Bridges the two steps: a passing POST result triggers doPutMasterCode on the same fragment,
     * and a failing one stops the sequence there.
     */
    private static class ChangeMasterCodeResponseListener extends VolleyResponseListener {
        private ChangeMasterCodeResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            PassCodeFragment fragment = (PassCodeFragment) referencedFragment;
            if(result){
                fragment.doPutMasterCode();
            }
        }
    }

    /**
     * Handles a failed POST. It reads the body only when the base_url string contains v2 and the
     * reply is HTTP 400 with a body. An error code of 997 or 996 then shows the
     * v2_mg_pin_master_cannot_same warning; every other failure adds nothing here.
     */
    private static class ChangeMasterCodeErrorListener extends VolleyErrorListener {
        private ChangeMasterCodeErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_ADD());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            if(UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")){
                PassCodeFragment fragment = (PassCodeFragment) referencedFragment;
                NetworkResponse response = volleyError.networkResponse;
                if(response!=null){
                    if(response.statusCode == 400) {
                        if(volleyError.networkResponse.data!=null) {
                            try {
                                // The raw bytes are decoded as UTF-8 and parsed by Gson into a
                                // generic map, so the values arrive as plain Java objects.
                                String body = new String(volleyError.networkResponse.data, "UTF-8");
                                Map<String, Object> bodyMap = new Gson().fromJson(body, Map.class);

                                if(bodyMap!=null){
                                    LogUtils.INSTANCE.d("climax.4secure", "[PassCodeFragment][doChangeMasterCode] body json = " + bodyMap);
                                    if(bodyMap.containsKey("code")){
                                        String code = (String)bodyMap.get("code");
                                        String s= (String)bodyMap.get("message");
                                        String error = fragment.getResources().getString(R.string.v2_mg_pin_master_cannot_same);

                                        // Only these two codes produce a dialog. Any other code in
                                        // a 400 reply is logged above and otherwise ignored.
                                        if(code.equals("997") || code.equals("996")){
                                            fragment.showWarnigDialog(error);
                                        }
                                    }

                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
