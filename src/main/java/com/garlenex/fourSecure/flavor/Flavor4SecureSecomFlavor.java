/*
 * Flavor settings for a panel-based build variant that also supplies custom view behaviour through
 * callback overrides. Besides constant feature answers, it provides its own main fragment and
 * wireless-sensor detail fragment. It sets the IP-camera screen title from a string resource and
 * draws the air-quality indicator. It also opens a chart dialog when the indicator is tapped. The
 * two air-quality callbacks share the same status-to-image mapping; they differ only in whether
 * the tap listener is conditional.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.haTab.device.deviceDetail.SecomWssDetailFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.mainfragment.Secom4SecureMainFragment;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureSecomFlavor extends FlavorBase {

    @Override
    public boolean isShowingAreaByLearned() {
        return true;
    }

    @Override
    public boolean isShowingLuxForLuxMeter() {
        return false;
    }

    @Override
    public boolean isShowWifiWizard() {
        return false;
    }

    @Override
    public boolean shouldShowAlarmEventSegment() {
        return true;
    }

    @Override
    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail_secom;
    }
    
    @Override
    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login_secom;
    }
    
    @Override
    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about_secom;
    }

    /**
     * Registration before login goes through the PANEL path.
     */
    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean hideFaultAccordingToServicePlan() {
        return true;
    }

    @Override
    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    @Override
    public boolean shouldShowLanScanFragment() {
        return true;
    }

    @Override
    public MainFragment getMainFragment() {
        return Secom4SecureMainFragment.Companion.newInstance();
    }

    /**
     * Builds a new detail fragment for the given device id on each call.
     */
    @Override
    public Fragment getWSSDetailFragment(String id) {
        return SecomWssDetailFragment.Companion.newInstance(id);
    }

    /**
     * Replaces the title text with the IP-camera type string from resources.
     */
    @Override
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView textView, Context context) {
        String mIPcamDash = context.getResources().getString(R.string.v2_de_type_ipcam);
        String mIPcamVdp = mIPcamDash;
        textView.setText(mIPcamVdp);
    }
    
    /**
     * Draws the air-quality icon in a device list row. Status "1" gives the green image, "2"
     * orange, and "3" to "6" red. Any other value leaves the image view's current resource in
     * place, though it is still made visible. status must be non-null, since a switch on a null
     * String throws NullPointerException. The row's clickability follows check, and the chart
     * dialog listener is attached only when check is true.
     */
    @Override
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View parent, String status, Context context, boolean check) {
        parent.setClickable(check);
        ImageView mAQSImageView = (ImageView) parent.findViewById(R.id.aqs_img2);
        mAQSImageView.setVisibility(View.VISIBLE);
        switch (status) {
            case "1":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case "2":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case "3":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "4":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "5":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "6":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }
        if (check) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built from the dialog_aqs_chart layout with the CustomDialog
                    // style, and the lambda captures the context passed to this method.
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(context, R.style.CustomDialog);
                    LayoutInflater.from(context);
                    alertadd.setView(R.layout.dialog_aqs_chart);
                    AlertDialog myDialog = alertadd.create();
                    myDialog.show();
                }
            });
        }
    }

    /**
     * Same icon mapping as the list-row version, but for the detail screen. Here the chart dialog
     * listener is always attached and clickability is not changed first. The same non-null
     * requirement on status applies.
     */
    @Override
    public void onPost_AQSDetailFragment_updateViews(View aqsParent, String status, Context context) {
        ImageView mAQSImageView = (ImageView) aqsParent.findViewById(R.id.aqs_img2);
        mAQSImageView.setVisibility(View.VISIBLE);
        switch (status) {
            case "1":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_green_l);
                break;
            case "2":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case "3":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "4":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "5":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
            case "6":
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }
        // Setting a click listener also makes aqsParent clickable, so the chart can always be
        // opened from the detail view.
        aqsParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertadd = new AlertDialog.Builder(context, R.style.CustomDialog);
                LayoutInflater.from(context);
                alertadd.setView(R.layout.dialog_aqs_chart);
                AlertDialog myDialog = alertadd.create();
                myDialog.show();
            }
        });
    }

    @Override
    public boolean isShowShutterControlWarning() {
        return true;
    }

    @Override
    public boolean showEditingExtraEmail() {
        return false;
    }

    @Override
    public boolean doGetTagGroupData() {
        return false;
    }

    @Override
    public boolean isShowLoginSettingButton() {
        return true;
    }

    @Override
    public boolean isShowScheduleHourly() {
        return true;
    }
}
