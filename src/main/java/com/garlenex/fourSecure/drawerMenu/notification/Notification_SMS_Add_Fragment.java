/*
 * Lets the user add or edit one SMS report recipient: a name, a country dialing code picked from a
 * spinner, a phone number, and a report level chosen with three checkmark rows. When the fragment
 * is built with an existing NewReportSettings, onCreateView fills the form from it before calling
 * initSpinner, so the saved code can be preselected. Save joins code and number as "code-number",
 * wraps them in a one-element smsReportSettings JSON array and sends it through sendRESTCommand.
 * The response listener sets the activity result and closes the activity only when the server
 * reports success.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_SMS_Add_Fragment extends CommandFragment {

    private EditText mNameEditText;
    private Spinner mCountryCodeSpinner;
    private EditText mSmsEditText;
    private Button mSaveButton;
    private Button mCancelButton;
    private RelativeLayout mPushAllButton;
    private RelativeLayout mPushBurglarButton;
    private RelativeLayout mPushNoneButton;
    private ImageView mCheckmarkAll;
    private ImageView mCheckmarkBurglar;
    private ImageView mCheckmarkNone;
    /**
     * Report levels sent as sendSmsReport; the prefill switch in onCreateView matches the same
     * literals, so changing one of these means changing that switch too.
     */
    private String TAG_ALL = "3";
    private String TAG_BURGLAR = "1";
    private String TAG_NONE = "0";
    /**
     * Starts at the all level for a new recipient, then is overwritten by the prefill switch or by
     * a tap on one of the rows.
     */
    private String mReportType = TAG_ALL;
    private String mMobilePhone;

    /**
     * Passed to setResult after a successful save so the launching screen can tell that a save
     * happened.
     */
    private int resultCode = 1;
    /**
     * Parallel lists filled from the country and country_code resources; index i in one matches
     * index i in the other and the spinner position i.
     */
    private ArrayList<String> nameArray = new ArrayList<>();
    private ArrayList<String> codeArray = new ArrayList<>();
    private String phone_num = "";
    /**
     * Dialing code of the chosen country, set by the prefill and by the spinner listener, and read
     * when Save is pressed.
     */
    private String phone_code = "";
    /**
     * Report being edited; null means a new recipient, which makes doAddExtraSms send an empty id.
     */
    private NewReportSettings mReport = null;

    /**
     * Keeps the report in a plain field rather than in the fragment's arguments bundle.
     */
    public static Notification_SMS_Add_Fragment newInstance(NewReportSettings report){
        Notification_SMS_Add_Fragment fragment = new Notification_SMS_Add_Fragment();
        fragment.mReport = report;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notification_sms_add, container, false);

        mNameEditText = (EditText) v.findViewById(R.id.name_editText);
        mCountryCodeSpinner = (Spinner) v.findViewById(R.id.country_code);
        mSmsEditText = (EditText) v.findViewById(R.id.extral_sms_editText);
        mSaveButton = (Button) v.findViewById(R.id.btn_save);
        mCancelButton = (Button) v.findViewById(R.id.btn_cancel);
        initSmsReportButton(v);
        initCheckMark(v);
        mSaveButton.setEnabled(true);

        // Get data from string array for country code
        String country_list[] = getResources().getStringArray(R.array.country);
        // The loop below reads country_code at each index of country, so both arrays need the same
        // count and the same order.
        int country_code[] = getResources().getIntArray((R.array.country_code));

        int length = country_list.length;
        for (int i = 0; i < length; i++) {
            String country = country_list[i];
            String code = String.format("%d", country_code[i]);

            nameArray.add(country);
            codeArray.add(code);
        }

        // Each of the three rows shows only its own checkmark and records its level, so the rows
        // act like a radio group.
        mPushAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckmarkAll.setVisibility(View.VISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);
                mReportType = TAG_ALL;
            }
        });

        mPushBurglarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckmarkBurglar.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkNone.setVisibility(View.INVISIBLE);
                mReportType = TAG_BURGLAR;
            }
        });

        mPushNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckmarkNone.setVisibility(View.VISIBLE);
                mCheckmarkAll.setVisibility(View.INVISIBLE);
                mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                mReportType = TAG_NONE;
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone_num = mSmsEditText.getText().toString();
                String strName = mNameEditText.getText().toString();
                // Only an empty number is rejected and its format is not checked; with code 44 and
                // number 7700 the value sent is 44-7700.
                if (phone_num.length() != 0) {
                    mMobilePhone = phone_code + "-" + mSmsEditText.getText().toString();
                    doAddExtraSms(strName, mMobilePhone, mReportType);
                } else {
                    // The dialog only informs the user, and its OK button does nothing but close
                    // it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.v2_mg_required_mobile))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.v2_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        // Prefill runs before initSpinner so that phone_code already holds the saved code when the
        // spinner chooses its starting item.
        if(mReport != null){
            mNameEditText.setText(mReport.getMName());
            String phone = mReport.getMValue();
            int idx = phone.indexOf("-");
            // A value with no dash, or one that starts with a dash, leaves the number field and
            // phone_code unchanged; for 44-7700 the code is 44 and the number is 7700.
            if(idx > 0) {
                phone_num = phone.substring(idx + 1);
                mSmsEditText.setText(phone_num);
                phone_code = phone.substring(0, idx);
            }
            // Any stored setting other than 3 or 1 falls through to the none level.
            switch(mReport.getMSetting()){
                case "3":
                    mCheckmarkAll.setVisibility(View.VISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mReportType = TAG_ALL;
                    break;
                case "1":
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.VISIBLE);
                    mCheckmarkNone.setVisibility(View.INVISIBLE);
                    mReportType = TAG_BURGLAR;
                    break;
                default:
                    mCheckmarkAll.setVisibility(View.INVISIBLE);
                    mCheckmarkBurglar.setVisibility(View.INVISIBLE);
                    mCheckmarkNone.setVisibility(View.VISIBLE);
                    mReportType = TAG_NONE;
                    break;
            }

        }

        initSpinner();

        return v;
    }

    private void initSpinner() {

        // Builds labels such as "Country - 44" in the same order as codeArray, so a spinner
        // position maps straight back to a code.
        int length = nameArray.size();

        ArrayList<String> nameSpinnerItems = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            String country = nameArray.get(i);
            String code = codeArray.get(i);

            nameSpinnerItems.add(country + " - " + code);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text, nameSpinnerItems);
        dataAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned);
        mCountryCodeSpinner.setAdapter(dataAdapter);

        // An unknown or empty code gives -1 and selects the first country; a match at index 0 also
        // ends at the first entry, through the else branch.
        int index = codeArray.indexOf(phone_code);
        if(index > 0){
            mCountryCodeSpinner.setSelection(index);
        } else {
            mCountryCodeSpinner.setSelection(0);
        }

        // Keeps phone_code in step with the chosen spinner entry, using the same index into
        // codeArray that was used to build the labels.
        mCountryCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                phone_code = codeArray.get(i);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSmsReportButton(View v) {
        mPushAllButton = v.findViewById(R.id.push_all_button);
        mPushBurglarButton = v.findViewById(R.id.push_burglar_button);
        mPushNoneButton = v.findViewById(R.id.push_none_button);
    }

    private void initCheckMark(View v) {
        mCheckmarkAll = v.findViewById(R.id.checkmark_all);
        mCheckmarkBurglar = v.findViewById(R.id.checkmark_burglar);
        mCheckmarkNone = v.findViewById(R.id.checkmark_none);
    }

    /**
     * Sends {smsReportSettings:[{main, removed, name, id, mobilePhone, sendSmsReport}]} with the
     * session token; id is the existing report's id when editing and empty when adding.
     */
    private void doAddExtraSms(final String name, final String extraSmsAdd, final String Report) {

        JSONObject params = new JSONObject();
        JSONArray smsReport = new JSONArray();
        JSONObject element = new JSONObject();
        try {
            String extraSms = "0";
            element.put("main", extraSms);
            element.put("removed","");
            element.put("name", name);
            if(mReport != null) {
                element.put("id", mReport.getId());
            } else {
                element.put("id","");
            }
            element.put("mobilePhone", extraSmsAdd);
            element.put("sendSmsReport", Report);
            smsReport.put(element);
            params.put("smsReportSettings", smsReport);
        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        sendRESTCommand(HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(), GlobalInfo.INSTANCE.getSToken(), params, new AddExtraSmsResponseListener(this, true),
                new AddExtraSmsErrorListener(this, true), true, null);
    }

    /**
     * As a static class it holds no implicit reference to the fragment; it reaches the fragment
     * through referencedFragment instead.
     */
    private static class AddExtraSmsResponseListener extends VolleyResponseListener {
        public AddExtraSmsResponseListener(CommandFragment mGlobalPointer, boolean showProgressDialog) {
            super(mGlobalPointer, showProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
            // When the check fails, nothing further happens here and the form stays open for
            // another attempt.
            boolean success = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (success) {
                Notification_SMS_Add_Fragment fragment = (Notification_SMS_Add_Fragment) referencedFragment;
                Intent intent = new Intent();
                // The result is set before finishing so that the launching screen receives
                // resultCode.
                fragment.getActivity().setResult(fragment.resultCode, intent);
                fragment.finishCurrentActivity();
            }
        }
    }

    private static class AddExtraSmsErrorListener extends VolleyErrorListener {
        public AddExtraSmsErrorListener(CommandFragment mGlobalPointer, boolean showProgressDialog) {
            super(mGlobalPointer, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_MAIL_REPORT());
        }

        @Override
        public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
            // Request errors are only logged, and the form stays open.
            LogUtils.INSTANCE.d("climax.4secure", "Command error " + volleyError.getMessage());
        }
    }
}
