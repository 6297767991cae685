/*
 * Shows and edits SMS report levels: the signed-in user's own phone and level and, for a master
 * user, the levels of other accounts and a list of extra SMS recipients. Creating the view sends a
 * panel-account request, and for a master user also a report-settings request. The response
 * listeners parse the JSON into mMailData, mAccounts and mSettings, then rebuild the rows. Tapping
 * the main button or an account row opens a single-choice dialog that writes the chosen level into
 * that record's JSON, posts it and refetches the accounts on success. Extra recipients are added,
 * edited or removed in separate activities, and a result code of 1 triggers a reload.
 */
package com.garlenex.fourSecure.drawerMenu.notification;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.MyApplication;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.Command;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyClient;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.command.VolleySingleton;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report levels are stored as 3, 1 and 0, shown as v2_all, v2_burglar and v2_none. The dialog,
 * both row builders and mapReportSettingChoiceToTitle all fall back to the v2_all label for any
 * other value.
 */
public class Notification_SMS_Report_Fragment extends CommandFragment {
    private View mAccountBlock, mExtraBlock;
    private TextView mSmsText, mSmsStatus;
    private Button mSmsSetButton;
    private LinearLayout mAccountList, mExtraList;
    private ImageView mExtraAddButton, mExtraDeleteButton;
    /**
     * Holds the last request code used to start a child activity; onActivityResult takes its own
     * parameter of the same name and does not read this field.
     */
    private int requestCode = 0;
    /**
     * The edit flow also uses ADD_OK, so add and edit results share request code 1.
     */
    int ADD_OK = 1;
    int REMOVE_OK = 2;


    /**
     * JSON record of the signed-in user, picked from the panel-account response by matching its
     * id. It stays null until that response arrives, and the SMS setting button does nothing while
     * it is null.
     */
    private JSONObject mMailData = null;

    /**
     * Extra SMS recipients parsed from the report-settings response; replaced wholesale on every
     * reload and handed to the remove activity.
     */
    private ArrayList<NewReportSettings> mSettings = new ArrayList<NewReportSettings>();
    /**
     * Raw JSON records of every other user in the panel-account response; filled only for a master
     * user.
     */
    private ArrayList<JSONObject> mAccounts = new ArrayList<JSONObject>();

    /**
     * Takes no arguments; all state is loaded from the server once the view is created.
     */
    static public Notification_SMS_Report_Fragment newInstance() {

        Notification_SMS_Report_Fragment newFragment = new Notification_SMS_Report_Fragment();
        return newFragment;
    }

    /**
     * Runs on each view creation, so both requests are sent again whenever the view is rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.v2_sms_setting);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_notification_sms, container, false);
        mSmsText = (TextView) view.findViewById(R.id.sms_textview);
        mSmsStatus = (TextView) view.findViewById(R.id.sms_push_text);
        mSmsSetButton = (Button) view.findViewById(R.id.sms_setting);
        mAccountBlock = view.findViewById(R.id.account_block);
        mExtraBlock = view.findViewById(R.id.extra_block);
        mAccountList = (LinearLayout) view.findViewById(R.id.slave_accounts);
        mExtraList = (LinearLayout) view.findViewById(R.id.extra_sms);
        mExtraAddButton = (ImageView) view.findViewById(R.id.add_group);
        mExtraDeleteButton = (ImageView) view.findViewById(R.id.delete_group);

        mSmsSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the main user's record, so the dialog edits mMailData in place and posts
                // through the main_level branch.
                showSettingsAlertDialog(true, mMailData);
            }
        });
        // The add and delete buttons open separate activities, whose results come back through
        // onActivityResult.
        mExtraAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddSMS();
            }
        });
        mExtraDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRemoveSMS();
            }
        });

        // Non-master users see only their own phone and level; the account and extra blocks stay
        // hidden and the report-settings request is not sent.
        if (!GlobalInfo.INSTANCE.getSIsMasterUser()) {
            mAccountBlock.setVisibility(View.GONE);
            mExtraBlock.setVisibility(View.GONE);
        } else {
            mAccountBlock.setVisibility(View.VISIBLE);
            mExtraBlock.setVisibility(View.VISIBLE);
            doGetUserReportSettings();

            TextView slavetitle = (TextView) view.findViewById(R.id.slave_title);
            slavetitle.setVisibility(View.VISIBLE);
            slavetitle.setText(R.string.v2_account_list);

            TextView extratitle = (TextView) view.findViewById(R.id.extra_title);
            extratitle.setVisibility(View.VISIBLE);
            extratitle.setText(R.string.v2_sms_extra_report_list);

        }
        TextView smsTitle = (TextView) view.findViewById(R.id.sms_title);
        smsTitle.setVisibility(View.VISIBLE);
        smsTitle.setText(R.string.v2_account_mobile_phone);

        // Sent for every user; its listener fills the main phone and level and, for a master user,
        // the account rows.
        doGetPanelAccount();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every queued request carrying this fragment's tag, so their callbacks are not
        // delivered after pause; the posts in doSetReportSettings set this tag.
        VolleySingleton.Companion.getInstance(MyApplication.Companion.getInstance()).getRequestQueue().cancelAll(getMTagString());
    }

    /**
     * Opens a single-choice dialog for one record's send_SMS_report value, and isMain picks which
     * request Apply sends. The record is changed in place as items are tapped, so the shared
     * JSONObject already holds the new value when Apply posts it.
     */
    private void showSettingsAlertDialog(final boolean isMain, final JSONObject settings) {
        if (settings == null) {
            return;
        }
        // If the key is missing, the JSONException is printed and originalValue stays empty.
        String originalValue = "";
        try {
            originalValue = settings.getString("send_SMS_report");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured for the cancel listener, which writes it back so that a cancelled dialog undoes
        // any item taps made on the shared record.
        final String finalOriginalValue = originalValue;
        // Item order matters: indexes 0, 1 and 2 map to the stored values "3", "1" and "0" in the
        // click handler below.
        String[] items = new String[] {UIHelper.INSTANCE.getResString(R.string.v2_all), UIHelper.INSTANCE.getResString(R.string.v2_burglar), UIHelper.INSTANCE.getResString(R.string.v2_none)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Only Apply posts. Dismissing with back or by touching outside runs the cancel listener
        // and restores the original value.
        AlertDialog dialog = builder
                .setPositiveButton(R.string.v2_apply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            doSetReportSettings(isMain, settings);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            settings.put("send_SMS_report", finalOriginalValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                })
                .setSingleChoiceItems(items, mapSettingToSingleChoiceIndex(items, ExtensionsKt.toReportSettingTitle(originalValue)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Maps the index to a stored value, so tapping the second item
                        // (v2_burglar) stores "1". Any index outside 0..2 leaves the record
                        // unchanged.
                        switch (item) {
                            case 0: {
                                try {
                                    settings.put("send_SMS_report", "3");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 1: {
                                try {
                                    settings.put("send_SMS_report", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 2: {
                                try {
                                    settings.put("send_SMS_report", "0");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                })
                .create();
        // Added to the dialog list kept by CommandFragment.
        getMDialogs().add(dialog);
        dialog.show();
    }

    /**
     * Rebuilds the account rows from mAccounts, one per other user, showing its id and level. A
     * record without id, or with a non-numeric send_SMS_report, throws JSONException out of the
     * loop and leaves only the rows built so far.
     */
    private void initSlaveBlock() throws JSONException {
        mAccountList.removeAllViews();
        for (int i = 0 ; i < mAccounts.size(); i++) {
            final JSONObject userinfo = mAccounts.get(i);
            // Row height is 50 dp converted to pixels: at density 2.0 that is 100 px, at 1.5 it is
            // 75 px.
            final float scale = getResources().getDisplayMetrics().density;
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.notification_settings_list_row, null);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * scale));

            row.setLayoutParams(lparams);
            mAccountList.addView(row);

            TextView idtv = (TextView) row.findViewById(R.id.value_text_view);
            String userID = userinfo.getString("id");
            idtv.setText(userID);
            TextView sttv = (TextView) row.findViewById(R.id.settings_text_view);
            // Read as an int here, while the dialog and the main-user path read the same key as a
            // string.
            int status = userinfo.getInt("send_SMS_report");
            switch (status) {
                case 3: {
                    sttv.setText(R.string.v2_all);
                    break;
                }
                case 1: {
                    sttv.setText(R.string.v2_burglar);
                    break;
                }
                case 0: {
                    sttv.setText(R.string.v2_none);
                    break;
                }
                default: {
                    sttv.setText(R.string.v2_all);
                    break;
                }
            }
            // Tapping a row edits that record in place and posts through the user_id branch of
            // doSetReportSettings.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingsAlertDialog(false, userinfo);
                }
            });
        }
    }

    /**
     * Uses the same row layout as initSlaveBlock but builds from parsed NewReportSettings, showing
     * the phone value and level string. Tapping a row opens the edit activity instead of the
     * dialog.
     */
    private void initExtraBlock() {
        mExtraList.removeAllViews();
        for (int i = 0 ; i < mSettings.size(); i++) {
            final NewReportSettings report = mSettings.get(i);
            final float scale = getResources().getDisplayMetrics().density;
            final View row = LayoutInflater.from(getActivity()).inflate(R.layout.notification_settings_list_row, null);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * scale));

            row.setLayoutParams(lparams);
            mExtraList.addView(row);

            TextView idtv = (TextView) row.findViewById(R.id.value_text_view);
            String sms = report.getMValue();
            idtv.setText(sms);
            TextView sttv = (TextView) row.findViewById(R.id.settings_text_view);
            String status = report.getMSetting();
            // Unknown level strings fall back to the v2_all label, as in initSlaveBlock.
            switch (status) {
                case "3": {
                    sttv.setText(R.string.v2_all);
                    break;
                }
                case "1": {
                    sttv.setText(R.string.v2_burglar);
                    break;
                }
                case "0": {
                    sttv.setText(R.string.v2_none);
                    break;
                }
                default: {
                    sttv.setText(R.string.v2_all);
                    break;
                }
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditSMS(report);
                }
            });
        }
    }

    /**
     * Posts the level from settings. The main user sends only main_level to USER_SMS_REPORT, and
     * other users send user_id and send_SMS_report to REGISTER_USER_PUT. Success refetches the
     * panel accounts to redraw the labels; errors go to VolleyClient's shared handler while the
     * local record keeps the new value.
     */
    private void doSetReportSettings(final boolean isMain, JSONObject settings) throws JSONException {
        Request request = null;
        HashMap<String, String> params = new HashMap<String, String>();

        // Holds the value the dialog just wrote; if the key is absent, JSONException reaches the
        // dialog's Apply handler and nothing is sent.
        final String status = settings.getString("send_SMS_report");
        if (isMain) {
            params.put("main_level", status);
            request = Command.Companion.makePostStringRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(), GlobalInfo.INSTANCE.getSToken(), params, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    LogUtils.INSTANCE.d("climax.4secure", "Command response: " + result);
                    // Refetching reloads mMailData and the status text from the server.
                    doGetPanelAccount();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getUSER_SMS_REPORT(), error);
                }
            });
            // Tagged so that onPause can cancel it.
            request.setTag(getMTagString());
            VolleySingleton.Companion.getInstance(getContext()).addToRequestQueue(request);
        } else {
            // A record without user_id makes getString throw, so no request is built.
            String userid = settings.getString("user_id");
            params.put("user_id", userid);
            params.put("send_SMS_report", status);
            request = Command.Companion.makePostStringRequest(HomePortalCommands.INSTANCE.getCommandPrefix(), HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(), GlobalInfo.INSTANCE.getSToken(), params, new Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    LogUtils.INSTANCE.d("climax.4secure", "Command response: " + result);
                    doGetPanelAccount();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyClient.Companion.handleVolleyClientError(HomePortalCommands.INSTANCE.getREGISTER_USER_PUT(), error);
                }
            });
            request.setTag(getMTagString());
            VolleySingleton.Companion.getInstance(getContext()).addToRequestQueue(request);
        }
    }

    /**
     * Maps "0" to v2_none, "1" to v2_burglar, and every other string, including "3", to v2_all.
     */
    private String mapReportSettingChoiceToTitle(String choice) {
        return (choice.equals("0") ? UIHelper.INSTANCE.getResString(R.string.v2_none) : (choice.equals("1") ? UIHelper.INSTANCE.getResString(R.string.v2_burglar) : UIHelper.INSTANCE.getResString(R.string.v2_all)));
    }

    /**
     * Does a linear search for the label equal to setting and returns index 0, the v2_all item,
     * when none match.
     */
    private int mapSettingToSingleChoiceIndex(String[] choiceArray, String setting) {
        for (int i = 0; i < choiceArray.length; i++) {
            if(choiceArray[i].equals(setting)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles the panel-account response: finds the signed-in user's record by id for the top
     * section and, for a master user, collects the others and redraws the account rows. A
     * JSONException stops parsing at that record and is only logged.
     */
    private class PanelAccountResponseListener extends VolleyResponseListener {
        public PanelAccountResponseListener(@Nullable CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
            Boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                try {
                    Notification_SMS_Report_Fragment fragment = (Notification_SMS_Report_Fragment) referencedFragment;
                    JSONArray userArray = responseJsonObject.getJSONObject("data").getJSONArray("users");
                    if (userArray != null) {
                        fragment.mAccountList.removeAllViews();
                        fragment.mAccounts.clear();
                        fragment.mAccounts = new ArrayList<JSONObject>();

                        // Each record is compared with this id; if several match, each overwrites
                        // mMailData and the last one wins.
                        String mMainUserID = GlobalInfo.INSTANCE.getSUserInfo().mUserID;
                        for (int i=0; i<userArray.length(); i++) {
                            JSONObject record = userArray.getJSONObject(i);
                            if (record!=null) {
                                String userID = record.getString("id");

                                if (userID.equals(mMainUserID)) {
                                    fragment.mMailData = record;
                                    fragment.mSmsText.setText(record.getString("mobile_phone"));
                                    String st = record.getString("send_SMS_report");
                                    String status = mapReportSettingChoiceToTitle(st);

                                    fragment.mSmsStatus.setText(status);
                                } else {
                                    if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                                        fragment.mAccounts.add(record);
                                    }
                                }
                            }

                        }

                        // Non-master users never fill mAccounts, so the account rows are rebuilt
                        // only for a master user.
                        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
                            fragment.initSlaveBlock();
                        }
                    }
                } catch (JSONException e) {
                    Helper.logExecptionStackTrace(e);
                }



            }
        }
    }
    /**
     * Only logs the error message; the views keep what they showed before.
     */
    private class PanelAccountErrorListener extends VolleyErrorListener {
        public PanelAccountErrorListener(@Nullable CommandFragment outerclass, boolean mShowProgressDialog, @NotNull String mCommandName) {
            super(outerclass, mShowProgressDialog, mCommandName);
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + volleyError.getMessage());
        }
    }
    /**
     * Replaces mSettings with the parsed data array and redraws the extra rows; a malformed entry
     * gives a shorter list rather than an error.
     */
    private class UserReportSettingsResponseListener extends VolleyResponseListener {
        public UserReportSettingsResponseListener(@Nullable CommandFragment outerclass, boolean mShowProgressDialog) {
            super(outerclass, mShowProgressDialog);
        }

        @Override
        public void onResponseExecute(@NotNull JSONObject responseJsonObject, @NotNull CommandFragment referencedFragment) {
            Boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
            if (result) {
                Notification_SMS_Report_Fragment fragment = (Notification_SMS_Report_Fragment) referencedFragment;
                fragment.mSettings.clear();
                fragment.mSettings = fragment.parseJSON(responseJsonObject, "data");
                fragment.initExtraBlock();
            }

        }
    }
    /**
     * Only logs the error message, as PanelAccountErrorListener does.
     */
    private class UserReportSettingsErrorListener extends VolleyErrorListener {
        public UserReportSettingsErrorListener(@Nullable CommandFragment outerclass, boolean mShowProgressDialog, @NotNull String mCommandName) {
            super(outerclass, mShowProgressDialog, mCommandName);
        }

        @Override
        public void onErrorExecute(VolleyError volleyError, CommandFragment referencedFragment) {
            LogUtils.INSTANCE.d("climax.4secure", "Command response: " + volleyError.getMessage());
        }
    }
    /**
     * The flavor setting picks PANEL_ACCOUNT_LIST or PANEL_ACCOUNT. Both responses go through the
     * same listener, so each must carry data.users with id, mobile_phone and send_SMS_report per
     * record.
     */
    private void doGetPanelAccount() {
        Boolean showProgressDialog;
        JSONObject params = new JSONObject();
        showProgressDialog = true;

        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit()) {
            sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST(), GlobalInfo.INSTANCE.getSToken(), params,
                    new Notification_SMS_Report_Fragment.PanelAccountResponseListener(this, showProgressDialog),
                    new Notification_SMS_Report_Fragment.PanelAccountErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT_LIST()), showProgressDialog, null);
        } else {
            sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_ACCOUNT(), GlobalInfo.INSTANCE.getSToken(), params,
                    new Notification_SMS_Report_Fragment.PanelAccountResponseListener(this, showProgressDialog),
                    new Notification_SMS_Report_Fragment.PanelAccountErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_ACCOUNT()), showProgressDialog, null);
        }
    }

    /**
     * Fetches the extra SMS recipients with GET_USER_SMS_REPORT, while the error listener is
     * labelled with USER_REPORT_SETTINGS.
     */
    private void doGetUserReportSettings() {
        Boolean showProgressDialog;
        JSONObject params = new JSONObject();
        showProgressDialog = true;

        sendRESTCommand(HomePortalCommands.INSTANCE.getGET_USER_SMS_REPORT(), GlobalInfo.INSTANCE.getSToken(), params,
                new Notification_SMS_Report_Fragment.UserReportSettingsResponseListener(this, showProgressDialog),
                new Notification_SMS_Report_Fragment.UserReportSettingsErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getUSER_REPORT_SETTINGS()), showProgressDialog, null);

    }

    /**
     * Builds one NewReportSettings per element of data[arrayName] from its id, name, mobile_phone
     * and send_SMS_report. On the first JSONException it logs and returns the entries built so
     * far: if the third element lacks name, two come back. A missing array yields an empty list.
     */
    public ArrayList<NewReportSettings> parseJSON(JSONObject data, String arrayName) {
        ArrayList<NewReportSettings> result = new ArrayList<NewReportSettings>();
        try{
            JSONArray array =  data.getJSONArray(arrayName);
            for(int i = 0 ; i < array.length() ; i++){
                JSONObject jObj = array.getJSONObject(i);
                NewReportSettings settings = new NewReportSettings(jObj.getString("id"), jObj.getString("name"), jObj.getString("mobile_phone"), jObj.getString("send_SMS_report"));
                result.add(settings);
            }
        }catch(JSONException e){ Helper.logExecptionStackTrace(e);}
        return result;
    }

    /**
     * Opens the add activity with no extra; its result is handled in onActivityResult.
     */
    void startAddSMS() {
        Intent intent = new Intent(getActivity(), Notification_SMS_Add_Activity.class);
        requestCode = ADD_OK;
        startActivityForResult(intent, requestCode);

    }

    /**
     * Opens the same activity as add but passes the report as the extraSMS extra, which requires
     * NewReportSettings to be Serializable or Parcelable.
     */
    void startEditSMS(NewReportSettings report) {
        Intent intent = new Intent(getActivity(), Notification_SMS_Add_Activity.class);
        intent.putExtra("extraSMS",report);
        requestCode = ADD_OK;
        startActivityForResult(intent, requestCode);

    }

    void startRemoveSMS() {
        Intent intent = new Intent(getActivity(), Notification_SMS_Remove_Activity.class);
        // Passes the current mSettings list as the settings extra.
        intent.putExtra("settings", mSettings);
        requestCode = REMOVE_OK;
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 reloads the recipients, whatever the request code. Activity.RESULT_OK
        // is -1 and RESULT_CANCELED is 0, so neither of them triggers a reload.
        if (resultCode == 1) {
            doGetUserReportSettings();
        }
    }
}
