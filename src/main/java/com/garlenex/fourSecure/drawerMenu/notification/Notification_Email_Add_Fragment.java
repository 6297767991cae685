/*
 * Lets the user add or edit one email report recipient: a name, an address and one of three report
 * types. The report type is picked with three mutually exclusive rows that have checkmarks. When
 * the form is saved, the address is checked against a regex, and the entry is sent to the server
 * as a one-element emailReportSettings array. A successful response sets a result and closes the
 * hosting activity. A null mReport means add mode, and a non-null one prefills the form and sends
 * that entry's id.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Email_Add_Fragment extends CommandFragment{


    private EditText mNameEditText;
    private EditText mEmailEditText;

    private Button mSaveButton;
    private Button mCancelButton;


    private RelativeLayout mPushAllButton;
    private RelativeLayout mPushBurglarButton;
    private RelativeLayout mPushNoneButton;

    private ImageView mCheckmarkAll;
    private ImageView mCheckmarkBurglar;
    private ImageView mCheckmarkNone;


    /**
     * These codes are sent as sendEmailReport. In add mode mReportType starts at TAG_ALL, so
     * saving without tapping a row sends "3".
     */
    private String TAG_ALL = "3";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";
    private String mReportType = TAG_ALL;
    private String mEmailAddress;

    /**
     * Passed to setResult as the result code after a successful save, so the caller receives 1.
     */
    private  int requestcode = 1;

    /**
     * The entry being edited, or null when adding. newInstance sets it directly on the instance.
     */
    private  NewReportSettings mReport = null;


    public static Notification_Email_Add_Fragment newInstance(NewReportSettings reportSettings ) {

        Notification_Email_Add_Fragment fragment = new Notification_Email_Add_Fragment();
        fragment.mReport = reportSettings ;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_email_add, container, false);

        mNameEditText = (EditText) v.findViewById(R.id.name_editText);
        mEmailEditText = (EditText) v.findViewById(R.id.extral_email_editText);

        mSaveButton = (Button) v.findViewById(R.id.btn_save);
        mCancelButton = (Button) v.findViewById(R.id.btn_cancel);

        // These two calls must run before any listener is attached, because the listeners below
        // use the row and checkmark fields they fill.
        initEmailReportButton(v);
        initCheckMark(v);

        mSaveButton.setEnabled(true);

        // Each row shows its own checkmark, hides the other two and records its code, so after any
        // tap exactly one checkmark is visible and it matches mReportType.
        mPushAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkAll.setVisibility(View.VISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);

                mReportType = TAG_ALL;

            }
        });

        mPushBurglarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkBurglar.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);

                mReportType = TAG_BURGLAR;

            }
        });

        mPushNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckmarkNone.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);

                mReportType = TAG_NONE;


            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Both fields are read only when Save is pressed. The name is not checked and is
                // sent as typed, even when empty.
                mEmailAddress = mEmailEditText.getText().toString();
                String strName = mNameEditText.getText().toString();

                if (mEmailAddress.length() == 0 || !isEmailValid(mEmailAddress)) {
                    LogUtils.INSTANCE.d("climax.4secure", "Invalid Email Address !!" + mEmailAddress);

                    // The dialog only informs the user. Its OK handler does nothing, so the form
                    // stays open with the input in place for correction.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.v2_mg_required_email)).setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                else{
                    doAddExtraEmail(strName,mEmailAddress,mReportType);
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No result is set on this path, so the launching screen receives RESULT_CANCELED.
                finishCurrentActivity();
            }
        });


        if(mReport!=null){//represent  Edit
            mNameEditText.setText(mReport.getMName());
            mEmailEditText.setText(mReport.getMValue());

            // Prefills the checkmark and mReportType from the stored setting. Any value other than
            // "3" or "1" goes to the default branch and selects the none row.
            switch (mReport.getMSetting()){
                case "3":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.VISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_ALL;
                    break;
                case  "1":
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.VISIBLE);
                    mReportType = TAG_BURGLAR;
                    break;
                default:
                    mCheckmarkNone.setVisibility(View.VISIBLE);
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mReportType = TAG_NONE;
                    break;
            }



        }
        return v;
    }



    private boolean isEmailValid(String email)
    {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Looks up the three clickable report-type rows in the inflated layout v.
     */
    private void initEmailReportButton (View v) {

        mPushAllButton = (RelativeLayout) v.findViewById(R.id.push_all_button);
        mPushBurglarButton = (RelativeLayout) v.findViewById(R.id.push_burglar_button);
        mPushNoneButton = (RelativeLayout) v.findViewById(R.id.push_none_button);

    }

    private void initCheckMark (View v) {

        mCheckmarkAll = (ImageView)v.findViewById(R.id.checkmark_all);
        mCheckmarkBurglar = (ImageView)v.findViewById(R.id.checkmark_burglar);
        mCheckmarkNone = (ImageView)v.findViewById(R.id.checkmark_none);

    }


    /**
     * Builds one object whose emailReportSettings array holds a single entry and posts it with the
     * session token. Adding and editing use the same command, and only the id differs: it carries
     * mReport's id in edit mode and an empty string in add mode.
     */
    private void doAddExtraEmail(String name,String extraEmailAdd,String Report) {

        JSONObject params = new JSONObject();
        JSONArray emailReport = new JSONArray();
        JSONObject element  = new JSONObject();
        String none = "";
        try {
                // For entries saved from this screen, main is sent as the string "0" and removed
                // as an empty string.
                String extraEmail = "0".toString();
                element.put("main", extraEmail);
                element.put("removed", none);
                element.put("name", name);
                if(mReport!=null) {
                    element.put("id", mReport.getId());
                }else{
                    element.put("id", none);
                }
                element.put("mailAddress", extraEmailAdd);
                element.put("sendEmailReport",Report);
                emailReport.put(element);
                params.put("emailReportSettings",emailReport);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // Both listeners get this fragment and showProgressDialog set to true, and the callbacks
        // reach the fragment through referencedFragment.
        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT(), GlobalInfo.INSTANCE.getSToken(), params, new AddExtraEmailResponseListener(this,true), new AddExtraEmailErrorListener(this,true), true, null);

    }




    /**
     * Static, so it holds no implicit reference to the fragment. The error listener's constructor
     * passes it the same command as the request.
     */
    private static class AddExtraEmailErrorListener extends VolleyErrorListener {

        public AddExtraEmailErrorListener(CommandFragment outerclass, boolean showProgressDialog){
            super(outerclass, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

        }
    }

    /**
     * Static for the same reason as the error listener, and it gets the fragment back through
     * referencedFragment.
     */
    private static class AddExtraEmailResponseListener extends VolleyResponseListener {

        public AddExtraEmailResponseListener(CommandFragment outerclass, boolean showProgressDialog){
            super(outerclass, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

            // Only a response that this check accepts closes the screen. When the check returns
            // false, the form stays open so the user can try again.
            boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                Notification_Email_Add_Fragment fragment = (Notification_Email_Add_Fragment) referencedFragment;
                Intent intent = new Intent();
                // Sets requestcode (1) as the result code with an empty intent before finishing,
                // so the launching screen can tell that a save went through.
                fragment.getActivity().setResult(fragment.requestcode, intent);
                fragment.finishCurrentActivity();
            }
        }
    }

}
