/*
 * Collects a user name, a numeric PIN and a latch flag, and on save sends them to the server as an
 * add command followed by an empty put command. Intent extras from the hosting activity supply the
 * area and number that identify the slot. When editing, they also prefill the name and the latch
 * box. Save runs doVerifypincode, which either marks the PIN field red with a format hint or calls
 * doAddPincode. The add listener's success chains into doPutPincode, and only the put listener's
 * success returns result 1 and closes the activity, while Cancel returns result 0. A 400 add reply
 * with code "996" tints the PIN field and shows the server's message in a dialog.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeAddFragment extends CommandFragment {

    /**
     * Hint line under the PIN field, made visible only after a failed format check.
     */
    private TextView mWrongPinCodeViewText;
    private EditText mUsername;
    private EditText mPincode;
    /**
     * Number from the launching intent, sent unchanged as "number" in the add request.
     */
    private String mNo = null;
    /**
     * Area from the launching intent, sent unchanged as "area" in the add request.
     */
    private String mArea = null;
    private String mGetUsername = null;
    private String mGetUserPincode = null;
    /**
     * Latch extra kept as a string; "1" checks the box when a user name is passed.
     */
    private String mGetLatch = null;
    private CheckBox mLatch;
    /**
     * Result reported to the activity after the put command succeeds; Cancel reports 0 instead.
     */
    private int resultCode = 1;
    /**
     * Maximum PIN length for the current flavor, read once when the fragment object is built; it
     * caps the input field and bounds the check in doVerifypincode.
     */
    int mPincodeLimits = FlavorFactory.getFlavorInstance().pincodeDigits();

    public static PinCodeAddFragment newInstance() {
        return new PinCodeAddFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pin_code_add, container, false);

        mUsername = (EditText) v.findViewById(R.id.username_editText);
        mPincode = (EditText) v.findViewById(R.id.pin_code_editText);
        Button mSavebutton = (Button) v.findViewById(R.id.pin_code_save_button);
        Button mCancelbutton = (Button) v.findViewById(R.id.pin_code_cancel_button);
        mWrongPinCodeViewText = (TextView) v.findViewById(R.id.wrong_pincode_reminder_text_view);
        mLatch = (CheckBox) v.findViewById(R.id.latch_select);


        // Extras are read from the activity's intent, not from fragment arguments, so the launcher
        // must put them on the intent.
        Intent intent = getActivity().getIntent();
        mArea = (String) intent.getStringExtra("area");
        mNo = (String) intent.getStringExtra("no");
        mGetUsername = intent.getStringExtra("username");
        mGetUserPincode = intent.getStringExtra("pincode");
        mGetLatch = intent.getStringExtra("latch");
        // A user name extra marks an edit of an existing entry, so the latch extra is then read
        // too and must be present, since equals is called on it. The PIN field is never prefilled.
        if(mGetUsername != null) {
            mUsername.setText(mGetUsername);
            mLatch.setChecked(mGetLatch.equals("1"));
        }

        mSavebutton.setEnabled(true);

        // The length filter stops typing past the limit, so the "longer than limit" part of the
        // check cannot be reached from the keyboard.
        mPincode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mPincodeLimits)});
        mSavebutton.setOnClickListener(new View.OnClickListener() {

                                           @Override
                                           public void onClick(View view) {
                                               doVerifypincode();

                                           }
                                       }
        );

        mCancelbutton.setOnClickListener(new View.OnClickListener() {

                                           @Override
                                           public void onClick(View v) {
                                               // Result 0 tells the caller nothing was saved, which
                                               // differs from resultCode 1 on success.
                                               getActivity().setResult(0);
                                               finishCurrentActivity();
                                           }
                                       }
        );

        return v;
    }


    /**
     * The whole string must be one or more ASCII digits, so empty text fails.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    /**
     * Sends only when the PIN is numeric and 4 to mPincodeLimits digits long; otherwise the hint
     * shows if the text has a non-digit or is shorter than the limit. With a limit of 6, "123"
     * shows the hint, "12a4" shows the hint, and "12345" goes on to doAddPincode. Nothing here
     * hides the hint again once it is shown.
     */
    private void doVerifypincode() {
        if (mPincode.getText().toString().length() == 0 || mPincode.getText().toString().length() < 4 || mPincode.getText().toString().length() > mPincodeLimits || !isNumeric(mPincode.getText().toString())) {
            if (!isNumeric(mPincode.getText().toString()) || mPincode.getText().toString().length() < mPincodeLimits) {
                tintWidget(mPincode, R.color.wrongPW);
                mWrongPinCodeViewText.setText(R.string.v2_mg_pin_format);
                mWrongPinCodeViewText.setVisibility(View.VISIBLE);
            }
        } else {
            doAddPincode();
        }
    }

    /**
     * Wraps the background so the tint can be applied, and mutate keeps the tint off other views
     * that share the same drawable state.
     */
    private void tintWidget(View widget, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(widget.getBackground());
        DrawableCompat.setTint(wrappedDrawable.mutate(), ContextCompat.getColor(getContext(), color));
        widget.setBackground(wrappedDrawable);
    }

    /**
     * This override adds no handling, so a failed put never reaches the setResult and finish that
     * a successful put performs.
     */
    private static class PutPincodeErrorListener extends VolleyErrorListener {
        public PutPincodeErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError error, CommandFragment referencedFragment) {

        }
    }

    private static class PutPincodeResponseListener extends VolleyResponseListener {

        public PutPincodeResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment responsedCommand) {
            // Only a reply that passes the shared server check ends the flow. The cast holds
            // because the listener is built with this fragment.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                PinCodeAddFragment referencedFragment = (PinCodeAddFragment) responsedCommand;
                // The result is set before finishing so that the caller receives it.
                referencedFragment.getActivity().setResult(referencedFragment.resultCode);
                referencedFragment.finishCurrentActivity();
            }
        }
    }

    /**
     * Builds the add request body from the current field values plus the intent's area and number,
     * with latch sent as the string "1" or "0". If the area or number extra was missing, put with
     * a null value leaves that key out.
     */
    private void doAddPincode() {
        JSONObject jsonData = new JSONObject();
        String mPincode1 = mPincode.getText().toString();
        String mUsername1 = mUsername.getText().toString();
        String mLatch1;
        if (mLatch.isChecked()) {
            mLatch1 = "1";
        } else {
            mLatch1 = "0";
        }
        try {
            jsonData.put("area", mArea);
            jsonData.put("number", mNo);
            jsonData.put("pincode", mPincode1);
            jsonData.put("name", mUsername1);
            jsonData.put("latch", mLatch1);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }
        // Both listeners show a progress dialog. The put step is sent only from
        // AddPincodeResponseListener after this call succeeds.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPIN_CODE_ADD(), GlobalInfo.INSTANCE.getSToken(), jsonData,
                new AddPincodeResponseListener(this, true),
                new AddPincodeErrorListener(this, true),
                true, null);
    }

    /**
     * Acts only for the v2 server API, which it detects by "v2" in the base URL resource.
     */
    private static class AddPincodeErrorListener extends VolleyErrorListener {
        public AddPincodeErrorListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog, HomePortalCommands.INSTANCE.getPIN_CODE_ADD());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError error, CommandFragment referencedFragment) {
            final String baseUrl = UIHelper.INSTANCE.getResString(R.string.base_url);
            final PinCodeAddFragment referenceFragment = (PinCodeAddFragment) referencedFragment;

            if (baseUrl.contains("v2")) {

                // Needs an HTTP 400 reply that has a body; timeouts and other statuses fall
                // through with no dialog.
                if (error.networkResponse != null && error.networkResponse.statusCode == 400 && error.networkResponse.data != null) {
                    String body = "";
                    Map<String, Object> bodyMap = null;
                    try {
                        // The body is decoded as UTF-8 and parsed by Gson into a generic map of
                        // its top-level fields.
                        body = new String(error.networkResponse.data, "UTF-8");
                        Gson g = new Gson();
                        bodyMap = g.fromJson(body, Map.class);
                        if (bodyMap != null) {
                            LogUtils.INSTANCE.d("climax.4secure", "[ElkronModeChangeFragment][doVerifyingPincode] body json = " + bodyMap);
                            if (bodyMap.containsKey("code")) {
                                // Both fields are cast to String, so the server must send code as
                                // a JSON string such as "996", not as a number.
                                String code = (String) bodyMap.get("code");
                                String message = (String) bodyMap.get("message");

                                // Code "996" marks the PIN as rejected: the field turns red and
                                // the server's message is shown. Any other code shows nothing.
                                if (code.equals("996")) {
                                    referenceFragment.tintWidget(referenceFragment.mPincode, R.color.wrongPW);



                                    AlertDialog.Builder builder = new AlertDialog.Builder(referenceFragment.getContext());
                                    builder.setMessage(message);
                                    // The OK handler is empty, so pressing it only dismisses the
                                    // dialog, as AlertDialog buttons do.
                                    builder.setPositiveButton(R.string.v2_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialogInterface,
                                                        int i) {
                                                }
                                            });
                                    Dialog alertDialog = builder.create();
                                    alertDialog.setCancelable(true);
                                    alertDialog.setCanceledOnTouchOutside(true);
                                    // The dialog is kept in the fragment's dialog list as well as
                                    // shown.
                                    referenceFragment.getMDialogs().add(alertDialog);
                                    alertDialog.show();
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

    private static class AddPincodeResponseListener extends VolleyResponseListener {

        public AddPincodeResponseListener(CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment responsedCommand) {
            // A passing add reply starts the second request, and the activity stays open until the
            // put reply arrives.
            if (CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                PinCodeAddFragment referencedFragment = (PinCodeAddFragment) responsedCommand;
                referencedFragment.doPutPincode();
            }
        }
    }

    /**
     * The put command carries an empty JSON body; its listeners finish the activity on success.
     */
    private void doPutPincode() {
        JSONObject jsonData = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPIN_CODE_PUT(), GlobalInfo.INSTANCE.getSToken(), jsonData,
                new PutPincodeResponseListener(this, true),
                new PutPincodeErrorListener(this, true),
                true, null);
    }
}
