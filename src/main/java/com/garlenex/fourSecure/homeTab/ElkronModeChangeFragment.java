/*
 * Drives a three-button security mode switcher (disarm, arm, home) for a panel with up to five
 * areas. It also shows area tabs, a home-combination picker, and GSM and online status icons.
 * Panel status polling feeds the area tabs and, through updateModeUI and updateModeButtons,
 * decides which mode sits in the center slot. A tap on a mode button builds a queue of server mode
 * names in getModeFromHome and asks for a PIN unless fingerprint login is on. doVerifyingPincode
 * then posts the queue head one request at a time, and when the queue empties a one-second arc
 * animation rotates the three button views between slots. The home combination is a three-bit mask
 * kept in shared preferences and mapped to a server mode name through a lookup table.
 */
package com.garlenex.fourSecure.homeTab;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.models.PanelOnlineCenter;
import com.garlenex.fourSecure.models.PanelStatusCenter;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base class for polling, the listener slots, sendRESTCommand and the dialog list.
 * The three button fields are reassigned after each animation, so any one of them may refer to a
 * different view over time.
 */
public class ElkronModeChangeFragment extends ModeChangeFragment {

    public static @NonNull
    ElkronModeChangeFragment newInstance() {
        return new ElkronModeChangeFragment();
    }

    /**
     * Localized labels loaded in onCreateView. They double as view tags on the three mode buttons
     * and as the text of mCurrentModeTextview, so tag and text comparisons elsewhere work against
     * the same strings.
     */
    private String TAG_ARM = "";
    private String TAG_DISARM = "";
    private String TAG_HOME = "";

    /**
     * Display labels for each home combination, returned by mapModeToResourceString and shown in
     * mCurrentModeTextview while the panel is in a home mode.
     */
    private String TAG_HOME_A;
    private String TAG_HOME_AB;
    private String TAG_HOME_AC;
    private String TAG_HOME_B;
    private String TAG_HOME_BC;
    private String TAG_HOME_C;

    // Home selection check boxes
    private CheckBox cbHome1 = null;
    /**
     * The check boxes are found only when the home dialog is first built and stay null until then,
     * which is why the confirm handler checks each one for null.
     */
    private CheckBox cbHome2 = null;
    private CheckBox cbHome3 = null;
    /**
     * One bit per home: home 1 is 1, home 2 is 2 and home 3 is 4, so any combination is their OR,
     * from 1 to 7. FULL_ARM is all three bits and maps to the plain arm mode in homeModeBitToStr.
     */
    private static final int HOME_ARM_1 = 1;
    private static final int HOME_ARM_2 = 2;
    private static final int HOME_ARM_3 = 4;
    private static final int FULL_ARM = 7;
    /**
     * Key under which bitHomeArm is stored in the PanelMode preferences, read by initPanelMode and
     * written by savePanelMode.
     */
    private static final String HOME_ARM = "HomeArm";

    /**
     * Selected home combination as a bit mask. It is loaded by initPanelMode, changed only by the
     * home dialog's confirm button, and read by setPanelMode to build the command queue.
     */
    private int bitHomeArm = 0;

    /**
     * Built on the first showHomeSelectDialog call and reused afterwards; onPause only dismisses
     * it.
     */
    private AlertDialog homeSelectDialog = null;

    // Left button text
    private TextView mLeftButtonTextView;

    //right button text view
    private TextView mRightButtonTextView;

    //Areas TextViews
    private TextView mArea1Textview, mArea2Textview, mArea3Textview, mArea4Textview, mArea5Textview;
    //mHomeSelect
    private Button mHomeSelect;

    //gsm icon
    private ImageView mGSMDisplay;

    /**
     * Switched between the online and offline images by updateSimIcon according to
     * PanelOnlineCenter.
     */
    private ImageView mPanelStatusIcon;

    /**
     * Container of the area tab views, where child i stands for area i + 1. It is disabled while a
     * mode animation runs and enabled again at the end of updateModeButtons.
     */
    private LinearLayout mAreasBlock;

    //mCurrentModeTextview
    private TextView mCurrentModeTextview;

    /**
     * 1-based area whose mode is shown and sent with mode commands. It starts at 1 and changes
     * only when an area tab is tapped.
     */
    private int mCurrentAreaShown;

    //Areas numbers as String for communicating with Panel
    private String AREA1 = "1";
    /**
     * Only used to append the number to the area label when each tab text is built.
     */
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";

    //mode buttons
    private ImageView mLeftButton;
    /**
     * These fields hold whichever view currently fills each slot. The animation end handlers
     * reassign them, so code must compare against the fields, not against the views first found in
     * onCreateView.
     */
    private ImageView mRightButton;
    private ImageView mCenterButton;

    //mode string of the selected home combination
    private String mHomeButtonTAG;

    //will store ModeButton coordinates
    private Rect mCenterButtonRect;
    /**
     * Screen rectangles of the three slots, captured once by updateModeUI after layout. Every
     * animation measures its distances, scales and arc from them, so they must be set before
     * shiftLeft or shiftRight runs.
     */
    private Rect mLeftButtonRect;
    private Rect mRightButtonRect;

    /**
     * Layout params of the three slots as first laid out. After a rotation they are handed to the
     * views that now fill each slot, and the side rules are re-pointed at the new center view's
     * id.
     */
    private RelativeLayout.LayoutParams mLeftParams;
    private RelativeLayout.LayoutParams mCenterParams;
    private RelativeLayout.LayoutParams mRightParams;

    /**
     * Chooses which side's animation afterLoading starts and which side updateModeUI checks for a
     * pending disarm; it is only read in this class.
     */
    private Boolean bShiftLeft = true;

    /**
     * While true, updateModeUI returns at once and ignores panel updates; afterLoading clears it.
     */
    private Boolean bLoading = false; // to indicating a loading progress is going on

    /**
     * Parabola factor k in y = k * x squared, where x and y are measured from the center slot's
     * center; see calculateCurveCoeff.
     */
    private float mCurveCoeff; //will calculate in calculateCurveCoeff() function.

    //AreaTextview used for linking textview with a area number;
    static class AreaTextview {
        /**
         * Pairs an area tab view with its 1-based area number. A tap handler can then set
         * mCurrentAreaShown without relying on the tab's position in the list, which differs from
         * the area number when some tabs are hidden.
         */
        public AreaTextview(int area, TextView tv) {
            mTextview = tv;
            mArea = area;
        }

        public TextView mTextview;

        public int mArea;
    }

    /**
     * Built once by updateAreaUI or updateAreaUIByLearned. While it is null those methods try
     * again on the next status update; once it is set they no longer rebuild the tabs.
     */
    private ArrayList<AreaTextview> mAreas = null; // list of all areas, only recreated once

    /**
     * Shared by both side buttons and, in disarm, by the center button. It reads the tapped view's
     * tag to decide which command to build.
     */
    private View.OnClickListener mModeButtonClickListener;

    /**
     * Queue of server mode names to send, head first. doVerifyingPincode posts only the head and
     * removes it after a successful reply, so a two-home combination takes two requests. The list
     * must be non-null before updateModeUI or setupModeChangeCommand run; onCreateView ensures
     * this.
     */
    private ArrayList<String> getModeFromHome;

    /**
     * True while a queue of more than one mode is being sent. PanelStatusListener skips
     * updateModeUI meanwhile, so intermediate panel states do not redraw the buttons.
     */
    private Boolean isMultiHomeCommand = false;

    //region AreaChangedListener
    private ArrayList<AreaChangedListener> mAreaChangedListeners;

    /**
     * Returns the 1-based area selected in the tab row, which is the area the mode buttons act on.
     */
    @Override
    public int getCurrentAreaShown() {
        return mCurrentAreaShown;
    }

    /**
     * Notified with the 1-based area number after a tab tap has already updated mCurrentAreaShown
     * and redrawn the mode buttons.
     */
    public interface AreaChangedListener {
        void onAreaChanged(int area);
    }

    /**
     * Ignores a listener that is already registered. The list is created in onCreateView, so
     * listeners can only be added once the view exists.
     */
    public void addOnAreaChangedListener(AreaChangedListener listener) {
        if (!mAreaChangedListeners.contains(listener)) {
            mAreaChangedListeners.add(listener);
        }
    }

    /**
     * After this, tab taps still update the mode buttons but notify nobody.
     */
    @Override
    public void removeAllOnAreaChangedListener() {
        mAreaChangedListeners.clear();
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each view creation resets to area 1 and to a fresh listener list, so listeners
        // registered against an earlier view are dropped.
        mCurrentAreaShown = 1;

        mAreaChangedListeners = new ArrayList<>();


        // All mode labels are loaded before anything else, because updateModeButtons and the click
        // listener below compare tags against them.
        TAG_ARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_away);
        TAG_DISARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_disarm);
        TAG_HOME = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_home);

        TAG_HOME_A = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1);
        TAG_HOME_AB = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1_2);
        TAG_HOME_AC = UIHelper.INSTANCE.getResString(R.string.v2_security_home_1_3);
        TAG_HOME_B = UIHelper.INSTANCE.getResString(R.string.v2_security_home_2);
        TAG_HOME_BC = UIHelper.INSTANCE.getResString(R.string.v2_security_home_2_3);
        TAG_HOME_C = UIHelper.INSTANCE.getResString(R.string.v2_security_home_3);


        View retView;
        retView = inflater.inflate(R.layout.fragment_home_mode_change_el, container, false);

        //find button text views
        mLeftButtonTextView = retView.findViewById(R.id.left_button_text_view);
        // The side labels keep their layout visibility unless the flavor wants every option
        // labelled.
        mRightButtonTextView = retView.findViewById(R.id.right_button_text_view);
        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
            mLeftButtonTextView.setVisibility(View.VISIBLE);
            mRightButtonTextView.setVisibility(View.VISIBLE);
        }

        mCurrentModeTextview = retView.findViewById(R.id.current_mode_textview);
        mArea1Textview = retView.findViewById(R.id.area1_text_view);
        mArea2Textview = retView.findViewById(R.id.area2_text_view);
        mArea3Textview = retView.findViewById(R.id.area3_text_view);
        mArea4Textview = retView.findViewById(R.id.area4_text_view);
        mArea5Textview = retView.findViewById(R.id.area5_text_view);

        mHomeSelect = retView.findViewById(R.id.home_select);
        mGSMDisplay = retView.findViewById(R.id.gsm_display);
        mPanelStatusIcon = retView.findViewById(R.id.panel_status_icon);

        //Set text for Area texview. e.g: Area 1
        mAreasBlock = retView.findViewById(R.id.areas);
        // Each label is the localized area word, a space and the number, for example "Area 3".
        String mArea1 = getResources().getString(R.string.v2_area) + " " + AREA1;
        String mArea2 = getResources().getString(R.string.v2_area) + " " + AREA2;
        String mArea3 = getResources().getString(R.string.v2_area) + " " + AREA3;
        String mArea4 = getResources().getString(R.string.v2_area) + " " + AREA4;
        String mArea5 = getResources().getString(R.string.v2_area) + " " + AREA5;

        mArea1Textview.setText(mArea1);
        mArea2Textview.setText(mArea2);
        mArea3Textview.setText(mArea3);
        mArea4Textview.setText(mArea4);
        mArea5Textview.setText(mArea5);

        // The saved home mask is loaded first. The queue is built only if it does not exist yet,
        // so an existing queue survives when the view is recreated for the same fragment instance.
        initPanelMode();
        if (getModeFromHome == null) {
            setPanelMode();
        }

        // mHomeButtonTAG holds the server mode name of the chosen combination; for example, mask 3
        // gives HOME_AB. The animation end handlers turn it into a label when the home button
        // lands in the center.
        mHomeButtonTAG = homeModeBitToStr(bitHomeArm);

        // Update sim card status
        setMPanelOnlineListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                updateSimIcon();
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    updateSimIcon();
                }
            }
        });

        // Update gsm status
        setMPanelGSMListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                LogUtils.INSTANCE.d("climax.4secure", "GSM level = " + PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM());
                updateGSMIcon();
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    updateGSMIcon();
                }
            }
        });

        // Start Live updating area status, gsm status, and panel status
        startPollingPanelStatusCenterPeriodically(null);

        // Start Live updating panel online status
        startPollingPanelOnlineCenterPeriodically(null);


        mCenterButton = retView.findViewById(R.id.center_button);
        mRightButton = retView.findViewById(R.id.right_button);
        mLeftButton = retView.findViewById(R.id.left_button);

        // The params are captured from the original views so each slot keeps its own params when
        // the animation moves views between slots.
        mLeftParams = (RelativeLayout.LayoutParams) mLeftButton.getLayoutParams();
        mCenterParams = (RelativeLayout.LayoutParams) mCenterButton.getLayoutParams();
        mRightParams = (RelativeLayout.LayoutParams) mRightButton.getLayoutParams();


        //Call back for before go to PIN code, safety check here
        mModeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing from arm to home is blocked unless the flavor allows it
                if (mCurrentModeTextview.getText().equals(TAG_ARM) && v.getTag().equals(TAG_HOME)) {
                    // A tap on home while the screen shows arm is refused with a dialog unless the
                    // flavor allows it. The test uses the displayed text, not the cached panel.
                    if (FlavorFactory.getFlavorInstance().isAllowArmToHome() == false) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);

                        Dialog dialog = builder.create();
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        // Like every dialog here, it is registered in the base class's dialog list
                        // before it is shown.
                        getMDialogs().add(dialog);

                        dialog.show();
                        return;
                    }
                }


                // The queue must be built before either path below, because doVerifyingPincode
                // sends its head.
                setupModeChangeCommand(v);
                // Using fingerprinter login so no need pincode
                if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                    // Fingerprint login skips the PIN pad and passes an empty PIN, which
                    // doVerifyingPincode leaves out of the request.
                    doVerifyingPincode(String.valueOf(mCurrentAreaShown), v, "");
                } else {

                    showPinCodeUI(v);
                }
            }
        };

        // Starts in the disarm layout so the buttons have tags, images and click listeners before
        // any panel data arrives. The status handlers also use those click listeners as a ready
        // flag.
        updateModeButtons(TAG_DISARM);


        // With the learned-area flavor, tabs are shown only for areas that have devices, which
        // needs a device request after each status update.
        if (FlavorFactory.getFlavorInstance().isShowingAreaByLearned()) {
            setMPanelStatusListener(new PanelStatusListenerShowAreaByLearned(this));
        } else {
            setMPanelStatusListener(new PanelStatusListener(this));
        }

        //Add Home SelectListener here
        if(mHomeSelect != null) {
            mHomeSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHomeSelectDialog();
                }
            });
        }


        return retView;
    }

    /**
     * Builds the picker once and shows it. Later calls re-show the same dialog, whose check boxes
     * keep the state they had when it was last closed; the boxes are primed from bitHomeArm only
     * on the first build.
     */
    private void showHomeSelectDialog() {

        if(homeSelectDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            View convertView = (View) getActivity().getLayoutInflater().inflate(R.layout.home_dialog, null);
            alertDialog.setView(convertView);


            // The dialog is shown before the check boxes are looked up. The confirm handler only
            // runs later, after they are set.
            homeSelectDialog = alertDialog.show();

            cbHome1 = (CheckBox) convertView.findViewById(R.id.checkBoxHome1);
            cbHome2 = (CheckBox) convertView.findViewById(R.id.checkBoxHome2);
            cbHome3 = (CheckBox) convertView.findViewById(R.id.checkBoxHome3);

            TextView btnHomeSelect = (TextView) convertView.findViewById(R.id.btn_home_select);
            if (btnHomeSelect != null) {
                btnHomeSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Worked example: with homes 1 and 3 checked, 1 | 4 = 5, which
                        // homeModeBitToStr turns into HOME_AC.
                        int newHome = 0;
                        if (cbHome1 != null && cbHome1.isChecked()) {
                            newHome = newHome | HOME_ARM_1;
                        }
                        if (cbHome2 != null && cbHome2.isChecked()) {
                            newHome = newHome | HOME_ARM_2;
                        }
                        if (cbHome3 != null && cbHome3.isChecked()) {
                            newHome = newHome | HOME_ARM_3;
                        }

                        // An empty selection is refused by re-checking home 1 and keeping the
                        // dialog open. A valid selection updates the mask, the home label source
                        // and the preferences, but the command queue is only rebuilt at the next
                        // home tap, through setupModeChangeCommand.
                        if (newHome != 0) {
                            bitHomeArm = newHome;
                            mHomeButtonTAG = homeModeBitToStr(bitHomeArm);
                            savePanelMode();
                            homeSelectDialog.dismiss();
                        } else {
                            if (cbHome1 != null) {
                                cbHome1.setChecked(true); // Select home 1 if don't select any
                            }
                        }
                    }
                });
            }

            if (cbHome1 != null) {
                cbHome1.setChecked(isHome1Selcted());
            }
            if (cbHome2 != null) {
                cbHome2.setChecked(isHome2Selcted());
            }
            if (cbHome3 != null) {
                cbHome3.setChecked(isHome3Selcted());
            }
        }else{
            homeSelectDialog.show();
        }


    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * initPanelMode on a later view sees the new value.
     */
    private void savePanelMode() {
        SharedPreferences prefs = getActivity().getSharedPreferences("PanelMode", 0); // 0 - for private mode
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(HOME_ARM, bitHomeArm);
        editor.apply();
    }

    private void initPanelMode() {
        //same as savePanelMode, read data using SharedPreferences
        SharedPreferences prefs = getActivity().getSharedPreferences("PanelMode", 0); // 0 - for private mode
        // With nothing saved yet, the mask defaults to home 1 alone.
        bitHomeArm = prefs.getInt(HOME_ARM, HOME_ARM_1);
    }

    /**
     * Rebuilds the queue from the tapped button's tag. Disarm and arm each give one entry, while
     * any other tag rebuilds the queue from bitHomeArm through setPanelMode, which replaces the
     * list object.
     */
    private void setupModeChangeCommand(View v) {
        getModeFromHome.clear();
        if (v.getTag().equals(TAG_DISARM)) {
            getModeFromHome.add(Panel.Companion.getDISARM());
        } else if (v.getTag().equals(TAG_ARM)) {
            getModeFromHome.add(Panel.Companion.getARM());
        } else {
            setPanelMode();
        }
        // More than one entry means the home combination needs several requests; for example,
        // HOME_AB sends HOME_A and then HOME_B.
        isMultiHomeCommand = getModeFromHome.size() > 1;
    }

    /**
     * Turns bitHomeArm into the list of single modes to send. A one-home mask gives one entry, a
     * two-home mask gives its two single homes in A, B, C order, and mask 7 gives ARM. For
     * example, mask 6 maps to HOME_BC and yields HOME_B then HOME_C.
     */
    private void setPanelMode() {
        // modes to send one after another for the selected home combination
        getModeFromHome = new ArrayList<>();

        // Mask 0 leaves an empty queue, so doVerifyingPincode sends nothing.
        if (bitHomeArm == 0) return;

        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_A())) {
            getModeFromHome.add(Panel.Companion.getHOME_A());
        }
        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_B())) {
            getModeFromHome.add(Panel.Companion.getHOME_B());
        }
        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_C())) {
            getModeFromHome.add(Panel.Companion.getHOME_C());
        }

        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_AB())) {
            getModeFromHome.add(Panel.Companion.getHOME_A());
            getModeFromHome.add(Panel.Companion.getHOME_B());
        }
        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_AC())) {
            getModeFromHome.add(Panel.Companion.getHOME_A());
            getModeFromHome.add(Panel.Companion.getHOME_C());
        }
        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getHOME_BC())) {
            getModeFromHome.add(Panel.Companion.getHOME_B());
            getModeFromHome.add(Panel.Companion.getHOME_C());
        }
        if (homeModeBitToStr(bitHomeArm).equals(Panel.Companion.getARM())) {
            getModeFromHome.add(Panel.Companion.getARM());
        }
    }

    /**
     * Bit tests on the saved mask, used to prime the home check boxes; for example, mask 5 selects
     * homes 1 and 3.
     */
    private boolean isHome1Selcted() {
        return ((bitHomeArm & HOME_ARM_1) != 0) ? true : false;
    }

    private boolean isHome2Selcted() {
        return ((bitHomeArm & HOME_ARM_2) != 0) ? true : false;
    }

    private boolean isHome3Selcted() {
        return ((bitHomeArm & HOME_ARM_3) != 0) ? true : false;
    }

    /**
     * Reverse of homeModeBitToStr: it tries masks 1 to 7 in order and returns the first whose name
     * equals strMode, or 0 when none does. For example, HOME_BC returns 6.
     */
    private int homeModeStrToBit(String strMode) {
        int i = HOME_ARM_1;
        while (i <= FULL_ARM) {
            if (homeModeBitToStr(i).equals(strMode)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Looks the mask up in a table indexed by its value: 1 is home A, 2 home B, 3 homes A and B, 4
     * home C, 5 A and C, 6 B and C, and 7 arm. Index 0 and masks above 7 give an empty string.
     */
    private String homeModeBitToStr(int nModeBit) {
        String[] homeMode = {"", Panel.Companion.getHOME_A(), Panel.Companion.getHOME_B(), Panel.Companion.getHOME_AB(),
                Panel.Companion.getHOME_C(), Panel.Companion.getHOME_AC(), Panel.Companion.getHOME_BC(), Panel.Companion.getARM()};

        return (nModeBit <= FULL_ARM) ? homeMode[nModeBit] : "";
    }

    /**
     * Builds the area tabs once from the panel's area count N: the first N children are shown and
     * bound to areas 1 to N. If N is 0 or exceeds the number of children, nothing is built and
     * mAreas stays null, so the next status update tries again.
     */
    private void updateAreaUI() {
        Panel p = PanelCenter.Companion.getInstace().getPanel();
        if (mAreasBlock != null && mAreas == null) {//each device only hold 1 mAreasBlock

            int totalNumberOfAreas = p.getMNumberOfAreas(); // how many areas this device has
            int numberOfAreaButtons = mAreasBlock.getChildCount();// how many buttons are there in UI

            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= numberOfAreaButtons) {

                mAreas = new ArrayList<>();

                for (int i = 0; i < totalNumberOfAreas; i++) {
                    mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                    mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    // The last of several tabs gets the right-edge background; a single tab gets
                    // the center background below instead.
                    if (i == totalNumberOfAreas - 1 && totalNumberOfAreas != 1) {// the last one and more than one
                        mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                    }
                }

                // in case only 1 area
                if (totalNumberOfAreas == 1) {
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_center));
                }

                //set area selection
                for (int i = 0; i < totalNumberOfAreas; i++) {
                    // The captured index tells each listener its own tab. The loop bound inside
                    // the listener is the panel count read when the tabs were built.
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //unselect all
                            for (int j = 0; j < totalNumberOfAreas; j++) {
                                // A tap deselects every tab and selects this one. It then switches
                                // the shown area, redraws the mode buttons for that area's mode,
                                // and tells the area listeners.
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            //select myself
                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;


                            updateModeUI();


                            for (AreaChangedListener l : mAreaChangedListeners) {
                                l.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                //select the first one after UI initialized.
                mAreas.get(0).mTextview.setSelected(true);
            }
        }
    }

    /**
     * Like updateAreaUI, except a tab is shown only when DevicesCenter holds at least one device
     * for that area, and other tabs are set to GONE. List position no longer equals area number:
     * with devices only in areas 2 and 3, mAreas holds areas 2 and 3 at positions 0 and 1. Unlike
     * updateAreaUI, it refreshes the mode buttons on every call once they are ready.
     */
    private void updateAreaUIByLearned() {

        Panel p = PanelCenter.Companion.getInstace().getPanel();
        DevicesCenter devicesCenter = DevicesCenter.getInstace();
        if (mAreasBlock != null && mAreas == null) {//each device only hold 1 mAreasBlock

            int totalNumberOfAreas = p.getMNumberOfAreas(); // how many areas this device has
            int numberOfAreaButtons = mAreasBlock.getChildCount();// how many buttons are there in UI

            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= numberOfAreaButtons) {

                mAreas = new ArrayList<>();

                for (int i = 0; i < totalNumberOfAreas; i++) {

                    if (devicesCenter.getDevicesByArea(String.valueOf(i + 1)).size() > 0) {
                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                        mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    } else {
                        mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                    }
                }

                if (mAreas.size() == 1) {// only one area
                    // The last shown tab takes the single-tab or right-edge background depending
                    // on how many areas have devices.
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_only_one));
                } else if (mAreas.size() > 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                }

                //set area selection
                for (int i = 0; i < mAreas.size(); i++) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //unselect all
                            for (int j = 0; j < mAreas.size(); j++) {
                                mAreas.get(j).mTextview.setSelected(false);
                            }
                            //select myself
                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;


                            updateModeUI();


                            for (AreaChangedListener l : mAreaChangedListeners) {
                                l.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                //select the first one after UI initialized.
                if (!mAreas.isEmpty()) {
                    // This only highlights the first shown tab; mCurrentAreaShown keeps its value
                    // until a tab is tapped.
                    mAreas.get(0).mTextview.setSelected(true);
                }
            }
        }

        // Click listeners exist only after updateModeButtons and are removed while an animation
        // runs, so this also skips redraws during a rotation.
        if (mLeftButton.hasOnClickListeners() == true) {// has ever be called by setPanelStatusListener -> mLeftButton.hasOnClickListeners()
            updateModeUI();
        }

    }

    /**
     * Starts the rotation that brings the left button to the center. All six listeners are removed
     * so no tap or touch lands mid-animation. The labels and area tabs stay hidden or disabled
     * until updateModeButtons restores them at the end.
     */
    private void changeModeForLeftButton() {
        shiftRight(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
            mLeftButtonTextView.setVisibility(View.INVISIBLE);
            mRightButtonTextView.setVisibility(View.INVISIBLE);
        }

        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        // Disable area block during animation
        mAreasBlock.setEnabled(false);
    }

    /**
     * Mirror of changeModeForLeftButton for the right button; it animates with shiftLeft.
     */
    private void changeModeForRightButton() {
        shiftLeft(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
            mLeftButtonTextView.setVisibility(View.INVISIBLE);
            mRightButtonTextView.setVisibility(View.INVISIBLE);
        }

        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        // Disable area block during animation
        mAreasBlock.setEnabled(false);
    }


    /**
     * The flavor picks the PIN layout, and the layout id picks the dialog: the four-bullet pad in
     * an AlertDialog, or a full-screen translucent dialog with a variable-length pad. Any other
     * layout id shows nothing. A back press cancels the dialog, but an outside tap does not.
     */
    private void showPinCodeUI(final View modeButton) {
        int pinCodeResId = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID();
        final View v = this.getActivity().getLayoutInflater().inflate(pinCodeResId, null);

        Dialog dialog = null;

        switch (pinCodeResId) {
            case R.layout.fragment_pin_code:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setView(v);

                dialog = builder.create();
                initPinCodeUI(v, dialog, modeButton);
                break;
            case R.layout.fragment_pin_code_2:
                dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);// show full screen
                dialog.setContentView(v);
                // Stretches the window over the whole screen; requireNonNull throws at once if the
                // dialog has no window.
                Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                initPinCodeUI2(v, dialog, modeButton);
                break;
        }

        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            getMDialogs().add(dialog);

            dialog.show();
        }
    }

    /**
     * Fixed four-digit pad: each digit fills the next bullet, and the fourth digit triggers
     * verification.
     */
    private void initPinCodeUI(View v, final Dialog dialog, final View modeButton) {

        final ImageView bullet1, bullet2, bullet3, bullet4;
        final ImageView[] bullets;
        final TextView b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel;
        final ImageView back;

        bullet1 = v.findViewById(R.id.bullet1);
        bullet2 = v.findViewById(R.id.bullet2);
        bullet3 = v.findViewById(R.id.bullet3);
        bullet4 = v.findViewById(R.id.bullet4);
        bullets = new ImageView[]{bullet1, bullet2, bullet3, bullet4};

        b1 = v.findViewById(R.id.button1);
        b2 = v.findViewById(R.id.button2);
        b3 = v.findViewById(R.id.button3);
        b4 = v.findViewById(R.id.button4);
        b5 = v.findViewById(R.id.button5);
        b6 = v.findViewById(R.id.button6);
        b7 = v.findViewById(R.id.button7);
        b8 = v.findViewById(R.id.button8);
        b9 = v.findViewById(R.id.button9);
        b0 = v.findViewById(R.id.button0);
        cancel = v.findViewById(R.id.buttonC);
        back = v.findViewById(R.id.buttonB);

        View.OnClickListener clickListener = new View.OnClickListener() {
            // code holds the digits typed so far, and currentBullet is the bullet the next digit
            // will fill. Both live in the listener, so each new dialog starts empty.
            private String code = "";
            private ImageView currentBullet = bullets[code.length()];

            @Override
            public void onClick(View view) {
                if (view == b1 && code.length() < bullets.length) {
                    code += "1";
                } else if (view == b2 && code.length() < bullets.length) {
                    code += "2";
                } else if (view == b3 && code.length() < bullets.length) {
                    code += "3";
                } else if (view == b4 && code.length() < bullets.length) {
                    code += "4";
                } else if (view == b5 && code.length() < bullets.length) {
                    code += "5";
                } else if (view == b6 && code.length() < bullets.length) {
                    code += "6";
                } else if (view == b7 && code.length() < bullets.length) {
                    code += "7";
                } else if (view == b8 && code.length() < bullets.length) {
                    code += "8";
                } else if (view == b9 && code.length() < bullets.length) {
                    code += "9";
                } else if (view == b0 && code.length() < bullets.length) {
                    code += "0";
                } else if (view == cancel) {
                    dialog.dismiss();
                } else if (view == back) {
                    // Back removes the last digit and clears its bullet, leaving currentBullet on
                    // that bullet so the next digit refills it. For example, with 3 digits typed,
                    // back clears bullet 3 and code drops to 2 digits.
                    if (code.length() > 0) {
                        currentBullet = bullets[code.length() - 1];
                        code = code.substring(0, code.length() - 1);
                        currentBullet.setImageResource(R.drawable.pw_input);
                    }
                }

                // After a digit, the current bullet is filled and the pointer moves on. After the
                // fourth digit the pointer stays on the last bullet.
                if (code.length() <= bullets.length) {
                    if (view != cancel && view != back) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);
                        if (code.length() < bullets.length) {
                            currentBullet = bullets[code.length()];
                        }
                    }

                }

                // Verification goes through a Timer with a 1 ms delay. VerifyingPincodeTimerTask
                // then hops back to the UI thread to close this dialog and send the request.
                if (code.length() == bullets.length) {
                    new Timer(false).schedule(new VerifyingPincodeTimerTask(ElkronModeChangeFragment.this, dialog, modeButton, code, getModeFromHome), 1L);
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
        cancel.setOnClickListener(clickListener);
        back.setOnClickListener(clickListener);
    }

    /**
     * Variable-length pad for the full-screen layout. The edit text only mirrors the typed code;
     * setShowSoftInputOnFocus(false) stops the system keyboard from opening on focus, so digits
     * come only from the on-screen keys.
     */
    private void initPinCodeUI2(View root, final Dialog dialog, final View modeButton) {
        EditText pinCodeEditText = root.findViewById(R.id.pin_code_edit_text);
        pinCodeEditText.setShowSoftInputOnFocus(false);

        ImageView clearPinCodeImageView = root.findViewById(R.id.pin_code_clear_image_view);
        final TextView b1, b2, b3, b4, b5, b6, b7, b8, b9, b0, cancel;
        final TextView ok;

        b1 = root.findViewById(R.id.button1);
        b2 = root.findViewById(R.id.button2);
        b3 = root.findViewById(R.id.button3);
        b4 = root.findViewById(R.id.button4);
        b5 = root.findViewById(R.id.button5);
        b6 = root.findViewById(R.id.button6);
        b7 = root.findViewById(R.id.button7);
        b8 = root.findViewById(R.id.button8);
        b9 = root.findViewById(R.id.button9);
        b0 = root.findViewById(R.id.button0);
        cancel = root.findViewById(R.id.buttonC);
        ok = root.findViewById(R.id.buttonB);
        ok.setEnabled(false);

        View.OnClickListener clickListener = new View.OnClickListener() {
            private String code = "";
            // The accepted length runs from 4 up to the flavor's pincodeDigits; for example, with
            // 6 the user may confirm 4, 5 or 6 digits.
            private final int pinCodeDigitsMin = 4,
                    pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits();

            @Override
            public void onClick(View view) {
                if (view == b1 && code.length() < pinCodeDigits) {
                    code += "1";
                } else if (view == b2 && code.length() < pinCodeDigits) {
                    code += "2";
                } else if (view == b3 && code.length() < pinCodeDigits) {
                    code += "3";
                } else if (view == b4 && code.length() < pinCodeDigits) {
                    code += "4";
                } else if (view == b5 && code.length() < pinCodeDigits) {
                    code += "5";
                } else if (view == b6 && code.length() < pinCodeDigits) {
                    code += "6";
                } else if (view == b7 && code.length() < pinCodeDigits) {
                    code += "7";
                } else if (view == b8 && code.length() < pinCodeDigits) {
                    code += "8";
                } else if (view == b9 && code.length() < pinCodeDigits) {
                    code += "9";
                } else if (view == b0 && code.length() < pinCodeDigits) {
                    code += "0";
                } else if (view == cancel) {
                    dialog.dismiss();
                } else if (view == ok && code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    new Timer(false).schedule(new VerifyingPincodeTimerTask(ElkronModeChangeFragment.this, dialog, modeButton, code, getModeFromHome), 1L);
                } else if (view == clearPinCodeImageView) {
                    pinCodeEditText.getText().clear();
                    code = "";
                    ok.setEnabled(false);
                }

                // The field is refreshed after every key except cancel and OK, which leave it as
                // it is.
                if (view != cancel && view != ok) {
                    pinCodeEditText.setText(code);
                }

                // OK is enabled once the length enters the range, and it is disabled again only by
                // the clear key.
                if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                    ok.setEnabled(true);
                }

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
        cancel.setOnClickListener(clickListener);
        ok.setOnClickListener(clickListener);
        clearPinCodeImageView.setOnClickListener(clickListener);
    }


    /**
     * Carries a typed PIN from the pad to doVerifyingPincode. Weak references keep the pending
     * task from holding the fragment, dialog or button alive. If any of them is gone, or the
     * fragment is detached, the request is skipped.
     */
    private static class VerifyingPincodeTimerTask extends TimerTask {
        private final WeakReference<ElkronModeChangeFragment> mContext;
        private final WeakReference<Dialog> mDialogWeakReference;
        private final WeakReference<View> mModeButtonWeakReference;
        private String mCode = "";
        private ArrayList<String> getMode;

        public VerifyingPincodeTimerTask(ElkronModeChangeFragment context, Dialog dialog, View modeButton, String code, ArrayList<String> mode) {
            mContext = new WeakReference<>(context);
            mDialogWeakReference = new WeakReference<>(dialog);
            mModeButtonWeakReference = new WeakReference<>(modeButton);
            mCode = code;
            getMode = mode;
        }

        @Override
        public void run() {
            // The TimerTask runs on the Timer's own thread, so the UI work is posted to the UI
            // thread.
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Dialog d = mDialogWeakReference.get();
                    if (d != null) {
                        d.dismiss();
                    }

                    ElkronModeChangeFragment fragment = mContext.get();
                    View modeButton = mModeButtonWeakReference.get();
                    if (fragment != null && fragment.isAdded() && modeButton != null) {
                        // The area is read from the fragment at run time, not captured when the
                        // PIN was typed.
                        fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), modeButton, mCode);
                    }
                }
            });
        }
    }

    /**
     * Sends the head of getModeFromHome for the given area; an empty queue sends nothing. On
     * success the head is removed and the next entry is sent with the same PIN, so a HOME_AB queue
     * makes two requests. When the queue empties, the animation for the tapped side button starts.
     * Failures show a message chosen by the server's code and may reopen the PIN pad.
     */
    private void doVerifyingPincode(String currentAreaShown, final View modeButton, final String pincode) {

        if (getModeFromHome.size() == 0) return;
        String modeParam = getModeFromHome.get(0);

        JSONObject params = new JSONObject();
        // The pincode field is added only without fingerprint login.
        if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
            try {
                params.put("area", currentAreaShown);
                params.put("mode", modeParam);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        } else {
            try {
                params.put("area", currentAreaShown);
                params.put("mode", modeParam);
                params.put("pincode", pincode);
            } catch (JSONException e) {
                Helper.logExecptionStackTrace(e);
            }
        }

        // Posted through the base class with the session token; replies arrive in the two
        // listeners below.
        sendRESTCommand(
            HomePortalCommands.INSTANCE.getPANEL_MODE_POST(),
            GlobalInfo.INSTANCE.getSToken(),
            params,
            new VolleyResponseListener(this, true) {

                @Override
                public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {

                    // The base helper decides success and shows its own toast for a failed reply.
                    boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                    ElkronModeChangeFragment fragment = (ElkronModeChangeFragment) referencedFragment;

                    if (result == true) {
                        if (getModeFromHome.size() >= 1) {
                            getModeFromHome.remove(0);

                            // Each further entry is sent only after the previous reply succeeded.
                            // A failed reply removes nothing and sends nothing more.
                            if (getModeFromHome.size() != 0) {
                                if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                                    doVerifyingPincode(String.valueOf(mCurrentAreaShown), modeButton, "");
                                } else {
                                    fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), modeButton, pincode);
                                }
                            } else {
                                // With the queue empty, the multi-command flag is cleared. An
                                // animation starts only if the tapped view is still in the left or
                                // right slot; any other view, such as the center button, starts
                                // none.
                                fragment.isMultiHomeCommand = false;
                                if (modeButton == fragment.mLeftButton) {
                                    fragment.changeModeForLeftButton();
                                } else if (modeButton == fragment.mRightButton) {
                                    fragment.changeModeForRightButton();
                                }
                            }
                        }
                    } else {
                        // If the code or message field is missing, it stays empty, so only a reply
                        // whose code is 996 shows the server's message.
                        String code = "", message = "";
                        try {
                            code = responseJsonObject.getString("code");
                            message = responseJsonObject.getString("message");
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }

                        if (code.equals("996")) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });

                            Dialog dialog = builder.create();
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            fragment.getMDialogs().add(dialog);

                            dialog.show();
                        }
                    }
                }
            },
            new VolleyErrorListener(this, true, HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {

                @Override
                public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {

                    // This handling runs only when the base URL contains v2; otherwise nothing is
                    // shown here.
                    if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                        ElkronModeChangeFragment fragment = (ElkronModeChangeFragment) referencedFragment;

                        // A 400 reply with a body is parsed as a JSON map. Codes 996, 995, 992 and
                        // 997 each show their own message, and any other code, or a body without a
                        // code, shows nothing. Replies without a network response, or with another
                        // status, fall to the timeout message below.
                        if ((volleyError.networkResponse != null) && (volleyError.networkResponse.statusCode == 400)) {
                            if (volleyError.networkResponse.data != null) {
                                try {
                                    String body = new String(volleyError.networkResponse.data, "UTF-8");
                                    // Gson parses JSON strings into String values in the map,
                                    // which the casts below expect.
                                    Map<String, Object> bodyMap = new Gson().fromJson(body, Map.class);

                                    if (bodyMap != null) {
                                        LogUtils.INSTANCE.d("climax.4secure", "[ElkronModeChangeFragment][doVerifyingPincode] body json = " + bodyMap);
                                        if(bodyMap.containsKey("code")) {
                                            String code = (String) bodyMap.get("code");
                                            String message = (String) bodyMap.get("message");

                                            if (code.equals("996")) {
                                                // Show alert dialog
                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                                                // For 996 the reply is acknowledged with a fixed
                                                // resource message rather than the server's text,
                                                // and the PIN pad is not reopened.
                                                builder.setMessage(R.string.v2_mg_command_error_control_failed);
                                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                    }
                                                });

                                                Dialog dialog = builder.create();
                                                dialog.setCancelable(true);
                                                dialog.setCanceledOnTouchOutside(true);
                                                fragment.getMDialogs().add(dialog);

                                                dialog.show();
                                            }else if (code.equals("995")) {
                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                                                builder.setMessage(R.string.v2_security_mode_change_fault);
                                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Retrying reopens the PIN pad only without
                                                        // fingerprint login, since fingerprint login sends
                                                        // no PIN.
                                                        if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                                                            showPinCodeUI(modeButton);
                                                        }
                                                    }
                                                });
                                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                    }
                                                });

                                                Dialog dialog = builder.create();
                                                dialog.setCancelable(true);
                                                dialog.setCanceledOnTouchOutside(true);
                                                fragment.getMDialogs().add(dialog);

                                                dialog.show();
                                            } else if (code.equals("992")) {
                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                                                builder.setMessage(R.string.v2_mg_pin_wrong);
                                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // For 992 the pad is reopened whatever the login
                                                        // method.
                                                        showPinCodeUI(modeButton);
                                                    }
                                                });

                                                Dialog dialog = builder.create();
                                                dialog.setCancelable(true);
                                                dialog.setCanceledOnTouchOutside(true);
                                                fragment.getMDialogs().add(dialog);

                                                dialog.show();
                                            } else if (code.equals("997")) {
                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                                                builder.setMessage(R.string.v2_mg_action_timeout);
                                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                                                            showPinCodeUI(modeButton);
                                                        }
                                                    }
                                                });
                                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                    }
                                                });

                                                Dialog dialog = builder.create();
                                                dialog.setCancelable(true);
                                                dialog.setCanceledOnTouchOutside(true);
                                                fragment.getMDialogs().add(dialog);

                                                dialog.show();
                                            }
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Network failures and statuses other than 400 show the timeout
                            // message and offer the PIN pad again.
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getContext());
                            builder.setMessage(R.string.v2_mg_action_timeout);
                            builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (!GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                                        showPinCodeUI(modeButton);
                                    }
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });

                            Dialog dialog = builder.create();
                            dialog.setCancelable(true);
                            dialog.setCanceledOnTouchOutside(true);
                            fragment.getMDialogs().add(dialog);

                            dialog.show();
                        }
                    }
                }
            },
            true, null);
    }

    /**
     * Redraws the three buttons for the shown area's mode from the cached panel. It does nothing
     * while loading. It also does nothing while commands are pending and the button on the side
     * chosen by bShiftLeft carries the disarm tag.
     */
    private void updateModeUI() {

        if (bLoading == true) {
            //If panel model is loading, don't update, ignore the panel update.
            return;
        }

        //While a mode command list is pending, don't update UI when the disarm button is the pending target
        if (getModeFromHome.size() != 0) {

            if ((bShiftLeft == true) && (mLeftButton.getTag().equals(TAG_DISARM))) {
                return;
            }

            if ((bShiftLeft == false) && (mRightButton.getTag().equals(TAG_DISARM))) {
                return;
            }
        }

        // getGlobalVisibleRect gives screen coordinates, which only mean something after layout,
        // so they are captured here on the first update rather than in onCreateView.
        if (mCenterButtonRect == null) {//initiate coordinate data for animation
            mCenterButtonRect = new Rect();
            mLeftButtonRect = new Rect();
            mRightButtonRect = new Rect();
            mCenterButton.getGlobalVisibleRect(mCenterButtonRect);
            mLeftButton.getGlobalVisibleRect(mLeftButtonRect);
            mRightButton.getGlobalVisibleRect(mRightButtonRect);
            calculateCurveCoeff();
        }

        Panel p = PanelCenter.Companion.getInstace().getPanel();

        // Index 0 is read unconditionally, so the cached panel must hold at least one area mode.
        String currentPanelMode = p.getMAreaModes().get(0).getMMode();

        String currentShownModeText = "";

        //Only update button state according to currentPanelMode: Don't touch homebutton tag, animation set it.
        int areaIndex = mCurrentAreaShown - 1;//index vs area

        // An area number outside the panel's count leaves the text empty; updateModeButtons then
        // takes its home branch and shows an empty label.
        if (areaIndex < 0 || areaIndex >= p.getMNumberOfAreas()) {
            // selected area does not exist on this panel
        } else {
            currentPanelMode = p.getMAreaModes().get(areaIndex).getMMode();
            currentShownModeText = mapModeToResourceString(currentPanelMode);
        }

        mCurrentModeTextview.setText(currentShownModeText);
        LogUtils.INSTANCE.v("climax.4secure", "[MODECHANGE] read panel.area1Mode is " + currentShownModeText);

        updateModeButtons(currentShownModeText);
    }

    // Map server's mode result to UI's resource string
    private String mapModeToResourceString(String modeName) {
        // Maps a server mode name to its label. Arm and disarm map directly, and names containing
        // home_ map to one of the six home labels, with any unmatched home_ name falling to home
        // 3. Anything else gives an empty string.
        String retVal = "";
        if (modeName.equals(Panel.Companion.getARM())) {
            retVal = TAG_ARM;
        } else if (modeName.equals(Panel.Companion.getDISARM())) {
            retVal = TAG_DISARM;
        } else if (modeName.contains("home_")) {
            if (modeName.equals(Panel.Companion.getHOME_A())) {
                retVal = TAG_HOME_A;
            } else if (modeName.equals(Panel.Companion.getHOME_AB())) {
                retVal = TAG_HOME_AB;
            } else if (modeName.equals(Panel.Companion.getHOME_AC())) {
                retVal = TAG_HOME_AC;
            } else if (modeName.equals(Panel.Companion.getHOME_B())) {
                retVal = TAG_HOME_B;
            } else if (modeName.equals(Panel.Companion.getHOME_BC())) {
                retVal = TAG_HOME_BC;
            } else {
                retVal = TAG_HOME_C;
            }
        }
        return retVal;
    }

    /**
     * Sets tags, images, labels and listeners for the given displayed mode; the center button
     * holds the current mode and the sides hold the two targets. Disarm puts home left and arm
     * right, and arm puts disarm left and home right. Any other text, a home label or empty, puts
     * arm left and disarm right.
     */
    private void updateModeButtons(String currentShownMode) {

        if (currentShownMode.equals(TAG_DISARM)) {
            mLeftButton.setTag(TAG_HOME);
            mCenterButton.setTag(TAG_DISARM);
            mRightButton.setTag(TAG_ARM);

            mLeftButton.setImageResource(R.drawable.mode_home_off);
            mCenterButton.setImageResource(R.drawable.mode_disarm_on);
            mRightButton.setImageResource(R.drawable.mode_arm_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_HOME);
                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_ARM);
            }

            if (FlavorFactory.getFlavorInstance().isHideModeChangeText()) {
                mCurrentModeTextview.setVisibility(View.INVISIBLE);
            } else {
                mCurrentModeTextview.setVisibility(View.VISIBLE);
            }

            mCurrentModeTextview.setTextColor(Color.parseColor("#7ed321"));
            mCurrentModeTextview.setText(TAG_DISARM);

        } else if (currentShownMode.equals(TAG_ARM)) {
            mLeftButton.setTag(TAG_DISARM);
            mCenterButton.setTag(TAG_ARM);
            mRightButton.setTag(TAG_HOME);

            mLeftButton.setImageResource(R.drawable.mode_disarm_off);
            mCenterButton.setImageResource(R.drawable.mode_arm_on);
            mRightButton.setImageResource(R.drawable.mode_home_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_DISARM);
                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_HOME);
            }

            if (FlavorFactory.getFlavorInstance().isHideModeChangeText()) {
                mCurrentModeTextview.setVisibility(View.INVISIBLE);
            } else {
                mCurrentModeTextview.setVisibility(View.VISIBLE);
            }

            mCurrentModeTextview.setTextColor(Color.parseColor("#d0021b"));
            mCurrentModeTextview.setText(TAG_ARM);
        } else {
            //Any home mode: the text shows which home combination is active
            mLeftButton.setTag(TAG_ARM);
            mCenterButton.setTag(TAG_HOME);
            mRightButton.setTag(TAG_DISARM);

            mLeftButton.setImageResource(R.drawable.mode_arm_off);
            mCenterButton.setImageResource(R.drawable.mode_home_on);
            mRightButton.setImageResource(R.drawable.mode_disarm_off);

            if (FlavorFactory.getFlavorInstance().isShowAllModeChangeText()) {
                mLeftButtonTextView.setVisibility(View.VISIBLE);
                mLeftButtonTextView.setText(TAG_ARM);
                mRightButtonTextView.setVisibility(View.VISIBLE);
                mRightButtonTextView.setText(TAG_DISARM);
            }

            // Each mode has its own label color, and this branch always shows the label whatever
            // isHideModeChangeText says.
            mCurrentModeTextview.setVisibility(View.VISIBLE);

            mCurrentModeTextview.setTextColor(Color.parseColor("#f5a623"));
            mCurrentModeTextview.setText(currentShownMode);
        }

        // Swaps a side button between its on and off image on press and release, according to its
        // tag. Returning false lets the click listener still fire.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ImageView i = (ImageView) view;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (i.getTag().equals(TAG_ARM)) {
                        i.setImageResource(R.drawable.mode_arm_on);
                    } else if (i.getTag().equals(TAG_HOME)) {
                        i.setImageResource(R.drawable.mode_home_on);
                    } else if (i.getTag().equals(TAG_DISARM)) {
                        i.setImageResource(R.drawable.mode_disarm_on);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (i.getTag().equals(TAG_ARM)) {
                        i.setImageResource(R.drawable.mode_arm_off);
                    } else if (i.getTag().equals(TAG_HOME)) {
                        i.setImageResource(R.drawable.mode_home_off);
                    } else if (i.getTag().equals(TAG_DISARM)) {
                        i.setImageResource(R.drawable.mode_disarm_off);
                    }
                }
                return false;
            }
        };


        mLeftButton.setOnTouchListener(touchListener);
        // The center button gets no press feedback.
        mCenterButton.setOnTouchListener(null);
        mRightButton.setOnTouchListener(touchListener);

        mLeftButton.setOnClickListener(mModeButtonClickListener);
        mRightButton.setOnClickListener(mModeButtonClickListener);
        //if and only when current mode is disarm, the center button is able to shift to home.
        if (currentShownMode.equals(TAG_DISARM)) {
            mCenterButton.setOnClickListener(mModeButtonClickListener);
        } else {
            mCenterButton.setOnClickListener(null);
        }

        // Enable area block again
        mAreasBlock.setEnabled(true);


    }

    private void setAreasEnabled(boolean bEnable) {
    }

    /**
     * Fits y = k * x squared through the center slot as origin and the right slot's center, so k =
     * Dy / Dx squared. For example, Dx = 200 px and Dy = 40 px give k = 0.001, so a button 100 px
     * from the center sits 10 px lower. Needs the rectangles captured in updateModeUI.
     */
    private void calculateCurveCoeff() {

        final float Dx = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float Dy = mRightButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();

        mCurveCoeff = Dy / (Dx * Dx);
    }

    /**
     * Animate the left button into the center, the center button to the right, and the right button
     * out of the screen and back in on the left.
     */
    private void shiftRight(final View left, final View center, final View right) {

        //get screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The screen width decides when the right button counts as off-screen and how far it jumps
        // to re-enter on the left.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final float width = displaymetrics.widthPixels;

        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        // A one-second animator from 0 to 1; each frame scales every target distance and scale
        // change by the animated value.
        animation.setDuration(1000L);

        // The left view travels to the center slot and scales to the center width; the center view
        // travels to the right slot and scales to the right width.
        final float finalTranslationXForLeft = mCenterButtonRect.exactCenterX() - mLeftButtonRect.exactCenterX();
        final float finalScaleForLeft = (float) mCenterButtonRect.width() / mLeftButtonRect.width();

        final float finalTranslationXForCenter = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();

        final float finalScaleForCenter = (float) mRightButtonRect.width() / mCenterButtonRect.width();

        // Total travel of the right view: off past the right edge, then in from the left until it
        // reaches the left slot. For example, width 1080, right slot left 800, view width 200 and
        // left slot left 80 give 1080 - 800 + 200 + 80 = 560. At the end, the second-phase offset
        // is 560 - 1080 - 200 = -720 = 80 - 800, exactly the left slot.
        final float outscreenTranslationForRight = width - mRightButtonRect.left + (right.getWidth() + mLeftButtonRect.left);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float animationValue = (Float) animation.getAnimatedValue();

                float ValueThisFrame;
                float elementCenterX;
                float horizontalDistanceBetweenElementAndCenter;
                float verticalDistanceBetweenElementAndCenter;
                float realValueThisFrame;
                float scale;

                //move left button
                ValueThisFrame = animationValue * finalTranslationXForLeft;
                // The vertical offset follows the parabola from the view's current center x, so it
                // dips as it moves away from the center slot. The left slot's center y is
                // subtracted because translation is relative to the view's own slot.
                elementCenterX = left.getX() + (left.getWidth() / 2.0F);
                horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                realValueThisFrame = verticalDistanceBetweenElementAndCenter + mCenterButtonRect.exactCenterY() - mLeftButtonRect.exactCenterY();
                left.setTranslationX(ValueThisFrame);
                left.setTranslationY(realValueThisFrame);
                scale = 1 + ((finalScaleForLeft - 1) * animationValue);
                left.setScaleX(scale);
                left.setScaleY(scale);

                //move center button
                ValueThisFrame = animationValue * finalTranslationXForCenter;
                elementCenterX = (center.getX() + center.getWidth() / 2.0F);
                horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                realValueThisFrame = verticalDistanceBetweenElementAndCenter - mCenterButtonRect.exactCenterY();
                scale = 1 + ((finalScaleForCenter - 1) * animationValue);
                center.setTranslationX(ValueThisFrame);
                center.setTranslationY(realValueThisFrame);
                center.setScaleX(scale);
                center.setScaleY(scale);

                //move right button
                //two parts: before the button leaves the screen, and after.

                if (!outScreen) {
                    // First phase: the view moves right along the arc until its x passes the
                    // screen width.
                    ValueThisFrame = animationValue * outscreenTranslationForRight;
                    elementCenterX = (right.getX() + right.getWidth() / 2.0F);
                    horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                    verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                    verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                    realValueThisFrame = verticalDistanceBetweenElementAndCenter - mRightButtonRect.exactCenterY();
                    right.setTranslationX(ValueThisFrame);
                    right.setTranslationY(realValueThisFrame);


                    // From this frame on, the view is shifted back by the screen width plus its
                    // own width, so it re-enters from the left edge.
                    if (!outScreen && width < right.getX()) {
                        outScreen = true;
                        firstPartTranslationX = ValueThisFrame;
                    }
                } else {

                    // Second phase: the same overall travel, less one screen width and one view
                    // width, so the view keeps moving right but from the left side.
                    ValueThisFrame = animationValue * outscreenTranslationForRight - width - right.getWidth();
                    elementCenterX = (right.getX() + right.getWidth() / 2.0F);
                    horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                    verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                    verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                    realValueThisFrame = verticalDistanceBetweenElementAndCenter - mRightButtonRect.exactCenterY();
                    right.setTranslationX(ValueThisFrame);
                    right.setTranslationY(realValueThisFrame);
                }

            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Transforms are reset because the views now take over their new slots through
                // layout rather than translation.
                left.setScaleX(1);
                left.setScaleY(1);
                left.setTranslationX(0);
                left.setTranslationY(0);
                center.setScaleX(1);
                center.setScaleY(1);
                center.setTranslationX(0);
                center.setTranslationY(0);
                right.setScaleX(1);
                right.setScaleY(1);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Old right becomes left, old left becomes center, and old center becomes right.
                mLeftButton = (ImageView) right;
                mCenterButton = (ImageView) left;
                mRightButton = (ImageView) center;

                // The side rules are re-anchored to the new center view's id, and each view
                // receives the params of the slot it now fills.
                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());

                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());

                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                // A center tagged home shows the label for the selected combination. The
                // comparison is by reference and matches because tags are only ever set from the
                // TAG fields.
                if (mCenterButton.getTag() == TAG_HOME) {
                    updateModeButtons(mapModeToResourceString(mHomeButtonTAG));
                } else {
                    updateModeButtons((String) mCenterButton.getTag());
                }

                Panel p = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;//index vs area

                // The new center tag is stored as the selected area's mode in the cached panel
                // when that area exists.
                if (areaIndex >= 0 && areaIndex < p.getMNumberOfAreas()) {
                    p.getMAreaModes().get(areaIndex).setMMode(((String) mCenterButton.getTag()));
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animation.start();
    }

    /**
     * Mirror of shiftRight: right moves to center and center moves to left, while left leaves past
     * the left edge and re-enters from the right into the right slot.
     */
    private void shiftLeft(final View left, final View center, final View right) {

        //get screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final float width = displaymetrics.widthPixels;

        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(1000L);

        final float finalTranslationXForRight = mCenterButtonRect.exactCenterX() - mRightButtonRect.exactCenterX();
        final float finalScaleForRight = (float) mCenterButtonRect.width() / mRightButtonRect.width();

        final float finalTranslationXForCenter = mLeftButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();

        final float finalScaleForCenter = (float) mLeftButtonRect.width() / mCenterButtonRect.width();

        // Same travel as in shiftRight, but applied with a negative sign so the left view moves
        // left. With the numbers above, -560 + 1080 + 200 = 720 = 800 - 80 at the end, which is
        // the right slot.
        final float outscreenTranslationForLeft = width - mRightButtonRect.left + (left.getWidth() + mLeftButtonRect.left);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float firstPartTranslationX;
            private boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float animationValue = (Float) animation.getAnimatedValue();


                float scale;

                float ValueThisFrame;
                float elementCenterX;
                float horizontalDistanceBetweenElementAndCenter;
                float verticalDistanceBetweenElementAndCenter;
                float realValueThisFrame;

                //move right button
                ValueThisFrame = animationValue * finalTranslationXForRight;
                elementCenterX = (right.getX() + right.getWidth() / 2.0F);
                horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                realValueThisFrame = verticalDistanceBetweenElementAndCenter - mRightButtonRect.exactCenterY();
                scale = 1 + ((finalScaleForRight - 1) * animationValue);
                right.setTranslationX(ValueThisFrame);
                right.setTranslationY(realValueThisFrame);
                right.setScaleX(scale);
                right.setScaleY(scale);

                //move center button
                ValueThisFrame = animationValue * finalTranslationXForCenter;
                elementCenterX = (center.getX() + center.getWidth() / 2.0F);
                horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                realValueThisFrame = verticalDistanceBetweenElementAndCenter - mCenterButtonRect.exactCenterY();
                scale = 1 + ((finalScaleForCenter - 1) * animationValue);
                center.setTranslationX(ValueThisFrame);
                center.setTranslationY(realValueThisFrame);
                center.setScaleX(scale);
                center.setScaleY(scale);

                //move left button
                //two parts: before the button leaves the screen, and after.

                if (!outScreen) {
                    ValueThisFrame = -animationValue * outscreenTranslationForLeft;
                    elementCenterX = (left.getX() + left.getWidth() / 2.0F);
                    horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                    verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                    verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                    realValueThisFrame = verticalDistanceBetweenElementAndCenter - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(ValueThisFrame);
                    left.setTranslationY(realValueThisFrame);

                    // The view counts as off-screen once its right edge is left of 0.
                    if (!outScreen && left.getX() + left.getWidth() < 0) {
                        outScreen = true;
                        firstPartTranslationX = ValueThisFrame;
                    }
                } else {
                    // Second phase: adds the screen width plus the view width so the view comes in
                    // from the right edge.
                    ValueThisFrame = -animationValue * outscreenTranslationForLeft + width + left.getWidth();
                    elementCenterX = (left.getX() + left.getWidth() / 2.0F);
                    horizontalDistanceBetweenElementAndCenter = elementCenterX - mCenterButtonRect.exactCenterX();
                    verticalDistanceBetweenElementAndCenter = mCurveCoeff * horizontalDistanceBetweenElementAndCenter * horizontalDistanceBetweenElementAndCenter;
                    verticalDistanceBetweenElementAndCenter += mCenterButtonRect.exactCenterY();
                    realValueThisFrame = verticalDistanceBetweenElementAndCenter - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(ValueThisFrame);
                    left.setTranslationY(realValueThisFrame);
                }
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                left.setScaleX(1);
                left.setScaleY(1);
                left.setTranslationX(0);
                left.setTranslationY(0);
                center.setScaleX(1);
                center.setScaleY(1);
                center.setTranslationX(0);
                center.setTranslationY(0);
                right.setScaleX(1);
                right.setScaleY(1);
                right.setTranslationX(0);
                right.setTranslationY(0);

                // Old center becomes left, old right becomes center, and old left becomes right.
                mLeftButton = (ImageView) center;
                mCenterButton = (ImageView) right;
                mRightButton = (ImageView) left;

                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());

                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());

                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                if (mCenterButton.getTag() == TAG_HOME) {
                    updateModeButtons(mapModeToResourceString(mHomeButtonTAG));
                } else {
                    updateModeButtons((String) mCenterButton.getTag());
                }

                Panel p = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;//index vs area

                if (areaIndex >= 0 && areaIndex < p.getMNumberOfAreas()) {
                    p.getMAreaModes().get(areaIndex).setMMode(((String) mCenterButton.getTag()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only dismisses the home dialog; the instance is kept and re-shown on the next picker
        // tap.
        if (homeSelectDialog != null) {
            homeSelectDialog.dismiss();
        }
    }

    /**
     * Status handler for the plain flavor. On every success it rebuilds the area tabs if needed,
     * then redraws the mode buttons when they are ready and no multi-home queue is being sent. The
     * weak reference lets the fragment be released while this listener is still held elsewhere.
     */
    private static class PanelStatusListener implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ElkronModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListener(ElkronModeChangeFragment fragment) {
            //weak reference to fragment
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ElkronModeChangeFragment mcFragment = mFragmentWeakReference.get();
            if (mcFragment != null && mcFragment.isAdded()) {

                //No matter what, update areas UI.
                mcFragment.updateAreaUI();

                //only update ui if the fragment is added to activity already
                if (mcFragment.mLeftButton.hasOnClickListeners() == true) {// has ever be called by setPanelStatusListener -> mcFragment.mLeftButton.hasOnClickListeners()
                    PanelCenter.Companion.getInstace().getPanel();
                    if (!mcFragment.isMultiHomeCommand) {
                        mcFragment.updateModeUI();
                    }
                }
            }
        }


        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }

        @Override
        public void onDataUpdatedFailed() {

        }
    }

    /**
     * Status handler for the learned-area flavor. Each status success triggers a device request,
     * and the device reply drives updateAreaUIByLearned, which also redraws the mode buttons.
     */
    private static class PanelStatusListenerShowAreaByLearned implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ElkronModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListenerShowAreaByLearned(ElkronModeChangeFragment fragment) {
            //weak reference to fragment
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ElkronModeChangeFragment mcFragment = mFragmentWeakReference.get();
            if (mcFragment != null && mcFragment.isAdded()) {
                // Request device
                if (mcFragment.getMDevicesCenterListener() == null) {
                    // Created only once and stored through the base class, so later status updates
                    // reuse the same device listener.
                    mcFragment.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
                        @Override
                        public void onDataUpdatedSuccessful() {
                            ElkronModeChangeFragment mcFragment = mFragmentWeakReference.get();
                            if (mcFragment != null && mcFragment.isAdded()) {

                                //No matter what, update areas UI.
                                mcFragment.updateAreaUIByLearned();
                            }
                        }

                        @Override
                        public void onDataUpdatedSuccessfulForControl() {

                        }

                        @Override
                        public void onDataUpdatedFailed() {

                        }
                    });
                }
                // A device request is made on every status update, even after the tabs are built,
                // so the mode buttons refresh through the device reply.
                DevicesCenter.getInstace().requestDataUpdate(null, mcFragment, mcFragment.getMDevicesCenterListener(), false);
            }
        }


        @Override
        public void onDataUpdatedSuccessfulForControl() {

        }

        @Override
        public void onDataUpdatedFailed() {

        }
    }

    /**
     * Parses the GSM level text, falling back to 0 for a non-number. Levels 1 to 3, 4 to 5, 6 to 7
     * and 8 to 9 map to icons 1 to 4, and any other value leaves the icon as it was. For example,
     * "5" shows icon 2.
     */
    private void updateGSMIcon() {

        Panel p = PanelStatusCenter.Companion.getInstace().getPanel();

        int gsmLevel = 0;
        try {
            gsmLevel = Integer.parseInt(p.getMPanelGSM());
        } catch (NumberFormatException e) {
            Helper.logExecptionStackTrace(e);
        }

        switch (gsmLevel) {
            case 0:
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_0);
                break;
            case 1:
            case 2:
            case 3:
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_1);
                break;
            case 4:
            case 5:
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_2);
                break;
            case 6:
            case 7:
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_3);
                break;
            case 8:
            case 9:
                mGSMDisplay.setImageResource(R.drawable.icon_gsm_4);
                break;
            default:
                break;

        }
    }

    private void updateSimIcon() {
        PanelOnlineCenter panelOnlineCenter = PanelOnlineCenter.Companion.getInstace();

        // Reflects the last online state held by PanelOnlineCenter; no request is made here.
        if (panelOnlineCenter.isOnline()) {
            mPanelStatusIcon.setImageResource(R.drawable.icon_panel_ok);
        } else {
            mPanelStatusIcon.setImageResource(R.drawable.icon_panel_offline);
        }
    }

    /**
     * Clears the loading flag so updateModeUI works again, then starts the rotation toward the
     * side chosen by bShiftLeft.
     */
    @Override
    public void afterLoading() {
        bLoading = false;
        if (bShiftLeft) {
            changeModeForLeftButton();
        } else {
            changeModeForRightButton();
        }
    }

}
