/*
 * Shows a home screen that pages through up to six IP camera views, with a row of dot indicators,
 * a child fragment for mode changes and a countdown overlay. On resume it fetches panel area data
 * into GlobalInfo and asks DevicesCenter for a device update. The update listener builds the pager
 * adapter once camera devices exist, first asking for microphone permission if it has not been
 * asked before; later updates refresh device names and pages. The overlay is opened by
 * startLoading, ticked by LoadingProcess on a shared Handler, and closed by stopLoading, which
 * notifies the mode-change fragment and clears the arm-loading flag in GlobalInfo.
 */
package com.garlenex.fourSecure.homeTab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.camTab.IPCamDevice;
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.PollingCommandFragment;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.models.DataCenter;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Z1HomeFragment extends PollingCommandFragment {
    /**
     * One indicator per page slot, sized to MAX_IPCAM_SIZE in the constructor and bound to the
     * layout's six dot views in onCreateView.
     */
    private ImageView[] mDots;
    private final int MAX_IPCAM_SIZE = 6;
    /**
     * Camera fragments cached by pager position. IPCamPagerAdapter.getItem fills them lazily, and
     * updateDeviceName reads them to push renamed devices.
     */
    private final P2PCameraDeviceFragment[] mFragments =
            new P2PCameraDeviceFragment[MAX_IPCAM_SIZE];
    private ViewPager mPager;
    private IPCamPagerAdapter mPagerAdapter;
    private Dialog mDialog;

    private ModeChangeFragment modeChangeFragment = null;
    private RelativeLayout loadingBlock;
    private ImageView loadingImage;
    private TextView loadingCountText;
    /**
     * Created with the fragment and shared by every LoadingProcess to schedule its ticks on the
     * thread that built this fragment.
     */
    private Handler loadingTimerHandler = new Handler();

    /**
     * Reposts itself every 100 ms, showing the whole seconds left until the delay ends, then
     * closes the overlay through stopLoading.
     */
    public class LoadingProcess implements Runnable {
        private long tmStart = 0;
        private int delayMS = 1000;
        /**
         * Starts at a positive placeholder so the first run takes the else branch and computes the
         * real value.
         */
        private long countdown = 100;
        private String nowStatus;

        public LoadingProcess(int delay) {
            // Seconds become milliseconds with a floor of one second, so a delay of 0 gives 1000
            // ms and a delay of 5 gives 5000 ms.
            delayMS = delay * 1000;
            if(delayMS < 1000) {
                delayMS = 1000;
            }
            tmStart = System.currentTimeMillis();
            loadingCountText.setText("");
        }

        @Override
        public void run() {
            // Stops on the tick after the countdown reaches zero. With a 5000 ms delay that
            // happens once more than 4500 ms have passed.
            if(countdown <= 0) {
                stopLoading();
                // Drops any other pending post of this runnable; this branch does not repost.
                loadingTimerHandler.removeCallbacks(this);
            }
            else {
                // Adding 500 before integer division rounds to the nearest second: with 5000 ms
                // and 1200 ms elapsed, (5000 - 1200 + 500) / 1000 = 4.
                countdown = (delayMS - (System.currentTimeMillis() - tmStart) + 500)/1000;
                if(countdown >= 0) {
                    loadingCountText.setText(String.format("%d", countdown));
                }
                loadingTimerHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Needs onCreateView to have run, because it uses the overlay views and the animation built
     * there. Each call posts a fresh LoadingProcess with no delay.
     */
    public void startLoading(int nCount) {
        loadingBlock.setVisibility(RelativeLayout.VISIBLE);
        loadingImage.setImageResource(R.drawable.icon_countdown);
        loadingImage.setAnimation(loadingAnimation);
        loadingAnimation.start();
        loadingTimerHandler.postDelayed(new LoadingProcess(nCount), 0);
        GlobalInfo.INSTANCE.setSArmLoading(true);
    }

    /**
     * Needs modeChangeFragment, which is set in onCreateView, so the mode-change child can react
     * once the countdown ends.
     */
    public void stopLoading() {
        loadingBlock.setVisibility(RelativeLayout.GONE);
        modeChangeFragment.afterLoading();
        GlobalInfo.INSTANCE.setSArmLoading(false);
    }

    private static final int ANIMATION_MOVING = 500;
    /**
     * Static, so it is shared by all instances and rebuilt by each onCreateView.
     */
    private static RotateAnimation loadingAnimation;
    public static RotateAnimation getRotateAnimation() {
        // One full turn about the view's centre every 3 seconds, at constant speed, repeating
        // indefinitely.
        RotateAnimation rotateAnim = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator percentInterpolator = new LinearInterpolator();
        rotateAnim.setInterpolator(percentInterpolator);
        rotateAnim.setDuration(3000);
        rotateAnim.setRepeatCount(Animation.INFINITE);

        return rotateAnim;
    }

    public Z1HomeFragment() {
        mDots = new ImageView[MAX_IPCAM_SIZE];
    }

    @NonNull
    public static Z1HomeFragment newInstance() {
        return new Z1HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setBackgroundDrawable(null);
        View v = inflater.inflate(R.layout.fragment_home_z1, container, false);

        mPager = (ViewPager) v.findViewById(R.id.pager);

        mDots[0] = (ImageView) v.findViewById(R.id.dot1);
        mDots[1] = (ImageView) v.findViewById(R.id.dot2);
        mDots[2] = (ImageView) v.findViewById(R.id.dot3);
        mDots[3] = (ImageView) v.findViewById(R.id.dot4);
        mDots[4] = (ImageView) v.findViewById(R.id.dot5);
        mDots[5] = (ImageView) v.findViewById(R.id.dot6);

        // When the view is rebuilt after an adapter already exists, the old adapter is dropped so
        // loadVideoFragments, which only builds while the field is null, attaches a new one to the
        // new pager.
        if (mPagerAdapter != null) {
            mPagerAdapter = null;
            loadVideoFragments();
        }

        FragmentManager fm = getChildFragmentManager();
        // The flavour decides which mode-change fragment is used. It receives a back-reference to
        // this fragment before being placed in its container.
        modeChangeFragment = FlavorFactory.getFlavorInstance().getModeChangeFragment();
        modeChangeFragment.m_HomeFragment = this;
        fm.beginTransaction().replace(R.id.mode_change_container, modeChangeFragment).commit();


        // On a successful update, the first result that holds a camera builds the pager; once the
        // adapter exists, later results refresh names and pages instead.
        setMDevicesCenterListener(new DataCenter.OnDataCenterUpdatedListener() {
            @Override
            public void onDataUpdatedSuccessful() {
                if (mPagerAdapter == null) {
                    ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
                    if (ipCamDevices.size() > 0) {
                        // The GlobalInfo flag is set before the check, so only the first
                        // qualifying update can prompt; later ones go to the else branch.
                        if (GlobalInfo.INSTANCE.getSAskedRecordAudioPermission() == false) {
                            GlobalInfo.INSTANCE.setSAskedRecordAudioPermission(true);
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO);
                            // If the permission is missing, a non-cancelable explanation dialog is
                            // shown. Its OK button requests RECORD_AUDIO with code 400, and
                            // onRequestPermissionsResult then builds the pages.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.v2_mg_android_permission_request);
                                builder.setMessage(R.string.v2_mg_android_permission_record_audio);
                                builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 400);
                                    }
                                });
                                Z1HomeFragment.this.mDialog = builder.create();
                                Z1HomeFragment.this.mDialog.setCancelable(false);
                                // Registered in the base class's dialog list as well as kept in
                                // mDialog.
                                getMDialogs().add(Z1HomeFragment.this.mDialog);
                                Z1HomeFragment.this.mDialog.show();
                            } else {
                                loadVideoFragments();
                            }
                        } else {
                            // While the explanation dialog is still on screen, updates do not
                            // build the pager, so the pages wait for the permission answer.
                            if(mDialog == null || (mDialog != null && !mDialog.isShowing())) {
                                loadVideoFragments();
                            }
                        }

                    }
                } else {
                    // Names go into the cached camera fragments before the adapter is told its
                    // data changed.
                    updateDeviceName();
                    mPagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDataUpdatedSuccessfulForControl() {

            }

            @Override
            public void onDataUpdatedFailed() {

            }
        });

        // Overlay views used by startLoading, stopLoading and LoadingProcess.
        loadingBlock = (RelativeLayout)v.findViewById(R.id.loding_block);
        loadingImage = (ImageView)v.findViewById(R.id.countdown_img);
        loadingCountText = (TextView)v.findViewById(R.id.countdown_text);
        loadingAnimation = getRotateAnimation();

        // Attaching a click listener makes the overlay clickable, so it takes taps instead of
        // passing them to the views beneath; the handler only logs.
        loadingBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Z1HomeFragment", "onClick: ");
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        JSONObject params = new JSONObject();
        boolean showProgressDialog = false;
        // Runs without a progress dialog and with empty parameters.
        sendRESTCommand(HomePortalCommands.INSTANCE.getPANEL_AREA(), GlobalInfo.INSTANCE.getSToken(), params,
                new VolleyResponseListener(this, showProgressDialog) {
                    @Override
                    public void onResponseExecute(@NotNull JSONObject responseJsonObject, CommandFragment referencedFragment) {
                        // Only a response that passes the server check stores its "data" array as
                        // area info; a parse failure is logged and the old area info stays.
                        boolean result = CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(responseJsonObject);
                        if (result) {
                            try {
                                JSONArray data = responseJsonObject.getJSONArray("data");
                                GlobalInfo.INSTANCE.setSAreaInfo(data);
                            } catch (JSONException e) {
                                Helper.logExecptionStackTrace(e);
                            }
                        }
                    }
                },
                new VolleyErrorListener(this, showProgressDialog, HomePortalCommands.INSTANCE.getPANEL_INFO()) {
                    @Override
                    public void onErrorExecute(@NotNull VolleyError volleyError, CommandFragment referencedFragment) {
                        Log.d("Z1HomeFragment", "onErrorExecute: ");
                    }

                },
                showProgressDialog, null
        );

        // Results arrive at the listener registered in onCreateView, which builds or refreshes the
        // pager.
        DevicesCenter.getInstace().requestDataUpdate(null, this, getMDevicesCenterListener(), true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the adapter to refresh its pages when the screen is paused.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] requescode = " + requestCode);
        // Code 400 matches the request made from the explanation dialog. Both outcomes build the
        // pages; only the log level differs.
        switch (requestCode) {
            case 400:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.INSTANCE.i("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO granted");
                    loadVideoFragments();
                } else {
                    LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][onRequestPermissionsResult] PERMISSION_REQUEST_RECORD_AUDIO rejected");
                    loadVideoFragments();
                }
                break;
        }
    }

    /**
     * Builds the adapter at most once while the field is null; callers reset it to null to force a
     * rebuild.
     */
    private void loadVideoFragments() {
        if (mPagerAdapter == null) {
            mPagerAdapter = new IPCamPagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // With at most six pages and an offscreen limit of six, every camera page stays
            // created while the user swipes.
            mPager.setOffscreenPageLimit(MAX_IPCAM_SIZE);
            DevicesCenter.getInstace().registerDatasetChangedForViewPagerAdapter(mPagerAdapter);

            // Dot visibility is set here from the camera list as it stands when the adapter is
            // built.
            setDots();
        }
    }

    /**
     * Shows one dot per camera up to six and hides the rest. The first dot is highlighted, and a
     * page listener moves the highlight as pages change.
     */
    private void setDots() {
        ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();

        for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
            if (i < ipcams.size()) {
                mDots[i].setVisibility(View.VISIBLE);
            } else {
                mDots[i].setVisibility(View.GONE);
            }
        }

        if (ipcams.size() > 0) {
            mDots[0].setImageResource(R.drawable.icon_step_1);
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();

                // Every visible dot is reset before the selected one is highlighted. For example,
                // with three cameras and page 2 selected, dots 0 and 1 get icon_step_2 and dot 2
                // gets icon_step_1.
                for (int i = 0; i < MAX_IPCAM_SIZE; i++) {
                    if (i < ipcams.size()) {
                        mDots[i].setImageResource(R.drawable.icon_step_2);
                    }
                }

                mDots[position].setImageResource(R.drawable.icon_step_1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updateDeviceName() {
        ArrayList<IPCamDevice> ipCamDevices = DevicesCenter.getInstace().getIPCamDevices();
        // Bounded by both the list size and six, because mFragments has six slots. A null slot is
        // a page whose fragment has not been created yet.
        for (int i = 0; i < ipCamDevices.size() && i < MAX_IPCAM_SIZE; i++) {
            if (mFragments[i] != null) {
                mFragments[i].updateDeviceName(ipCamDevices.get(i).getDeviceData().getName());
            }
        }
    }

    /**
     * Page count is the camera count capped at six, and each page's fragment comes from the
     * mFragments cache.
     */
    class IPCamPagerAdapter extends FragmentPagerAdapter {
        public IPCamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();
            LogUtils.INSTANCE.d("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] getItem i = " + i);

            // A fragment is made for the camera at this index only the first time. Later calls
            // return the cached one.
            if (mFragments[i] == null) {
                LogUtils.INSTANCE.w("climax.4secure", "[Z1HomeFragment][IPCamPagerAdapter] P2PCameraDeviceFragment.newInstance for i = " + i);
                mFragments[i] = P2PCameraDeviceFragment.newInstance(ipcams.get(i));
            }
            return mFragments[i];
        }

        @Override
        public int getCount() {
            ArrayList<IPCamDevice> ipcams = DevicesCenter.getInstace().getIPCamDevices();
            // The count is capped at six: with 8 cameras there are 6 pages, and with 0 there are
            // none.
            return ipcams.size() <= MAX_IPCAM_SIZE ? ipcams.size() : MAX_IPCAM_SIZE;
        }
    }
}
