/*
 * Shows the security mode of the selected area as three buttons on a curved row, with the current
 * mode in the center, and changes that mode on the server after a PIN check. Panel status arriving
 * through the data-center listener, the websocket and onResume flows into updateAreaUI or
 * updateAreaUIByLearned, which build the area tabs once, and into updateModeUI, which retags and
 * rewires the buttons through updateModeButtons. Tapping a side button opens a PIN pad or uses a
 * stored fingerprint-bound PIN, and doVerifyingPincode posts area, mode and PIN. On success either
 * the home fragment runs an exit-delay countdown, after which afterLoading must be called, or a
 * one-second arc animation rotates the three buttons into their new roles. Server rejections show
 * dialogs, and a fault reply can lead to a bypass screen whose OK result resends the request with
 * the bypass flag.
 */
package com.garlenex.fourSecure.homeTab;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.drawerMenu.ByPassActivity;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Chiper.AES128Chiper;
import com.garlenex.fourSecure.helpers.DialogUtils;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;
import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.PanelCenter;
import com.garlenex.fourSecure.models.PanelStatusCenter;
import com.garlenex.fourSecure.websocket.WebsocketReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeChangeFragment extends PollingCommandFragment {

    /**
     * Request code passed to startActivityForResult for the bypass screen; onActivityResult
     * resends the mode change only when a result with this code comes back as RESULT_OK.
     */
    public static int ONE_TIME_BYPASS_REQUEST = 1;
    /**
     * Prefix matched against the firmware version string from GlobalInfo to decide whether the
     * home fragment is cast to Z1HomeFragment or HomeFragment when an exit-delay countdown starts;
     * the trailing space is part of the match.
     */
    private String Z1_FW_PREFIX = "Z1 ";

    /**
     * Localized mode names filled in onCreateView. Each serves twice, as the text of the
     * current-mode label and as the tag on a mode button, so every mode comparison in this class
     * is string equality on these translated texts, and panel mode codes are turned into them by
     * mapModeToResourceString.
     */
    private String TAG_ARM = "";
    private String TAG_DISARM = "";
    private String TAG_HOME = "";

    /**
     * Area numbers appended, after a space, to the v2_area string to label the five fixed area
     * text views.
     */
    private String AREA1 = "1";
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";

    /**
     * Set as a side effect of getBioAreaPincode from a per-user, per-panel, per-area preference
     * flag; a stored fingerprint PIN is used only while this is true, so getBioAreaPincode must
     * run before the flag is read.
     */
    private Boolean mBioActived = false;

    /**
     * Layout params of the three slots, captured once. They belong to the slot roles rather than
     * to particular views: the shift animations hand them to whichever view takes each role, so
     * the RelativeLayout rules keep left and right anchored to the current center.
     */
    private RelativeLayout.LayoutParams mLeftParams;
    private RelativeLayout.LayoutParams mCenterParams;
    private RelativeLayout.LayoutParams mRightParams;
    /**
     * Button that was pressed when the server answered with a fault list; kept with mFaultPinCode
     * so onActivityResult can resend the same request with bypass enabled.
     */
    private View mModeButton;

    /**
     * Current role holders. The views rotate between these fields at the end of each shift
     * animation, so mLeftButton may hold the view whose id is right_button.
     */
    private ImageView mCenterButton;
    private ImageView mRightButton;
    private ImageView mLeftButton;

    private TextView mArea1Textview;
    private TextView mArea2Textview;
    private TextView mArea3Textview;
    private TextView mArea4Textview;
    private TextView mArea5Textview;
    private LinearLayout mAreasBlock;
    /**
     * Area tabs in use, each pairing a text view with its one-based area number; null until a
     * panel update builds them, and the null check in both build methods makes that happen once
     * per view.
     */
    private ArrayList<AreaTextview> mAreas = null;
    /**
     * One-based area number whose mode is shown and changed; per-area lists are indexed by this
     * minus one, and bio-PIN map keys are that index as a string.
     */
    private int mCurrentAreaShown;

    /**
     * Screen-space bounds of the three slots, captured the first time updateModeUI runs; the
     * animations use them as fixed start and end positions no matter which view now occupies each
     * slot.
     */
    private Rect mLeftButtonRect;
    private Rect mCenterButtonRect;
    private Rect mRightButtonRect;

    private TextView mCurrentModeTextview;

    /**
     * Coefficient a of the parabola y = a·dx² through the center and right slot centres, with dx
     * measured from the center slot; the animations move each button along it.
     */
    private float mCurveCoeff;

    private ImageView mGSMDisplay;

    /**
     * Home fragment that shows the exit-delay countdown; this class never assigns it, and it is
     * package-visible. While it is null, a successful change with a positive exit delay neither
     * counts down nor animates.
     */
    CommandFragment m_HomeFragment = null;
    /**
     * Side pressed in the last successful change: true for the left button, which afterLoading
     * turns into changeModeForLeftButton, false for the right button.
     */
    private Boolean bShiftLeft = true;
    /**
     * True while an exit-delay countdown runs; updateModeUI does nothing until afterLoading clears
     * it, so panel polls cannot retag the buttons mid-countdown.
     */
    private Boolean bLoading = false;

    private ArrayList<AreaChangedListener> mAreaChangedListeners;

    /**
     * PIN typed for the request that produced a fault list, replayed by onActivityResult together
     * with mModeButton.
     */
    private String mFaultPinCode = "";

    private Handler loadingTimerHandler = new Handler();

    @NonNull
    public static ModeChangeFragment newInstance() {
        return new ModeChangeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Areas are one-based; area 1 is shown until the user taps another tab.
        mCurrentAreaShown = 1;
        mAreaChangedListeners = new ArrayList<>();
        // Tags must be read before any button is tagged, since updateModeButtons compares against
        // them.
        TAG_ARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_away);
        TAG_DISARM = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_disarm);
        TAG_HOME = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_home);
        View v = inflater.inflate(R.layout.fragment_home_mode_change, container, false);

        mCurrentModeTextview = (TextView) v.findViewById(R.id.current_mode_textview);

        mArea1Textview = (TextView) v.findViewById(R.id.area1_text_view);
        mArea2Textview = (TextView) v.findViewById(R.id.area2_text_view);
        mArea3Textview = (TextView) v.findViewById(R.id.area3_text_view);
        mArea4Textview = (TextView) v.findViewById(R.id.area4_text_view);
        mArea5Textview = (TextView) v.findViewById(R.id.area5_text_view);
        mAreasBlock = (LinearLayout)v.findViewById(R.id.areas);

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

        // The GSM listener and periodic polling exist only for flavors that show GSM; each
        // successful poll refreshes the icon through updateGSMIcon.
        if (FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            setMPanelGSMListener(new DataCenter.OnDataCenterUpdatedListener() {
                @Override
                public void onDataUpdatedSuccessful() {
                    String LOGTAG = "climax.4secure";
                    LogUtils.INSTANCE.d(LOGTAG, "GSM level = " + PanelStatusCenter.Companion.getInstace().getPanel().getMPanelGSM());
                    updateGSMIcon();
                }

                @Override
                public void onDataUpdatedSuccessfulForControl() {
                }

                @Override
                public void onDataUpdatedFailed() {
                    // temporary only v2 need show GSM
                    if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                        updateGSMIcon();
                    }
                }
            });
            // Starts the periodic panel-status polling that feeds the GSM listener above.
            startPollingPanelStatusCenterPeriodically(null);
        }

        mCenterButton = (ImageView) v.findViewById(R.id.center_button);
        mRightButton = (ImageView) v.findViewById(R.id.right_button);
        mLeftButton = (ImageView) v.findViewById(R.id.left_button);
        mGSMDisplay = (ImageView) v.findViewById(R.id.gsm_display);

        // Flavors without GSM hide the icon entirely so it takes no space.
        if (!FlavorFactory.getFlavorInstance().isShowGSMInfoInHomeTab()) {
            mGSMDisplay.setVisibility(View.GONE);
        }

        // Params are captured before any animation so each role keeps the same params object; the
        // shift animations' end handlers rely on this.
        mLeftParams = (RelativeLayout.LayoutParams) mLeftButton.getLayoutParams();
        mCenterParams = (RelativeLayout.LayoutParams) mCenterButton.getLayoutParams();
        mRightParams = (RelativeLayout.LayoutParams) mRightButton.getLayoutParams();

        // Shared by the buttons; the pressed view's tag is the mode being requested.
        mModeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Going from away-armed straight to home is refused with a dialog unless the
                // flavor allows it; the check reads the label text, which updateModeButtons keeps
                // equal to the center mode.
                if (mCurrentModeTextview.getText().equals(TAG_ARM) && ((String)v.getTag()).equals(TAG_HOME)
                        && !FlavorFactory.getFlavorInstance().isAllowArmToHome())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.v2_mg_op_not_allowed_system_armed);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    getMDialogs().add(dialog);
                    dialog.show();
                } else {
                    if (GlobalInfo.INSTANCE.getSIsFingerprintLogin()) {
                        // Must run before mBioActived is tested below, since it refreshes that
                        // flag for the current area. Example: area 2 gives index 1, so the stored
                        // PIN is looked up under key "1".
                        HashMap<String, String> bioAreaMap = getBioAreaPincode();
                        int bioindex = mCurrentAreaShown - 1;
                        String bioPincode = valueToStringOrEmpty(bioAreaMap, String.valueOf(bioindex));

                        // A stored PIN with the area's flag set skips the PIN pad and goes
                        // straight to the server request; otherwise the pad is shown, as for a
                        // login without fingerprint.
                        if (!bioPincode.equals("") && mBioActived) {
                            doVerifyingPincode(String.valueOf(mCurrentAreaShown), v, bioPincode, false);
                        }else{
                            showPinCodeUI(v);
                        }
                    }else{//パスコード入力画面
                        showPinCodeUI(v);
                    }
                }
            }
        };

        // Starts in the disarmed arrangement until the first panel update, and attaches the click
        // listener built above.
        updateModeButtons(TAG_DISARM);

        // The learned variant shows only areas that have devices, so it needs a device list fetch
        // after each panel update.
        if (FlavorFactory.getFlavorInstance().isShowingAreaByLearned()) {
            setMPanelStatusListener(new PanelStatusListenerShowAreaByLearned(this));
        } else {
            setMPanelStatusListener(new PanelStatusListener(this));
        }

        return v;
    }

    public int getCurrentAreaShown()
    {
        return mCurrentAreaShown;
    }

    /**
     * Duplicate registrations are ignored, so a listener is notified once per area change.
     */
    public void addOnAreaChangedListener(AreaChangedListener listener)
    {
        if (!mAreaChangedListeners.contains(listener))
        {
            mAreaChangedListeners.add(listener);
        }
    }

    public void removeAllOnAreaChangedListener()
    {
        mAreaChangedListeners.clear();
    }

    /**
     * Panel-status listener for flavors that show only areas with devices. Each successful panel
     * update triggers a devices fetch whose success calls updateAreaUIByLearned, so the tabs and
     * the mode UI follow the device list. The fragment is held weakly and checked with isAdded, so
     * callbacks arriving after it leaves do nothing.
     */
    private static class PanelStatusListenerShowAreaByLearned implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListenerShowAreaByLearned(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment fragment = mFragmentWeakReference.get();
            if (fragment != null && fragment.isAdded()) {
                // The devices listener is created on first use and reused for every later fetch.
                if (fragment.getMDevicesCenterListener() == null) {
                    fragment.setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
                        @Override
                        public void onDataUpdatedSuccessful() {
                            ModeChangeFragment fragment = mFragmentWeakReference.get();
                            if (fragment != null && fragment.isAdded()) {
                                fragment.updateAreaUIByLearned();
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
                // Runs after every successful panel update, not only the first, so the mode UI
                // also refreshes through updateAreaUIByLearned.
                DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment.getMDevicesCenterListener(), false);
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
     * Default panel-status listener: builds the area tabs on the first usable update and refreshes
     * the mode buttons on each success, holding the fragment weakly.
     */
    private static class PanelStatusListener implements DataCenter.OnDataCenterUpdatedListener {
        WeakReference<ModeChangeFragment> mFragmentWeakReference;

        public PanelStatusListener(ModeChangeFragment fragment) {
            mFragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onDataUpdatedSuccessful() {
            ModeChangeFragment fragment = mFragmentWeakReference.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.updateAreaUI();

                // hasOnClickListeners works as an idle flag: changeModeFor*Button clears the
                // listeners when a shift starts and updateModeButtons restores them at its end, so
                // a poll arriving mid-animation leaves the moving buttons alone.
                if (fragment.mLeftButton.hasOnClickListeners()) {
                    fragment.updateModeUI();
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
     * Pairs an area tab view with its one-based area number, which need not equal its list index
     * in the learned layout.
     */
    static class AreaTextview
    {
        public TextView mTextview;
        public int mArea;

        public AreaTextview(int area, TextView tv)
        {
            mTextview = tv;
            mArea = area;
        }
    }

    /**
     * Builds the area tabs once from the panel's area count, provided the count is between 1 and
     * the number of child views in the area block; otherwise mAreas stays null and a later update
     * tries again. Example: 3 areas and 5 children make children 0 to 2 visible, give child 2 the
     * right-edge background and select area 1.
     */
    private void updateAreaUI()
    {
        Panel p = PanelCenter.Companion.getInstace().getPanel();
        if(mAreasBlock!=null && mAreas == null)
        {
            final int totalNumberOfAreas = p.getMNumberOfAreas();
            int numberOfAreaButtons = mAreasBlock.getChildCount();
            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= numberOfAreaButtons)
            {
                mAreas = new ArrayList<>();
                for (int i = 0; i < totalNumberOfAreas; ++i)
                {
                    mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                    mAreas.add(new AreaTextview(i+1, (TextView)mAreasBlock.getChildAt(i)));
                    // Only the last tab of a multi-area panel gets the right-edge background.
                    if (i == totalNumberOfAreas - 1 && totalNumberOfAreas != 1)
                    {
                        mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                    }
                }
                // A single-area panel hides its only tab, so no area choice is offered; the tab
                // stays in mAreas as area 1.
                if (totalNumberOfAreas == 1)
                {
                    mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_center));
                    mAreas.get(0).mTextview.setVisibility(View.GONE);
                }

                for (int i = 0; i < totalNumberOfAreas; ++i)
                {
                    final int selfIndex = i;
                    // Tapping a tab deselects all tabs, selects this one, shows its mode and
                    // notifies each registered area listener with the one-based area number.
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < totalNumberOfAreas; ++i)
                            {
                                mAreas.get(i).mTextview.setSelected(false);
                            }

                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                            updateModeUI();
                            for (AreaChangedListener l : mAreaChangedListeners) {
                                l.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }

                // The first tab starts selected, matching mCurrentAreaShown set to 1 in
                // onCreateView.
                mAreas.get(0).mTextview.setSelected(true);
            }
        }
    }

    /**
     * Like updateAreaUI, but a tab is shown only when DevicesCenter lists at least one device for
     * its area, and tabs keep their original area numbers. Example: with 3 areas and devices only
     * in areas 1 and 3, mAreas holds area 1 on child 0 and area 3 on child 2, child 1 is hidden,
     * and child 2 gets the right-edge background. mCurrentAreaShown is not changed here, so it
     * stays 1 even when area 1 has no tab.
     */
    private void updateAreaUIByLearned() {
        Panel p = PanelCenter.Companion.getInstace().getPanel();
        DevicesCenter devicesCenter = DevicesCenter.getInstace();
        if (mAreasBlock != null && mAreas == null) {
            final int totalNumberOfAreas = p.getMNumberOfAreas();
            int numberOfAreaButtons = mAreasBlock.getChildCount();
            if (totalNumberOfAreas > 0 && totalNumberOfAreas <= numberOfAreaButtons) {
                mAreas = new ArrayList<>();
                for (int i = 0; i < totalNumberOfAreas; ++i) {
                    //Show area buttons when area contains 1 device at least
                    if (devicesCenter.getDevicesByArea(String.valueOf(i + 1)).size() > 0) {
                        mAreasBlock.getChildAt(i).setVisibility(View.VISIBLE);
                        mAreas.add(new AreaTextview(i + 1, (TextView) mAreasBlock.getChildAt(i)));
                    } else {
                        mAreasBlock.getChildAt(i).setVisibility(View.GONE);
                    }
                }
                // Set the right button style
                if (mAreas.size() == 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_only_one));
                } else if (mAreas.size() > 1) {
                    mAreas.get(mAreas.size() - 1).mTextview.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.selector_home_area_button_right));
                }
                // Set onClick Listener for buttons
                for (int i = 0; i < mAreas.size(); ++i) {
                    final int selfIndex = i;
                    mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < mAreas.size(); ++i) {
                                mAreas.get(i).mTextview.setSelected(false);
                            }

                            mAreas.get(selfIndex).mTextview.setSelected(true);
                            mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                            updateModeUI();
                            for (AreaChangedListener l : mAreaChangedListeners) {
                                l.onAreaChanged(mCurrentAreaShown);
                            }
                        }
                    });
                }
                if (!mAreas.isEmpty()) {
                    mAreas.get(0).mTextview.setSelected(true);
                }
            }
        }
        // Unlike the build above, this refresh runs on every call, and only when no shift is in
        // progress.
        if (mLeftButton.hasOnClickListeners()) {
            updateModeUI();
        }
    }

    /**
     * Built in onCreateView; updateModeButtons attaches it to the side buttons, and to the center
     * button only in the disarmed state.
     */
    private View.OnClickListener mModeButtonClickListener;

    /**
     * Starts the shift that brings the left button to the center and removes every button
     * listener, so no tap or panel refresh interferes until updateModeButtons reattaches them when
     * the animation ends. The mode label is hidden and the area block disabled until then as well.
     */
    private void changeModeForLeftButton() {
        shiftRight(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        mAreasBlock.setEnabled(false);
    }

    /**
     * Mirror of changeModeForLeftButton, using the leftward shift that brings the right button to
     * the center.
     */
    private void changeModeForRightButton() {
        shiftLeft(mLeftButton, mCenterButton, mRightButton);
        mLeftButton.setOnClickListener(null);
        mLeftButton.setOnTouchListener(null);
        mRightButton.setOnClickListener(null);
        mRightButton.setOnTouchListener(null);
        mCenterButton.setOnClickListener(null);
        mCenterButton.setOnTouchListener(null);

        mCurrentModeTextview.setVisibility(View.INVISIBLE);
        mAreasBlock.setEnabled(false);
    }

    /**
     * Shows the PIN pad chosen by the flavor: the four-bullet pad inside an AlertDialog, or the
     * full-screen pad with a text field inside a translucent Dialog. Any other layout id builds no
     * dialog and the inflated view is dropped. The pressed mode button is passed along so the
     * eventual request knows the target mode.
     */
    private void showPinCodeUI(View v) {
        int pinCodeResId = FlavorFactory.getFlavorInstance().pinCodeLayoutResourceID();
        View view = getActivity().getLayoutInflater().inflate(pinCodeResId, null);
        Dialog dialog = null;
        switch (pinCodeResId) {
            case R.layout.fragment_pin_code:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(view);
                dialog = builder.create();
                initPinCodeUI(view, dialog, v);
                break;
            case R.layout.fragment_pin_code_2:
                dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(view);
                // The translucent dialog is stretched to fill the window.
                Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                initPinCodeUI2(view, dialog, v);
                break;
            default:
                break;
        }
        if (dialog != null){
            dialog.setCancelable(true);
            // Touches outside do not dismiss the pad, but the back key does.
            dialog.setCanceledOnTouchOutside(false);
            getMDialogs().add(dialog);
            dialog.show();
        }
    }

    /**
     * Bridges a PIN pad to the server request: run on a timer thread after 1 ms, it posts to the
     * UI thread, dismisses the pad and calls doVerifyingPincode for the area shown at that moment.
     * Weak references let the fragment, dialog and button be released while the task waits; if the
     * fragment or button is gone, or the fragment is detached, only the dismissal happens.
     */
    private static class VerifyingPincodeTimerTask extends TimerTask {

        private final WeakReference<ModeChangeFragment> mContext;
        /**
         * PIN digits captured when the task was created.
         */
        private String mCode = "";
        private final WeakReference<Dialog> mDialogWeakReference;
        private final WeakReference<View> mModeButtonWeakReference;

        public VerifyingPincodeTimerTask(ModeChangeFragment context, Dialog dialog, View modeButton, String code) {
            mContext = new WeakReference<>(context);
            mDialogWeakReference = new WeakReference<>(dialog);
            mModeButtonWeakReference = new WeakReference<>(modeButton);
            mCode = code;
        }

        @Override
        public void run() {
            UIHelper.INSTANCE.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Dialog d = mDialogWeakReference.get();
                    if (d != null) {
                        d.dismiss();
                    }
                    ModeChangeFragment fragment = mContext.get();
                    View modeButton = mModeButtonWeakReference.get();
                    if (fragment != null && fragment.isAdded() && modeButton != null) {
                        fragment.doVerifyingPincode(String.valueOf(fragment.mCurrentAreaShown), modeButton, mCode, false);
                    }
                }
            });
        }
    }

    /**
     * Wires the full-screen pad: digits append to a code up to the flavor's digit count, the clear
     * icon empties it and disables OK, and OK schedules verification once the code has between 4
     * and that many digits. The system keyboard is suppressed on the field so only these buttons
     * enter digits.
     */
    private void initPinCodeUI2(View contentView, Dialog dialog, View modeButton) {
        EditText pinCodeEditText = contentView.findViewById(R.id.pin_code_edit_text);
        pinCodeEditText.setShowSoftInputOnFocus(false);
        ImageView clearPinCodeImageView = contentView.findViewById(R.id.pin_code_clear_image_view);
        TextView b1 = (TextView) contentView.findViewById(R.id.button1);
        TextView b2 = (TextView) contentView.findViewById(R.id.button2);
        TextView b3 = (TextView) contentView.findViewById(R.id.button3);
        TextView b4 = (TextView) contentView.findViewById(R.id.button4);
        TextView b5 = (TextView) contentView.findViewById(R.id.button5);
        TextView b6 = (TextView) contentView.findViewById(R.id.button6);
        TextView b7 = (TextView) contentView.findViewById(R.id.button7);
        TextView b8 = (TextView) contentView.findViewById(R.id.button8);
        TextView b9 = (TextView) contentView.findViewById(R.id.button9);
        TextView b0 = (TextView) contentView.findViewById(R.id.button0);
        TextView cancel = (TextView) contentView.findViewById(R.id.buttonC);
        TextView ok = (TextView) contentView.findViewById(R.id.buttonB);
        ok.setEnabled(false);

        View.OnClickListener clickListener = new View.OnClickListener() {
            // The minimum is fixed at 4 and the maximum comes from the flavor. Example: with 6
            // digits allowed, OK enables after the fourth digit and further digits are ignored
            // after the sixth.
            final private int pinCodeDigitsMin = 4;
            final private int pinCodeDigits = FlavorFactory.getFlavorInstance().pincodeDigits();
            private String code = "";

            @Override
            public void onClick(View v) {
                if (v == b1) {
                    if (code.length() < pinCodeDigits) code = code + "1";
                } else if (v == b2) {
                    if (code.length() < pinCodeDigits) code = code + "2";
                } else if (v == b3) {
                    if (code.length() < pinCodeDigits) code = code + "3";
                } else if (v == b4) {
                    if (code.length() < pinCodeDigits) code = code + "4";
                } else if (v == b5) {
                    if (code.length() < pinCodeDigits) code = code + "5";
                } else if (v == b6) {
                    if (code.length() < pinCodeDigits) code = code + "6";
                } else if (v == b7) {
                    if (code.length() < pinCodeDigits) code = code + "7";
                } else if (v == b8) {
                    if (code.length() < pinCodeDigits) code = code + "8";
                } else if (v == b9) {
                    if (code.length() < pinCodeDigits) code = code + "9";
                } else if (v == b0) {
                    if (code.length() < pinCodeDigits) code = code + "0";
                } else if (v == cancel) {
                    dialog.dismiss();
                } else if (v == ok) {
                    // OK repeats the range check, so a tap while the code is out of range does
                    // nothing.
                    if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits) {
                        new Timer(false).schedule(new VerifyingPincodeTimerTask(ModeChangeFragment.this, dialog, modeButton, code), 1);
                    }
                } else if (v == clearPinCodeImageView) {
                    Editable pinCodeEditable = pinCodeEditText.getText();
                    pinCodeEditable.clear();
                    code = "";
                    ok.setEnabled(false);
                }
                // The field mirrors the code after each digit or clear; cancel and OK leave it
                // untouched.
                if (v!=cancel && v!=ok) {
                    pinCodeEditText.setText(code);
                }
                // OK is only switched on here; apart from its initial state, only the clear icon
                // switches it off.
                if (code.length() >= pinCodeDigitsMin && code.length() <= pinCodeDigits){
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
     * Wires the four-bullet pad: each digit fills the next bullet, back empties the last filled
     * one, and reaching four digits schedules verification with no OK button. currentBullet points
     * at the slot the next digit will fill, except after the fourth digit, when it stays on the
     * last bullet.
     */
    private void initPinCodeUI(View v, Dialog dialog, View modeButton) {
        ImageView bullet1 = (ImageView) v.findViewById(R.id.bullet1);
        ImageView bullet2 = (ImageView) v.findViewById(R.id.bullet2);
        ImageView bullet3 = (ImageView) v.findViewById(R.id.bullet3);
        ImageView bullet4 = (ImageView) v.findViewById(R.id.bullet4);

        final ImageView[] bullets = {bullet1, bullet2, bullet3, bullet4};

        TextView b1 = (TextView) v.findViewById(R.id.button1);
        TextView b2 = (TextView) v.findViewById(R.id.button2);
        TextView b3 = (TextView) v.findViewById(R.id.button3);
        TextView b4 = (TextView) v.findViewById(R.id.button4);
        TextView b5 = (TextView) v.findViewById(R.id.button5);
        TextView b6 = (TextView) v.findViewById(R.id.button6);
        TextView b7 = (TextView) v.findViewById(R.id.button7);
        TextView b8 = (TextView) v.findViewById(R.id.button8);
        TextView b9 = (TextView) v.findViewById(R.id.button9);
        TextView b0 = (TextView) v.findViewById(R.id.button0);
        TextView cancel = (TextView) v.findViewById(R.id.buttonC);
        ImageView back = (ImageView) v.findViewById(R.id.buttonB);

        View.OnClickListener clickListener = new View.OnClickListener() {
            private ImageView currentBullet = bullets[0];
            private String code = "";

            @Override
            public void onClick(View v) {
                if (v == b1) {
                    if (code.length() < bullets.length) code = code + "1";
                } else if (v == b2) {
                    if (code.length() < bullets.length) code = code + "2";
                } else if (v == b3) {
                    if (code.length() < bullets.length) code = code + "3";
                } else if (v == b4) {
                    if (code.length() < bullets.length) code = code + "4";
                } else if (v == b5) {
                    if (code.length() < bullets.length) code = code + "5";
                } else if (v == b6) {
                    if (code.length() < bullets.length) code = code + "6";
                } else if (v == b7) {
                    if (code.length() < bullets.length) code = code + "7";
                } else if (v == b8) {
                    if (code.length() < bullets.length) code = code + "8";
                } else if (v == b9) {
                    if (code.length() < bullets.length) code = code + "9";
                } else if (v == b0) {
                    if (code.length() < bullets.length) code = code + "0";
                } else if (v == cancel) {
                    dialog.dismiss();
                } else if (v == back) {
                    if (code.length() > 0) {
                        // Example: with code 12, the bullet at index 1 is emptied and becomes
                        // current and the code becomes 1, so the next digit refills that same
                        // bullet.
                        currentBullet = bullets[code.length() - 1];
                        code = code.substring(0, code.length() - 1);
                        currentBullet.setImageResource(R.drawable.pw_input);
                    }
                }


                // After a digit press the current bullet is marked filled and the pointer
                // advances; a digit pressed with the code already full marks the last bullet again
                // without changing the code.
                if (code.length() <= bullets.length) {
                    if (v != cancel && v != back) {
                        currentBullet.setImageResource(R.drawable.pw_inputted);
                        if (code.length() < bullets.length) {
                            currentBullet = bullets[code.length()];
                        }
                    }
                }

                // The check follows every press, so verification is scheduled whenever the code
                // holds four digits after that press.
                if (code.length() == bullets.length) {
                    new Timer(false).schedule(new VerifyingPincodeTimerTask(ModeChangeFragment.this, dialog, modeButton, code), 1);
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
     * Reads fingerprint-PIN data for the binding user on the connected panel from shared
     * preferences, decrypting both the user name and the stored map. Besides returning the map it
     * sets mBioActived from the boolean stored under user plus MAC plus zero-based area index. The
     * map is JSON stored under user plus MAC and keyed by zero-based area index; a missing entry,
     * or one whose decryption returns null, yields an empty map. Example: user u, MAC m and area 2
     * read the flag under um1 and the PIN under map key 1.
     */
    private HashMap<String, String> getBioAreaPincode() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(GlobalInfo.INSTANCE.getSHARED_PREF_KEY_LAST_GCM_ID(), Context.MODE_PRIVATE);
        String fingerprintBindingUser = Objects.toString(AES128Chiper.Companion.decrypt(new SharedPreferencesHelper(getContext()).getFingerprintBindingUser("")),"");
        String mac = GlobalInfo.INSTANCE.getSMacID();
        String areaIndex = String.valueOf(mCurrentAreaShown - 1);
        mBioActived = sharedPref.getBoolean(fingerprintBindingUser + mac + areaIndex, false);
        String json = Objects.toString(AES128Chiper.Companion.decrypt(sharedPref.getString(fingerprintBindingUser + mac, "")), "");
        HashMap<String, String> mBioMap = new HashMap<>();
        if (!json.equals("")) {
            mBioMap = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }
        return mBioMap;
    }
    /**
     * Returns the value as text, or an empty string when the key is missing or mapped to null;
     * callers treat empty as no stored PIN.
     */
    private String valueToStringOrEmpty(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Posts the mode change for one area and handles both outcomes. The target mode comes from the
     * button's tag at call time, is mapped to the panel's mode code and sent with the area, a PIN
     * and flags; an active stored fingerprint PIN for the area replaces the given PIN. On success
     * the button's tag is compared with the captured target, and only then does the button rotate
     * into the center, at once or after the area's exit-delay countdown.
     */
    private void doVerifyingPincode(final String area, final View modeButton, final String pincode, final Boolean oneTimeBypass) {

        // Captured now because updateModeButtons may retag this view before the response arrives;
        // a changed tag makes the success leave the UI alone.
        final String targetMode = modeButton.getTag().toString();

        String modeParam;
        // Any tag other than home or away, including disarm, sends the disarm code.
        if (modeButton.getTag().equals(TAG_HOME)) {
            modeParam = Panel.Companion.getHOME();
        } else if (modeButton.getTag().equals(TAG_ARM)) {
            modeParam = Panel.Companion.getARM();
        } else {
            modeParam = Panel.Companion.getDISARM();
        }

        JSONObject params = new JSONObject();

        // Refreshes mBioActived for the requested area before it is tested; the area string must
        // parse as an integer.
        HashMap<String, String> bioAreaMap = getBioAreaPincode();
        int bioindex = Integer.valueOf(area) - 1;
        String bioPincode = valueToStringOrEmpty(bioAreaMap, String.valueOf(bioindex));

        try {
            params.put("area", area);
            params.put("mode", modeParam);

            if (!bioPincode.equals("") && mBioActived) {
                params.put("pincode", bioPincode);
            }
            else{
                params.put("pincode", pincode);
            }

            // format reports whether the flavor supports one-time bypass, which decides whether
            // fault replies can lead to the bypass screen; bypass is added only for the retry from
            // onActivityResult.
            if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass()) {
                params.put("format", "1");
            } else {
                params.put("format", "0");
            }

            if (oneTimeBypass) {
                params.put("bypass", "1");
            }
        } catch (JSONException e) {
            // A JSON failure is logged and the request still goes out with whatever fields were
            // already added.
            Helper.logExecptionStackTrace(e);
        }

        // Posts params to the panel-mode endpoint with the session token from GlobalInfo.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_MODE_POST(), GlobalInfo.INSTANCE.getSToken(), params,

                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject,CommandFragment referencedFragment) {
                        // result is the base class's verdict on the response body; success also
                        // requires the button to still carry the requested mode.
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        ModeChangeFragment fragment = (ModeChangeFragment) referencedFragment;
                        if (result && modeButton.getTag().equals(targetMode)) {
                            // The left button was chosen: the side is recorded for afterLoading,
                            // then the exit delay is looked up for the area shown now, which is
                            // read at response time rather than taken from the area argument.
                            if (modeButton == fragment.mLeftButton) {
                                bShiftLeft = true;
                                JSONArray infoArray = GlobalInfo.INSTANCE.getSAreaInfo();
                                try {
                                    JSONObject info = infoArray.getJSONObject(mCurrentAreaShown - 1);
                                    int nCount = 0;
                                    // Disarm has no exit delay; away reads away_exit_delay and
                                    // home reads home_exit_delay from the area's entry in
                                    // GlobalInfo's area info.
                                    if (!((String) modeButton.getTag()).equals(TAG_DISARM)) {
                                        if (modeButton.getTag().equals(TAG_ARM)) {
                                            nCount = info.getInt("away_exit_delay");
                                        } else {
                                            nCount = info.getInt("home_exit_delay");
                                        }
                                    }

                                    // A positive delay hands a countdown of nCount to the home
                                    // fragment and sets bLoading, deferring the animation to
                                    // afterLoading; zero animates at once. Example:
                                    // away_exit_delay 30 starts a countdown of 30 and updateModeUI
                                    // stays idle until afterLoading runs.
                                    if (nCount > 0) {
                                        if (m_HomeFragment != null) {
                                            if (GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX)) {
                                                bLoading = true;
                                                ((Z1HomeFragment) m_HomeFragment).startLoading(nCount);
                                            } else {
                                                bLoading = true;
                                                ((HomeFragment) m_HomeFragment).startLoading(nCount);
                                            }
                                        }
                                    } else {
                                        fragment.changeModeForLeftButton();
                                    }
                                } catch (JSONException e) {
                                    // Missing area info or delay fields fall back to animating
                                    // immediately.
                                    fragment.changeModeForLeftButton();
                                    e.printStackTrace();
                                }
                            } else if (modeButton == fragment.mRightButton) {
                                // Same flow for the right button, which later shifts left through
                                // changeModeForRightButton.
                                bShiftLeft = false;

                                JSONArray infoArray = GlobalInfo.INSTANCE.getSAreaInfo();
                                try {
                                    JSONObject info = infoArray.getJSONObject(mCurrentAreaShown - 1);
                                    int nCount = 0;
                                    if (!modeButton.getTag().equals(TAG_DISARM)) {
                                        if (modeButton.getTag().equals(TAG_ARM)) {
                                            nCount = info.getInt("away_exit_delay");
                                        } else {
                                            nCount = info.getInt("home_exit_delay");
                                        }
                                    }

                                    if (nCount > 0) {
                                        if (m_HomeFragment != null) {
                                            if (GlobalInfo.INSTANCE.getSFMVersion().startsWith(Z1_FW_PREFIX)) {
                                                bLoading = true;
                                                ((Z1HomeFragment) m_HomeFragment).startLoading(nCount);
                                            } else {
                                                bLoading = true;
                                                ((HomeFragment) m_HomeFragment).startLoading(nCount);
                                            }
                                        }
                                    } else {
                                        fragment.changeModeForRightButton();
                                    }
                                } catch (JSONException e) {
                                    fragment.changeModeForRightButton();
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // Reached on failure, or on success whose button was retagged
                            // meanwhile: code and message are read from the body, and a dialog
                            // appears only for code 996.
                            String code = "";
                            String message = "";
                            try {
                                code = responseJsonObject.getString("code");
                                message = responseJsonObject.getString("message");
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                            // Example: a message A: b; c is shown on three lines, A:, b; and c,
                            // split after each colon-space and semicolon-space.
                            if (code.equals("996")) {
                                if (message.contains(": ")) {
                                    message = message.replace(": ", ":\n");
                                }
                                if (message.contains("; ")) {
                                    message = message.replace("; ", ";\n");
                                }
                                DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
                            }
                        }
                    }
                }, new VolleyErrorListener(this, true,HomePortalCommands.INSTANCE.getPANEL_MODE_POST()) {
            @Override
            public void onErrorExecute(@NotNull VolleyError volleyError,CommandFragment referencedFragment) {
                // HTTP failures are handled only when the base URL contains v2; otherwise nothing
                // is shown. A 400 body is parsed as JSON and its code picks the dialog; any other
                // status, or no response at all, shows the action-timeout text.
                if (UIHelper.INSTANCE.getResString(R.string.base_url).contains("v2")) {
                    ModeChangeFragment fragment = (ModeChangeFragment) referencedFragment;
                    String warningMessage = "";
                    NetworkResponse response = volleyError.networkResponse;
                    if (response != null) {
                        if (response.statusCode == 400) {// code ==400 : error
                            if (response.data != null) {
                                try {
                                    String body = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                                    // Gson reads the body into a generic map, so nested arrays
                                    // arrive as lists and numbers as doubles.
                                    Map<String, Object> bodyMap = new Gson().fromJson(body, new TypeToken<Map<String, Object>>() {
                                    }.getType());
                                    if (bodyMap != null) {
                                        LogUtils.INSTANCE.d("climax.4secure", "[ModeChangeFragment][doVerifyingPincode] body json = " + bodyMap);
                                        if (bodyMap.containsKey("code")) {
                                            String code = (String) bodyMap.get("code");
                                            String message = (String) bodyMap.get("message");
                                            // For 996 the data entry holds a list of faulted
                                            // items; a data value that is not a list leaves the
                                            // list empty.
                                            if (code.equals("996")) {
                                                ArrayList arrayList = new ArrayList();
                                                if (bodyMap.containsKey("data"))
                                                    try {
                                                        arrayList = (ArrayList) bodyMap.get("data");
                                                    } catch (ClassCastException cce) {
                                                        Helper.logExecptionStackTrace(cce);
                                                    }
                                                final ArrayList data = arrayList;

                                                // bypass strategy: 1) support one time bypass; 2) fault devices are not empty
                                                if (FlavorFactory.getFlavorInstance().isSupportOneTimeBypass() && !data.isEmpty()) {
                                                    // The warning dialog's OK opens the bypass screen
                                                    // with the fault list and dismisses the dialog;
                                                    // onActivityResult then decides whether to retry.
                                                    warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_security_mode_change_fault_one_time_bypass);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                                                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_warning_message, null);
                                                    builder.setView(dialogView);
                                                    Button buttonOK = (Button) dialogView.findViewById(R.id.ok_button);
                                                    TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
                                                    View titleSeparator = dialogView.findViewById(R.id.separator_title);
                                                    TextView textMessage = (TextView) dialogView.findViewById(R.id.text2);
                                                    titleTextView.setVisibility(View.GONE);
                                                    titleSeparator.setVisibility(View.GONE);
                                                    textMessage.setText(warningMessage);

                                                    // Saved before the dialog is shown; onActivityResult
                                                    // reads them when the bypass screen returns OK.
                                                    mFaultPinCode = pincode;
                                                    mModeButton = modeButton;

                                                    final Dialog dialog = builder.create();
                                                    dialog.setCancelable(true);
                                                    dialog.setCanceledOnTouchOutside(false);
                                                    fragment.getMDialogs().add(dialog);

                                                    buttonOK.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent intent = new Intent();
                                                            intent.setClass(getContext(), ByPassActivity.class);
                                                            // The raw list from the error body is passed as a
                                                            // serializable extra named fault_array.
                                                            intent.putExtra("fault_array", data);
                                                            startActivityForResult(intent, ONE_TIME_BYPASS_REQUEST);
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    dialog.show();
                                                } else {
                                                    // Without bypass support, or with an empty list, the
                                                    // server's message is shown with a line break after
                                                    // each colon-space and semicolon-space.
                                                    if (message.contains(": ")) {
                                                        message = message.replace(": ", ":\n");
                                                    }
                                                    if (message.contains("; ")) {
                                                        message = message.replace("; ", ";\n");
                                                    }
                                                    DialogUtils.INSTANCE.showCommonDialog(getContext(), message);
                                                }
                                            } else if (code.equals("995")) {
                                                // The other recognised codes each show a fixed
                                                // string; an unrecognised code shows nothing.
                                                warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_security_mode_change_fault);
                                                DialogUtils.INSTANCE.showCommonDialog(getContext(), warningMessage);
                                            } else if (code.equals("992")) {
                                                warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_pin_wrong);
                                                DialogUtils.INSTANCE.showCommonDialog(getContext(), warningMessage);
                                            } else if (code.equals("997")) {
                                                warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                                                DialogUtils.INSTANCE.showCommonDialog(getContext(), warningMessage);
                                            }

                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception while parsing the body or building a dialog is
                                    // printed and no dialog appears.
                                    e.printStackTrace();
                                }

                            }

                        } else {
                            // Statuses other than 400 show the action-timeout text.
                            warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);
                            DialogUtils.INSTANCE.showCommonDialog(getContext(), warningMessage);
                        }

                    } else {
                        // A VolleyError without any network response, such as a timeout or a
                        // failed connection, also shows the action-timeout text.
                        warningMessage = UIHelper.INSTANCE.getResString(R.string.v2_mg_action_timeout);

                        DialogUtils.INSTANCE.showCommonDialog(getContext(), warningMessage);
                    }
                }else {
                    ModeChangeFragment fragment = (ModeChangeFragment) referencedFragment;
                }


            }
        }, true, null);
    }


    /**
     * Refreshes the label and buttons from the cached panel mode of the shown area, unless a
     * countdown is running. The first call also records the slot bounds and the curve, which needs
     * the views laid out; later calls keep those rects even though views swap roles. An area
     * outside the panel's area count leaves the text empty, which updateModeButtons treats as
     * home.
     */
    private void updateModeUI() {

        if (!bLoading) {

            if (mCenterButtonRect == null) {
                mCenterButtonRect = new Rect();
                mLeftButtonRect = new Rect();
                mRightButtonRect = new Rect();

                mCenterButton.getGlobalVisibleRect(mCenterButtonRect);
                mLeftButton.getGlobalVisibleRect(mLeftButtonRect);
                mRightButton.getGlobalVisibleRect(mRightButtonRect);

                calculateCurveCoeff();
            }

            Panel panel = PanelCenter.Companion.getInstace().getPanel();

            String currentShownModeText = "";/*E.g. Armed, Disarmed, At Home*/
            String currentShownMode;
            int areaIndex = mCurrentAreaShown - 1;//area -> areaIndex
            if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
                // Mode codes other than away and disarm map to the home text.
                currentShownMode = ((Panel.PanelStatus) panel.getMAreaModes().get(areaIndex)).getMMode();
                currentShownModeText = mapModeToResourceString(currentShownMode);
            }
            mCurrentModeTextview.setText(currentShownModeText);
            LogUtils.INSTANCE.v("climax.4secure", "[MODECHANGE] read panel.area1Mode is " + currentShownModeText);
            updateModeButtons(currentShownModeText);
        }
    }

    /**
     * Maps a panel mode code to its localized tag text; anything not equal to the away or disarm
     * code becomes home.
     */
    private String mapModeToResourceString(String mode) {
        return mode.equals(Panel.Companion.getARM()) ? TAG_ARM : (mode.equals(Panel.Companion.getDISARM()) ? TAG_DISARM : TAG_HOME);
    }

    /**
     * Puts the given mode in the center and the other two on the sides in a fixed order: disarmed
     * has home left and away right, away has disarm left and home right, and anything else is
     * treated as home with away left and disarm right. Tags, icons, label colour and text, touch
     * highlighting and click listeners are all reset here, so this is also where each finished
     * shift animation ends up.
     */
    private void updateModeButtons(String currentShownModeText) {
        if (currentShownModeText.equals(TAG_DISARM)) {
            mLeftButton.setTag(TAG_HOME);
            mCenterButton.setTag(TAG_DISARM);
            mRightButton.setTag(TAG_ARM);
            mLeftButton.setImageResource(R.drawable.mode_home_off);
            mCenterButton.setImageResource(R.drawable.mode_disarm_on);
            mRightButton.setImageResource(R.drawable.mode_arm_off);

            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_disarm));
            mCurrentModeTextview.setText(TAG_DISARM);
        } else if (currentShownModeText.equals(TAG_ARM)) {
            mLeftButton.setTag(TAG_DISARM);
            mCenterButton.setTag(TAG_ARM);
            mRightButton.setTag(TAG_HOME);
            mLeftButton.setImageResource(R.drawable.mode_disarm_off);
            mCenterButton.setImageResource(R.drawable.mode_arm_on);
            mRightButton.setImageResource(R.drawable.mode_home_off);

            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_arm));
            mCurrentModeTextview.setText(TAG_ARM);
        } else {
            mLeftButton.setTag(TAG_ARM);
            mCenterButton.setTag(TAG_HOME);
            mRightButton.setTag(TAG_DISARM);
            mLeftButton.setImageResource(R.drawable.mode_arm_off);
            mCenterButton.setImageResource(R.drawable.mode_home_on);
            mRightButton.setImageResource(R.drawable.mode_disarm_off);

            mCurrentModeTextview.setVisibility(View.VISIBLE);
            mCurrentModeTextview.setTextColor(getResources().getColor(R.color.mode_change_home));
            mCurrentModeTextview.setText(TAG_HOME);
        }

        // Swaps a button to its on icon while pressed and back on release, chosen by its current
        // tag; returning false lets the click still fire.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (view.getTag().equals(TAG_ARM)) {
                        view.setImageResource(R.drawable.mode_arm_on);
                    } else if (view.getTag().equals(TAG_HOME)) {
                        view.setImageResource(R.drawable.mode_home_on);
                    } else if (view.getTag().equals(TAG_DISARM)) {
                        view.setImageResource(R.drawable.mode_disarm_on);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (view.getTag().equals(TAG_ARM)) {
                        view.setImageResource(R.drawable.mode_arm_off);
                    } else if (view.getTag().equals(TAG_HOME)) {
                        view.setImageResource(R.drawable.mode_home_off);
                    } else if (view.getTag().equals(TAG_DISARM)) {
                        view.setImageResource(R.drawable.mode_disarm_off);
                    }
                }
                return false;
            }
        };

        mLeftButton.setOnTouchListener(touchListener);
        // The center button gets no highlighting, since it already shows its on icon.
        mCenterButton.setOnTouchListener(null);
        mRightButton.setOnTouchListener(touchListener);

        mLeftButton.setOnClickListener(mModeButtonClickListener);
        mRightButton.setOnClickListener(mModeButtonClickListener);

        // The center is clickable only while disarmed and then sends disarm again; that request
        // animates nothing on success because the center is neither side button.
        if (currentShownModeText.equals(TAG_DISARM)) {
            mCenterButton.setOnClickListener(mModeButtonClickListener);
        } else {
            mCenterButton.setOnClickListener(null);
        }

        // each mode button's word is its mode (its tag)
        View modeChangeView = (View) mCenterButton.getParent().getParent();
        ((TextView) modeChangeView.findViewById(R.id.left_button_text)).setText((String) mLeftButton.getTag());
        ((TextView) modeChangeView.findViewById(R.id.center_button_text)).setText((String) mCenterButton.getTag());
        ((TextView) modeChangeView.findViewById(R.id.right_button_text)).setText((String) mRightButton.getTag());

        // Re-enables the area block disabled when a shift started.
        mAreasBlock.setEnabled(true);
    }

    private void setAreasEnabled(boolean enabled) {
    }

    /**
     * Fits y = a·x² with the vertex at the center slot and passing through the right slot, both in
     * screen coordinates where y grows downward. Example: a right slot 200 px right of and 50 px
     * below the center gives a = 50 / 40000 = 0.00125, so a button 100 px off center sits 12.5 px
     * lower.
     */
    private void calculateCurveCoeff() {

        float x = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        float y = mRightButtonRect.exactCenterY() - mCenterButtonRect.exactCenterY();

        mCurveCoeff = y / (x * x);
    }

    /**
     * Rotates the buttons one slot to the right over one second: left moves to the center slot and
     * takes its size, center moves to the right slot and takes its size, and right flies off the
     * right edge and re-enters from the left to end in the left slot. Each frame places every view
     * on the parabola evaluated at the view's current centre x, so the vertical path follows the
     * horizontal progress.
     */
    private void shiftRight(final View left, final View center, final View right) {


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float screenWidth = displayMetrics.widthPixels;


        // Progress from 0 to 1 drives all three views; each translation and scale is a linear
        // function of it.
        ValueAnimator animation = ValueAnimator.ofFloat(0.0f, 1.0f);
        animation.setDuration(1000);


        // Example: a center slot centre at 540 px and a left one at 240 px give 300 px, so at
        // progress 0.5 the left button has moved 150 px.
        final float finalTranslationXForLeft = mCenterButtonRect.exactCenterX() - mLeftButtonRect.exactCenterX();
        // Scale ends at the ratio of slot widths, so the moving view reaches the size of the slot
        // it enters before the end handler resets scale and swaps roles.
        final float finalScaleForLeft = (float) (mCenterButtonRect.width()) / (float) (mLeftButtonRect.width());

        final float finalTranslationXForCenter = mRightButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        final float finalScaleForCenter = (float) (mRightButtonRect.width()) / (float) (mCenterButtonRect.width());

        // Total travel for the wrapping button, past the right edge and then in from beyond the
        // left edge. Once wrapped, screenWidth plus width is subtracted, so at progress 1 the
        // translation nets left.left minus right.left, landing exactly on the left slot.
        final float outscreenTranslationForRight = screenWidth - mRightButtonRect.left + (right.getWidth() + mLeftButtonRect.left);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float firstPartTranslationX;
            boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float) animation.getAnimatedValue();
                float translationXThisFrame;

                translationXThisFrame = animatedValue * finalTranslationXForLeft;
                float leftCenterX = left.getX() + left.getWidth() / 2.f;
                // Vertical offset is the parabola height at the button's centre x minus its own
                // slot's resting height; the centre x includes the previous frame's translation,
                // since it is read before this frame's is set.
                float realLeftPositionY = mCenterButtonRect.exactCenterY() + mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) - mLeftButtonRect.exactCenterY();
                float scaleThisFrame = 1.f + (finalScaleForLeft - 1.f) * animatedValue;
                left.setTranslationX(translationXThisFrame);
                left.setTranslationY(realLeftPositionY);
                left.setScaleX(scaleThisFrame);
                left.setScaleY(scaleThisFrame);

                translationXThisFrame = animatedValue * finalTranslationXForCenter;
                float centerCenterX = center.getX() + center.getWidth() / 2.f;
                float realCenterPositionY = mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                float translationYThisFrame = realCenterPositionY - mCenterButtonRect.exactCenterY();
                scaleThisFrame = 1.f + (finalScaleForCenter - 1.f) * animatedValue;
                center.setTranslationX(translationXThisFrame);
                center.setTranslationY(translationYThisFrame);
                center.setScaleX(scaleThisFrame);
                center.setScaleY(scaleThisFrame);

                // Until the button crosses the right edge it moves right directly; afterwards the
                // wrapped branch below applies.
                if (!outScreen) {


                    translationXThisFrame = animatedValue * outscreenTranslationForRight;
                    float rightCenterX = right.getX() + right.getWidth() / 2.f;
                    float realRigtPositionThisFrame = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                    translationYThisFrame = realRigtPositionThisFrame - mRightButtonRect.exactCenterY();
                    right.setTranslationX(translationXThisFrame);
                    right.setTranslationY(translationYThisFrame);

                    if (!outScreen) {
                        // The crossing is detected once the view's left edge passes the screen
                        // width.
                        if (screenWidth < right.getX()) {
                            outScreen = true;
                            firstPartTranslationX = translationXThisFrame;
                        }
                    }

                } else {
                    translationXThisFrame = animatedValue * outscreenTranslationForRight;
                    // Shifts the path left by screenWidth plus the view width, so the button
                    // reappears just beyond the left edge and keeps moving right.
                    translationXThisFrame = translationXThisFrame - screenWidth - right.getWidth();
                    float rightCenterX = right.getX() + right.getWidth() / 2.f;
                    float realRigtPositionThisFrame = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                    translationYThisFrame = realRigtPositionThisFrame - mRightButtonRect.exactCenterY();
                    right.setTranslationX(translationXThisFrame);
                    right.setTranslationY(translationYThisFrame);
                }
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Clears every transform and hands each view the role it moved into, then anchors
                // the side params on the new center and reattaches all params so the
                // RelativeLayout lays the views out in their new slots.
                left.setScaleX(1.f);
                left.setScaleY(1.f);
                left.setTranslationX(0.f);
                left.setTranslationY(0.f);

                center.setScaleX(1.f);
                center.setScaleY(1.f);
                center.setTranslationX(0.f);
                center.setTranslationY(0.f);

                right.setScaleX(1.f);
                right.setScaleY(1.f);
                right.setTranslationX(0.f);
                right.setTranslationY(0.f);

                // After a right shift the old right becomes left, the old left becomes center and
                // the old center becomes right.
                mLeftButton = (ImageView) right;
                mCenterButton = (ImageView) left;
                mRightButton = (ImageView) center;

                // The rules are rewritten because the side params still referenced the previous
                // center view's id.
                mRightParams.removeRule(RelativeLayout.RIGHT_OF);
                mRightParams.addRule(RelativeLayout.RIGHT_OF, mCenterButton.getId());

                mLeftParams.removeRule(RelativeLayout.LEFT_OF);
                mLeftParams.addRule(RelativeLayout.LEFT_OF, mCenterButton.getId());

                mCenterButton.setLayoutParams(mCenterParams);
                mRightButton.setLayoutParams(mRightParams);
                mLeftButton.setLayoutParams(mLeftParams);

                // The new center's tag is the mode just set; this resets tags, icons and
                // listeners, ending the listener gap opened by changeModeForLeftButton.
                updateModeButtons((String) mCenterButton.getTag());

                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;//area -> areaIndex

                // Stores the new center's tag as the shown area's mode in the cached panel object,
                // skipped when the area index is out of range.
                if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
                    ((Panel.PanelStatus) panel.getMAreaModes().get(areaIndex)).setMMode((String) mCenterButton.getTag());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animation.start();
    }

    /**
     * Mirror of shiftRight: right moves to the center slot, center to the left slot, and left
     * flies off the left edge and re-enters from the right to end in the right slot.
     */
    private void shiftLeft(final View left, final View center, final View right) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final float screenWidth = displayMetrics.widthPixels;

        ValueAnimator animation = ValueAnimator.ofFloat(0.0f, 1.0f);
        animation.setDuration(1000);

        final float finalTranslationXForRight;
        final float finalScaleForRight;

        final float finalTranslationXForCenter;
        final float finalScaleForCenter;

        finalTranslationXForRight = mCenterButtonRect.exactCenterX() - mRightButtonRect.exactCenterX();
        finalScaleForRight = (float) (mCenterButtonRect.width()) / (float) (mRightButtonRect.width());

        finalTranslationXForCenter = mLeftButtonRect.exactCenterX() - mCenterButtonRect.exactCenterX();
        finalScaleForCenter = (float) (mLeftButtonRect.width()) / (float) (mCenterButtonRect.width());

        // Same travel formula as shiftRight applied leftward; once wrapped, screenWidth plus width
        // is added, so the final translation nets right.left minus left.left.
        final float outscreenTranslationForLeft = screenWidth - mRightButtonRect.left + (left.getWidth() + mLeftButtonRect.left);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float firstPartTranslationX;
            boolean outScreen = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float) animation.getAnimatedValue();
                float translationXThisFrame;
                translationXThisFrame = animatedValue * finalTranslationXForRight;
                float rightCenterX = right.getX() + right.getWidth() / 2.f;
                float realRigtPositionThisFrame = mCurveCoeff * (rightCenterX - mCenterButtonRect.exactCenterX()) * (rightCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                float translationYThisFrame = realRigtPositionThisFrame - mRightButtonRect.exactCenterY();
                float scaleThisFrame = 1.f + (finalScaleForRight - 1.f) * animatedValue;
                right.setTranslationX(translationXThisFrame);
                right.setTranslationY(translationYThisFrame);
                right.setScaleX(scaleThisFrame);
                right.setScaleY(scaleThisFrame);

                translationXThisFrame = animatedValue * finalTranslationXForCenter;
                float centerCenterX = center.getX() + center.getWidth() / 2.f;
                float realCenterPositionY = mCurveCoeff * (centerCenterX - mCenterButtonRect.exactCenterX()) * (centerCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                translationYThisFrame = realCenterPositionY - mCenterButtonRect.exactCenterY();
                scaleThisFrame = 1.f + (finalScaleForCenter - 1.f) * animatedValue;
                center.setTranslationX(translationXThisFrame);
                center.setTranslationY(translationYThisFrame);
                center.setScaleX(scaleThisFrame);
                center.setScaleY(scaleThisFrame);

                if (!outScreen) {
                    translationXThisFrame = -(animatedValue * outscreenTranslationForLeft);
                    float leftCenterX = left.getX() + left.getWidth() / 2.f;
                    float realLeftPositionThisFrame = mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                    translationYThisFrame = realLeftPositionThisFrame - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(translationXThisFrame);
                    left.setTranslationY(translationYThisFrame);
                    if (!outScreen) {
                        // The crossing is detected once the view's right edge is left of x = 0.
                        if (left.getX() + left.getWidth() < 0) {
                            outScreen = true;
                            firstPartTranslationX = translationXThisFrame;
                        }
                    }
                } else {
                    translationXThisFrame = -(animatedValue * outscreenTranslationForLeft);
                    // Moves the path right by screenWidth plus width so the button re-enters from
                    // beyond the right edge while still moving left.
                    translationXThisFrame = screenWidth + translationXThisFrame + left.getWidth();
                    float leftCenterX = left.getX() + left.getWidth() / 2.f;
                    realRigtPositionThisFrame = mCurveCoeff * (leftCenterX - mCenterButtonRect.exactCenterX()) * (leftCenterX - mCenterButtonRect.exactCenterX()) + mCenterButtonRect.exactCenterY();
                    translationYThisFrame = realRigtPositionThisFrame - mLeftButtonRect.exactCenterY();
                    left.setTranslationX(translationXThisFrame);
                    left.setTranslationY(translationYThisFrame);
                }
            }
        });

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                left.setScaleX(1.f);
                left.setScaleY(1.f);
                left.setTranslationX(0.f);
                left.setTranslationY(0.f);
                center.setScaleX(1.f);
                center.setScaleY(1.f);
                center.setTranslationX(0.f);
                center.setTranslationY(0.f);

                right.setScaleX(1.f);
                right.setScaleY(1.f);
                right.setTranslationX(0.f);
                right.setTranslationY(0.f);


                // After a left shift the old center becomes left, the old right becomes center and
                // the old left becomes right.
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

                // Resets tags, icons and listeners for the mode now in the center.
                updateModeButtons((String) mCenterButton.getTag());

                Panel panel = PanelCenter.Companion.getInstace().getPanel();
                int areaIndex = mCurrentAreaShown - 1;//area -> areaIndex
                if (areaIndex >= 0 && areaIndex < panel.getMNumberOfAreas()) {
                    ((Panel.PanelStatus) panel.getMAreaModes().get(areaIndex)).setMMode((String) mCenterButton.getTag());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animation.start();
    }


    @Override
    public void onResume() {
        // Each resume asks PanelCenter for fresh data through the panel status listener and
        // subscribes that same listener to MODE_CHANGE pushes under this class's name; onPause
        // removes the subscription with the same key.
        super.onResume();

        PanelCenter.Companion.getInstace().requestDataUpdate(null, this, getMPanelStatusListener(), true);
        WebsocketReceiver.getInstance().setOnDataChangeListener("MODE_CHANGE", getClass().toString(), getMPanelStatusListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        WebsocketReceiver.getInstance().removeOnDataChangeListener("MODE_CHANGE", getClass().toString());
    }


    private void updateGSMIcon() {

        // Maps the reported GSM level to a signal icon; "" hides the icon, "-1" shows the dongle-removed icon

        Panel p = PanelStatusCenter.Companion.getInstace().getPanel();
        // The level comes from PanelStatusCenter, the source polled in onCreateView, not from
        // PanelCenter as the mode does.
        String level = p.getMPanelGSM();
        if (level.equals("")) {
            mGSMDisplay.setVisibility(View.GONE);
        } else {
            mGSMDisplay.setVisibility(View.VISIBLE);
        }

        // Strings other than 0 to 9 and -1 keep index -1, which sets no icon, so the previous
        // image stays. Example: level 5 gives index 5 and icon_gsm_2.
        int level_index = -1;
        switch (level) {
            case "0":
                level_index = 0;
                break;
            case "1":
                level_index = 1;
                break;
            case "2":
                level_index = 2;
                break;
            case "3":
                level_index = 3;
                break;
            case "4":
                level_index = 4;
                break;
            case "5":
                level_index = 5;
                break;
            case "6":
                level_index = 6;
                break;
            case "7":
                level_index = 7;
                break;
            case "8":
                level_index = 8;
                break;
            case "9":
                level_index = 9;
                break;
            case "-1":
                level_index = 10;
                break;
            default:
                break;
        }

        // Ten levels collapse into five signal icons: 0 alone, then 1 to 3, 4 and 5, 6 and 7, 8
        // and 9.
        switch (level_index) {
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
            case 10:
                mGSMDisplay.setImageResource(R.drawable.icon_dongle_removed);
                break;
            default:
                break;
        }
    }

    /**
     * Ends an exit-delay countdown started by a successful change: clears bLoading so updateModeUI
     * works again, then starts the shift for the side recorded in bShiftLeft. This class does not
     * call it itself.
     */
    public void afterLoading() {
        bLoading = false;

        if (bShiftLeft) {
            changeModeForLeftButton();
        } else {
            changeModeForRightButton();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ONE_TIME_BYPASS_REQUEST && resultCode == Activity.RESULT_OK) {
            doVerifyingPincode(String.valueOf(mCurrentAreaShown), mModeButton, mFaultPinCode, true);
        }
    }

    /**
     * Notified with the one-based area number each time an area tab is tapped.
     */
    public interface AreaChangedListener
    {
        void onAreaChanged(int area);
    }
}
