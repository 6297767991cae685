/*
 * Lets the signed-in user turn fingerprint login on or off and choose, for each area of the
 * current panel, whether a four-digit PIN is linked to fingerprint mode changes. onCreateView
 * builds one row per area via initModeChangeBlock and restores the saved state before attaching
 * the login toggle listener. Turning the login toggle on stores the decrypted username and
 * password through setLoginWithFingerprint, and turning it off clears them. Switching an area on
 * opens the keypad from showPinCodeUI, doPostPinCode sends the PIN to the server, and only a
 * matched reply saves it. The three per-area view lists and mPincodeMap share the zero-based area
 * index.
 */
package com.garlenex.fourSecure.drawerMenu.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the fingerprint settings screen; it relies on CommandFragment for
 * sendRESTCommand and for the getMDialogs list where every dialog it opens is registered.
 */
@SuppressWarnings("unchecked")
public class FingerprintFragment extends CommandFragment {


    /**
     * Warning dialog from showWarningDialog, kept in a field so its own button listeners can
     * dismiss it.
     */
    private Dialog mDialog;

    /**
     * Username-to-password map written out as encrypted JSON when fingerprint login is switched
     * on; it is cleared when it is switched off.
     */
    private HashMap<String, String> mSaveBindingFPMap = new HashMap<>();
    /**
     * Area index (as a decimal string) to PIN for the current user and panel; initPincodeMap must
     * run before saveBioAreaPincode or removeBioAreaPincode, which write into it without a null
     * check.
     */
    private HashMap<String, String> mPincodeMap = null;

    private SwitchCompat mLoginToggle;
    private LinearLayout mModeChangeBlock;
    /**
     * The three lists below are filled in area order by initModeChangeBlock, so position i in each
     * belongs to area index i.
     */
    private ArrayList<SwitchCompat> mAreaToggle;
    private ArrayList<View> mAreaEditButton;
    private ArrayList<TextView> mAreaTextView;
    /**
     * Grey used for area labels while fingerprint login is off, in place of the normal text
     * colour.
     */
    private int mAreaOffColor = Color.parseColor("#9b9b9b");

    /**
     * Gates the keypad when an area toggle is switched on; it stays false while saved states are
     * restored so that restoring does not open a PIN dialog for each area.
     */
    private Boolean mAlreadySetup = false;

    /**
     * Android re-creates fragments through the public no-argument constructor, so it must stay.
     */
    public FingerprintFragment() {
    }


    /**
     * Creates the fragment; no arguments are passed in a Bundle.
     */
    public static FingerprintFragment newInstance() {

        FingerprintFragment fragment = new FingerprintFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint, container, false);

        // The fingerprint login switch; its checked state drives whether the area toggles can be
        // used.
        mLoginToggle = (SwitchCompat) view.findViewById(R.id.login_toggle);
        RelativeLayout mLoginBlock = (RelativeLayout) view.findViewById(R.id.login_and_changemode_block);

        // Container that initModeChangeBlock appends one area row to for each area.
        mModeChangeBlock = (LinearLayout) view.findViewById(R.id.mode_change_toggle);
        //restore the user change_mode_pin_code map

        initPincodeMap();

        // Button that turns fingerprint login on after confirmation, or straight off if it is
        // already on.
        Button mPinCodeButton = (Button) view.findViewById(R.id.login_pin_code_button);

        //get the lastuser id
        String userID = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        // The panel MAC stored for the last logged-in user, decrypted; it is compared with the
        // panel currently in use.
        String MacID = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getPanelMacByUserID(userID,"")), "");

        // The login section is shown only when the current panel's MAC matches the one saved for
        // the last user, so the switch cannot bind credentials while another panel is active.
        if(!GlobalInfo.INSTANCE.getSMacID().equals(MacID)){
            mLoginBlock.setVisibility(View.GONE);
        }else{
            mLoginBlock.setVisibility(View.VISIBLE);
        }


        // Area count comes from the shared panel model; with zero areas no rows are built and all
        // the loops below do nothing.
        Panel panel = PanelCenter.Companion.getInstace().getPanel();

        int totalNumberOfAreas = panel.getMNumberOfAreas();
        mAreaToggle = new ArrayList<>(totalNumberOfAreas);
        mAreaEditButton = new ArrayList<>(totalNumberOfAreas);
        mAreaTextView = new ArrayList<>(totalNumberOfAreas);

        // Rows are built before saved states are restored so every list holds an entry for each
        // index the loops below read.
        for (int i = 0; i < totalNumberOfAreas; i++) {
            initModeChangeBlock(i);
        }


        //restore whether on or off
        if (getLoginTypeSetting()) {
            // This setChecked runs before the login listener is attached below, so restoring the
            // saved state does not rewrite the stored credentials.
            mLoginToggle.setChecked(true);
            for (int i = 0; i < totalNumberOfAreas; i++) {
                mAreaToggle.get(i).setEnabled(true);
                mAreaToggle.get(i).setAlpha(1);
                mAreaTextView.get(i).setTextColor(getResources().getColor(R.color.generalTextColor));

                // Setting a restored area on fires its listener, but mAlreadySetup is still false
                // here, so no keypad opens and only the edit button is enabled.
                if (isBioAreaOn(i)) {
                    mAreaToggle.get(i).setChecked(true);
                    mAreaEditButton.get(i).setEnabled(true);
                    mAreaEditButton.get(i).setAlpha(1);
                }
            }

            // Set only after the restore loop, so keypads appear solely for area changes the user
            // makes afterwards.
            mAlreadySetup = true;
        }

        mLoginToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Switching on marks biometrics active in the global state, saves the credentials
                // and brings every area row back to full opacity; an edit button is enabled only
                // where its area toggle is already checked.
                if (isChecked) {

                    GlobalInfo.INSTANCE.setSBioActivated("1");
                    setLoginWithFingerprint();

                    for (int i = 0; i < totalNumberOfAreas; i++) {

                        mAreaToggle.get(i).setEnabled(true);
                        mAreaToggle.get(i).setAlpha(1);
                        mAreaTextView.get(i).setTextColor(getResources().getColor(R.color.generalTextColor));

                        if (mAreaToggle.get(i).isChecked()) {
                            mAreaEditButton.get(i).setEnabled(true);
                            mAreaEditButton.get(i).setAlpha(1);
                        }
                    }

                } else {
                    // Switching off greys out and disables every area toggle and edit button
                    // without unchecking them, so saved area PINs and their flags are kept.
                    for (int i = 0; i < totalNumberOfAreas; i++) {

                        mAreaToggle.get(i).setEnabled(false);
                        mAreaToggle.get(i).setAlpha(0.3f);
                        mAreaTextView.get(i).setTextColor(mAreaOffColor);

                        mAreaEditButton.get(i).setEnabled(false);
                        mAreaEditButton.get(i).setAlpha(0.3f);
                    }

                    GlobalInfo.INSTANCE.setSBioActivated("0");
                    setLoginWithoutFingerprint();
                }
            }
        });

        mPinCodeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // When login is off the user first confirms in a warning dialog, whose OK button
                // checks the toggle; when it is on, unchecking it runs the off branch of the
                // listener above.
                if(!mLoginToggle.isChecked()){
                    String message = getString(R.string.v2_mg_bio_enable_remember_me_automatically);
                    showWarningDialog(message);
                }else{
                    mLoginToggle.setChecked(false);
                }


            }
        } );


        return view;
    }



    /**
     * Builds the confirmation dialog shown before fingerprint login is switched on; OK checks the
     * login toggle and then shows an informational message about logging in again.
     */
    private void showWarningDialog(String message) {



        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning_message, null);
        alertDialog.setView(convertView);

        View buttonOK = (View) convertView.findViewById(R.id.ok_button);
        View buttonCancel = (View) convertView.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);
        View separator = (View) convertView.findViewById(R.id.separator_cancel);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView textMessage = (TextView) convertView.findViewById(R.id.text2);
        title.setVisibility(View.GONE);
        textMessage.setText(message);


        // The shared warning layout is used with its Cancel button and separator shown, giving the
        // user a way to back out.
        buttonCancel.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

            }
        });

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking setup as done means that from now on switching an area on opens the
                // keypad.
                if (!mAlreadySetup) {
                    mAlreadySetup = true;
                }
                // Checking the toggle fires its listener, which saves the credentials and sets the
                // login type to fingerprint.
                mLoginToggle.setChecked(true);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());


                builder.setMessage(R.string.v2_mg_bio_login_toggle_on_re_login);

                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
                Dialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                getMDialogs().add(dialog);
                dialog.show();
                // The warning dialog is dismissed only after the follow-up message has been shown.
                mDialog.dismiss();

            }
        });
        mDialog = alertDialog.create();
        mDialog.show();
    }

    /**
     * For the first areanum areas, brings each checked toggle back to full opacity; unchecked
     * toggles keep their current alpha.
     */
    private void checkToggleState(int areanum) {
        for (int i = 0; i < areanum; i++) {
            if (mAreaToggle.get(i).isChecked()) {
                mAreaToggle.get(i).setAlpha(1);
            }
        }
    }

    /**
     * Opens the PIN keypad as a full-width dialog attached to the bottom of the screen; isEditmode
     * is true when it is opened from an area's edit button and false when it follows switching an
     * area on.
     */
    private void showPinCodeUI(int areaNum, final boolean isEditmode) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());


        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_pin_code_fp, null);
        builder.setView(view);

        final Dialog dialog = builder.create();
        // Back and outside touches are turned off so the keypad closes only through its Cancel or
        // submit keys, which keep the area toggle in step.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Height is given in raw pixels, not density-scaled units.
        lp.height = 330;
        mWindow.setAttributes(lp);
        mWindow.setGravity(Gravity.BOTTOM);

        // The keypad is wired up before the window attributes are re-applied and the dialog is
        // shown.
        initPinCodeUI(view, dialog, areaNum, isEditmode);
        dialog.onWindowAttributesChanged(lp);

        getMDialogs().add(dialog);
        dialog.show();
    }

    //init pincode keypad
    private void initPinCodeUI(View root, final Dialog dialog, final int areaNum, final boolean isEditmode) {

        final ImageView bullet1 = (ImageView) root.findViewById(R.id.bullet1);
        final ImageView bullet2 = (ImageView) root.findViewById(R.id.bullet2);
        final ImageView bullet3 = (ImageView) root.findViewById(R.id.bullet3);
        final ImageView bullet4 = (ImageView) root.findViewById(R.id.bullet4);
        // Four bullets show how many digits have been typed, and their count is also the required
        // PIN length.
        final ImageView[] bullets = {bullet1, bullet2, bullet3, bullet4};
        final TextView b1 = (TextView) root.findViewById(R.id.button1);
        final TextView b2 = (TextView) root.findViewById(R.id.button2);
        final TextView b3 = (TextView) root.findViewById(R.id.button3);
        final TextView b4 = (TextView) root.findViewById(R.id.button4);
        final TextView b5 = (TextView) root.findViewById(R.id.button5);
        final TextView b6 = (TextView) root.findViewById(R.id.button6);
        final TextView b7 = (TextView) root.findViewById(R.id.button7);
        final TextView b8 = (TextView) root.findViewById(R.id.button8);
        final TextView b9 = (TextView) root.findViewById(R.id.button9);
        final TextView b0 = (TextView) root.findViewById(R.id.button0);
        final TextView bCancel = (TextView) root.findViewById(com.garlenex.homeportal.us.R.id.cancel_button);
        final TextView bC = (TextView) root.findViewById(R.id.buttonC);
        final TextView bB = (TextView) root.findViewById(R.id.buttonB);


        // One listener serves every key; it keeps the typed digits and the bullet to fill next as
        // its own state, so each keypad opening starts from an empty code.
        View.OnClickListener clickListener = new View.OnClickListener() {
            private String code = "";
            // Starts at the first bullet because code is empty when the listener is created.
            private ImageView currentBullet = bullets[code.length()];

            @Override
            public void onClick(View v) {

                if (v == b1) {
                    // Each digit key appends only while fewer than four digits are typed; further
                    // presses leave the code unchanged.
                    if (code.length() < bullets.length) {
                        code = code + '1';
                    }
                } else if (v == b2) {
                    if (code.length() < bullets.length) {
                        code = code + '2';
                    }
                } else if (v == b3) {
                    if (code.length() < bullets.length) {
                        code = code + '3';
                    }
                } else if (v == b4) {
                    if (code.length() < bullets.length) {
                        code = code + '4';
                    }
                } else if (v == b5) {
                    if (code.length() < bullets.length) {
                        code = code + '5';
                    }
                } else if (v == b6) {
                    if (code.length() < bullets.length) {
                        code = code + '6';
                    }
                } else if (v == b7) {
                    if (code.length() < bullets.length) {
                        code = code + '7';
                    }
                } else if (v == b8) {
                    if (code.length() < bullets.length) {
                        code = code + '8';
                    }
                } else if (v == b9) {
                    if (code.length() < bullets.length) {
                        code = code + '9';
                    }
                } else if (v == b0) {
                    if (code.length() < bullets.length) {
                        code = code + '0';
                    }
                } else if (v == bCancel) {
                    // On cancel, an area that was just switched on is switched back off, which
                    // removes any saved PIN for it through the area toggle listener; in edit mode
                    // the toggle is left as it is.
                    if (mAreaToggle.get(areaNum).isChecked() && !isEditmode) {
                        mAreaToggle.get(areaNum).setChecked(false);
                    }
                    dialog.dismiss();
                } else if (v == bC) {
                    // Clear resets every filled bullet from the last back to the first, then
                    // points the cursor back at the first bullet and empties the code.
                    if (code.length() > 0) {
                        for (int i = code.length(); i > 0; i--) {
                            currentBullet = bullets[i - 1];
                            currentBullet.setImageResource(R.drawable.pw_input);
                        }
                        currentBullet = bullets[0];
                        code = "";
                    }
                } else if (v == bB) {
                    // Submit does something only with exactly four digits; the PIN is posted and
                    // the keypad closes without waiting for the reply.
                    if (code.length() == bullets.length) {
                        doPostPinCode(code, areaNum, isEditmode);
                        dialog.dismiss();
                    }
                }

                // After a digit key the current bullet is filled and the cursor moves on; for
                // example the first press of 1 fills bullet 1 and moves to bullet 2, and the
                // fourth digit fills bullet 4, where the cursor then stays since the code length
                // is no longer below four.
                if (code.length() <= bullets.length) {
                    if (v != bCancel && v != bC) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);
                        if (code.length() < bullets.length) {
                            currentBullet = bullets[code.length()];
                        }
                    }
                }

                LogUtils.INSTANCE.v("climax.4secure", "[PINCODE] code length = " + code.length());

            }
        };

        b1.setOnClickListener(clickListener);
        b2.setOnClickListener(clickListener);
        b3.setOnClickListener(clickListener);
        b4.setOnClickListener(clickListener);
        b5.setOnClickListener(clickListener);
        b6.setOnClickListener(clickListener);
        b7.setOnClickListener(clickListener);
        b8.setOnClickListener(clickListener);
        b9.setOnClickListener(clickListener);
        b0.setOnClickListener(clickListener);
        bCancel.setOnClickListener(clickListener);
        bC.setOnClickListener(clickListener);
        bB.setOnClickListener(clickListener);
    }

    //get the login type setting, true = login with fingerprint, false = login with password
    private Boolean getLoginTypeSetting() {
        return new SharedPreferencesHelper(getContext()).getLoginType(0) == 1;

    }

    /**
     * Saves the last username and its decrypted password as the fingerprint-bound credentials and
     * marks fingerprint login active; nothing is stored unless both values are non-empty.
     */
    private void setLoginWithFingerprint() {
        //get the username and password
        String lastLoginUsername = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String username = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String password = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getPassword("")), "");
        if (!username.isEmpty() && !password.isEmpty()) {
            // The map is serialized to JSON with Gson and stored only in encrypted form.
            mSaveBindingFPMap.put(username, password);

            //serialize the map
            Gson gson = new Gson();
            String jsonMapString = gson.toJson(mSaveBindingFPMap);

            // This preference file, named by the GCM id key, holds the flags recording that stored
            // values are encrypted.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(
                    GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            new SharedPreferencesHelper(getContext()).putIsUserRemembered(true);
            new SharedPreferencesHelper(getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(jsonMapString), ""));
            editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);


            // Login type 1 is the value getLoginTypeSetting reads as fingerprint login when the
            // screen is next opened.
            new SharedPreferencesHelper(getContext()).putLoginType(1);

            new SharedPreferencesHelper(getContext()).putFingerprintBindingUser(Objects.toString(AES128Chiper.Companion.encrypt(lastLoginUsername), ""));
            editor.putBoolean(Constants.Secure.getSharedPreKeyFingerprintBindingUserID() + "_isEncrypted", true);


            new SharedPreferencesHelper(getContext()).putIsBioLoginActived(true);

            // apply writes the encrypted-flag booleans asynchronously; the helper calls above
            // write their own values.
            editor.apply();
        }

    }

    /**
     * Clears the bound credentials, stores the empty map in encrypted form, sets the login type to
     * 0 and marks fingerprint login inactive.
     */
    private void setLoginWithoutFingerprint() {

        String username = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");

        mSaveBindingFPMap.clear();


        //serialize the map
        Gson gson = new Gson();
        String jsonMapString = gson.toJson(mSaveBindingFPMap);

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        new SharedPreferencesHelper(getContext()).putLoginType(0);

        new SharedPreferencesHelper(getContext()).putFingerprintMap(Objects.toString(AES128Chiper.Companion.encrypt(jsonMapString), ""));
        editor.putBoolean(Constants.Secure.getSharePreKeyFingerprintBindingUserLoginInfo() + "_isEncrypted", true);

        new SharedPreferencesHelper(getContext()).putIsBioLoginActived(false);

    }


    /**
     * Saves an area's PIN only when both the last username and the current MAC are known; the
     * whole PIN map goes under the key user followed by MAC, and a true flag goes under that key
     * with the area index appended, for example index 2 adds "2".
     */
    private void saveBioAreaPincode(String code, int areanum) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String user = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String mac = GlobalInfo.INSTANCE.getSMacID();

        if (!user.equals("") && !mac.equals("")) {
            // The key is the zero-based area index, while doPostPinCode sends the one-based number
            // to the server.
            mPincodeMap.put(Integer.toString(areanum), code);

            //save the map to preferences
            Gson gson = new Gson();
            String json = gson.toJson(mPincodeMap);
            editor.putString(user + mac, Objects.toString(AES128Chiper.Companion.encrypt(json), ""));
            editor.putBoolean(user + mac + Integer.toString(areanum), true);
            editor.apply();
        }


    }

    /**
     * Mirror of saveBioAreaPincode: drops the area's PIN, rewrites the encrypted map under user
     * followed by MAC, and sets that area's flag to false, again only when both user and MAC are
     * known.
     */
    private void removeBioAreaPincode(int areanum) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        String user = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String mac = GlobalInfo.INSTANCE.getSMacID();

        if (!user.equals("") && !mac.equals("")) {
            mPincodeMap.remove(Integer.toString(areanum));

            //save the map to preferences
            Gson gson = new Gson();
            String json = gson.toJson(mPincodeMap);
            editor.putString(user + mac, Objects.toString(AES128Chiper.Companion.encrypt(json), ""));
            editor.putBoolean(user + mac + Integer.toString(areanum), false);
            editor.apply();
        }

    }

    /**
     * An area counts as on when its flag under user, MAC and area index is true; the int is joined
     * into the key the same way Integer.toString does in the save and remove methods, so the keys
     * match, and a missing key reads as off.
     */
    private boolean isBioAreaOn(int area) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);

        String user = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String mac = GlobalInfo.INSTANCE.getSMacID();
        return sharedPref.getBoolean(user + mac + area, false);
    }

    /**
     * Asks the server to check the PIN for the given area; the area is sent one-based, so index 0
     * goes out as "1".
     */
    private void doPostPinCode(final String code, final int areanum, final Boolean iseditmode) {
        JSONObject params = new JSONObject();

        try {
            params.put("area", Integer.toString(areanum+1));
            params.put("pin_code", code);

        } catch (JSONException e) {
            Helper.logExecptionStackTrace(e);
        }

        // Callbacks receive the fragment through referencedFragment and use it for the toggles and
        // dialogs.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPIN_CODE_BIND_FP(), GlobalInfo.INSTANCE.getSToken(),
                params, new VolleyResponseListener(FingerprintFragment.this, true) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        // The helper decides whether the reply counts as success and shows a toast
                        // for server errors.
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        final FingerprintFragment fragment = (FingerprintFragment) referencedFragment;

                        if (result) {
                            String isMatched = "";
                            try {
                                //get result from response
                                isMatched = responseJsonObject.getJSONObject("data").getString("isMatched");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }


                            // Only a value of "1" saves the PIN locally, and a success message is
                            // shown only in edit mode because a new binding needs no confirmation.
                            if (isMatched.equals("1")) {
                                saveBioAreaPincode(code, areanum);
                                if (iseditmode) {
                                    showMessageDialog(fragment, R.string.v2_mg_update_successful);
                                }

                            } else {
                                //show error ui, pincode not matched

                                if (!iseditmode) {
                                    // A rejected PIN for a newly switched-on area unchecks it
                                    // again, which also removes any stored PIN through the toggle
                                    // listener; in edit mode the previous PIN stays.
                                    fragment.mAreaToggle.get(areanum).setChecked(false);
                                }

                                showMessageDialog(fragment, R.string.v2_mg_pin_wrong);
                            }

                        } else {
                            String code = "";
                            String msg = "";
                            try {
                                code = responseJsonObject.getString("code");
                                msg = responseJsonObject.getString("message");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }

                            // Code 998 is handled as a wrong PIN, the same way as a mismatch;
                            // other failure codes get no extra handling here beyond the toast from
                            // the helper.
                            if (code.equals("998")) {
                                if (!iseditmode) {
                                    fragment.mAreaToggle.get(areanum).setChecked(false);
                                }
                                showMessageDialog(fragment, R.string.v2_mg_pin_wrong);
                            }

                        }
                    }
                }, new VolleyErrorListener(FingerprintFragment.this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {

                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                        // The error body is parsed only when the base URL resource contains "v2".
                        if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {

                            final FingerprintFragment fragment = (FingerprintFragment) referencedFragment;
                            if (volleyError.networkResponse != null) {
                                // For HTTP 400 the body is decoded as UTF-8 JSON into a map, and
                                // code 998 inside it is treated as a wrong PIN just as in the
                                // response handler.
                                if (volleyError.networkResponse.statusCode == 400) {
                                    if (volleyError.networkResponse.data != null) {
                                        try {
                                            String body = new String(volleyError.networkResponse.data, "UTF-8");
                                            Gson gson = new Gson();

                                            Map<String, Object> bodyMap = gson.fromJson(body, Map.class);

                                            if (bodyMap != null) {
                                                LogUtils.INSTANCE.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + bodyMap);
                                                if (bodyMap.containsKey("code")) {
                                                    String code = (String) bodyMap.get("code");
                                                    String s = (String) bodyMap.get("message");
                                                    if (code.equals("998")) {
                                                    if (!iseditmode) {
                                                        fragment.mAreaToggle.get(areanum).setChecked(false);
                                                    }
                                                    showMessageDialog(fragment, R.string.v2_mg_pin_wrong);
                                                    }
                                                }
                                            }
                                        }catch (UnsupportedEncodingException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            FingerprintFragment fragment = (FingerprintFragment) referencedFragment;

                            }

                        }
                }, true, null);

    }



    /**
     * Shows a one-button message through the given fragment's context and registers the dialog in
     * that fragment's dialog list; it can be dismissed by OK, back or an outside touch.
     */
    private void showMessageDialog(final FingerprintFragment fragment, int messageResID) {


        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());


        builder.setMessage(messageResID);

        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        fragment.getMDialogs().add(dialog);
        dialog.show();

    }

    //init the area bio mode
    private void initModeChangeBlock(final int areaNum) {

        float scale = getContext().getResources().getDisplayMetrics().density;

        View row = LayoutInflater.from(getContext()).inflate(R.layout.include_area_bio, null);

        // Row height is 50 dp turned into pixels with the screen density, so a density of 2.0
        // gives 100 pixels.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (50 * scale)
        );
        row.setLayoutParams(lparams);

        mModeChangeBlock.addView(row);


        TextView idtv = (TextView) row.findViewById(R.id.area_changemode_textview);
        final String colon = ": ";
        final String area = getResources().getString(R.string.v2_area);
        final String changeMode = getResources().getString(R.string.v2_ha_scene_change_mode);
        // The label shows the area one-based, so index 0 reads as area 1 after the change mode and
        // area strings.
        String text_result = changeMode + colon + area + " " +  Integer.toString(areaNum+1);

        idtv.setText(text_result);

        final SwitchCompat areatoggle = (SwitchCompat) row.findViewById(R.id.area_toggle);
        final ImageView editbutton = (ImageView) row.findViewById(R.id.area_changepincode);


        // When the login toggle is on nothing changes here; when it is off the row is disabled,
        // and its toggle is shown checked if the area's saved flag is true.
        if (mLoginToggle.isChecked()) {
            //keep the pincode support

        } else {
            //disable the pincode support
            if (isBioAreaOn(areaNum)) {
                // Checked before the listener below is attached, so this does not open the keypad
                // or remove the PIN.
                areatoggle.setChecked(true);
                areatoggle.setEnabled(false);
                editbutton.setEnabled(false);
            } else {
                areatoggle.setEnabled(false);
                editbutton.setEnabled(false);
            }


        }

        // Added in call order, so this list position matches areaNum only when rows are built for
        // indexes 0, 1, 2 and so on in sequence, as onCreateView does.
        mAreaToggle.add(areatoggle);
        mAreaEditButton.add(editbutton);
        mAreaTextView.add(idtv);

        areatoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on enables the edit button and, once setup is done, opens the keypad
                // for a new binding; switching off disables the button and removes the stored PIN
                // and flag at once.
                if (isChecked) {
                    if (mAlreadySetup) {
                        showPinCodeUI(areaNum, false);
                    }

                    editbutton.setEnabled(true);
                    editbutton.setAlpha(1);
                } else {
                    editbutton.setEnabled(false);
                    editbutton.setAlpha(0.3f);
                    //remove pin code from hashmap
                    removeBioAreaPincode(areaNum);


                }
            }
        });

        editbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit button reopens the keypad in edit mode, where cancelling or a wrong PIN
                // leaves the area toggle unchanged.
                showPinCodeUI(areaNum, true);
            }
        });

        row.setClickable(false);
    }

    /**
     * Loads the encrypted PIN map stored under the last user followed by the current MAC from the
     * same preference file the save and remove methods write to.
     */
    private void initPincodeMap(){
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);

        String user = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getLastLoginUserName("")), "");
        String mac = GlobalInfo.INSTANCE.getSMacID();

        Gson gsonold = new Gson();
        String jsonold = Objects.toString(AES128Chiper.Companion.decrypt(sharedPref.getString((user + mac), "")), "");
        // A TypeToken gives Gson the generic type, so values are parsed as String-to-String rather
        // than as a raw map.
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> obj = gsonold.fromJson(jsonold, type);
        // When parsing yields null, a new empty map is used so that later puts and removes have a
        // map to work on.
        if (obj != null) {
            mPincodeMap = obj;
        } else {
            mPincodeMap = new HashMap<>();
        }
    }
}
