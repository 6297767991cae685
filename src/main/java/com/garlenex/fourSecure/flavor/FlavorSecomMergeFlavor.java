/*
 * Configures one product flavor by overriding FlavorBase: fixed feature switches, flavor-specific
 * layout resource IDs, factories for the main and detail fragments, and setup lists for Wi-Fi and
 * camera settings. Two hooks fill an air-quality row: they pick an indicator drawable from a level
 * string and can attach a click listener that opens a chart dialog. The camera settings builders
 * read their optional entries from the flavor that FlavorFactory returns and from shared state in
 * GlobalInfo and Helper. That flavor may not be this one.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.haTab.device.deviceDetail.SecomWssDetailFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.mainfragment.FourDoorSecomMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.mainfragment.Secom4SecureMainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;

public class FlavorSecomMergeFlavor extends FlavorBase {

    public boolean isShowingAreaByLearned() {
        return true;
    }

    public boolean isShowingLuxForLuxMeter() {
        return false;
    }

    public boolean isShowWifiWizard() {
        return true;
    }

    public boolean shouldShowAlarmEventSegment() {
        return true;
    }

    /**
     * Each layout getter returns a compile-time R.layout ID, so the inflated screen is fixed per
     * flavor and never chosen at runtime.
     */
    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail_secom;
    }

    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login_secom;
    }

    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about_secom;
    }

    /**
     * Registration that starts before login is fixed to the PANEL type of
     * RegisterUserActivity.RegisterType.
     */
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }


    public boolean hideFaultAccordingToServicePlan() {
        return true;
    }

    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    public boolean shouldShowLanScanFragment() {
        return true;
    }

    /**
     * Each call builds a new fragment through the Kotlin companion newInstance factory, so callers
     * get a separate instance every time. The _vdp variant returns a different main fragment
     * class.
     */
    public MainFragment getMainFragment() {
        return Secom4SecureMainFragment.Companion.newInstance();
    }

    public MainFragment getMainFragment_vdp() {
        return FourDoorSecomMainFragment.Companion.newInstance();
    }

    /**
     * deviceId is handed unchanged to the detail fragment's factory. No check for null or empty is
     * made here.
     */
    @Override
    public Fragment getWSSDetailFragment(String deviceId) {
        return SecomWssDetailFragment.Companion.newInstance(deviceId);
    }


    /**
     * The title is always replaced by the localized v2_de_type_ipcam string, whatever text it held
     * before. The context must be able to resolve app resources.
     */
    @Override
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView textView, Context context) {
        String mIPcamDash = context.getResources().getString(R.string.v2_de_type_ipcam);
        String mIPcamVdp = mIPcamDash;

        textView.setText(mIPcamVdp);
    }


    /**
     * isClick decides whether parent can be clicked at all. The aqs_img2 child must exist under
     * parent, or the cast result is null and setVisibility throws. A null aqslevel makes the
     * String switch throw NullPointerException.
     */
    @Override
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View parent, String aqslevel, final Context context, boolean isClick) {
        parent.setClickable(isClick);

        ImageView mAQSImageView = (ImageView) parent.findViewById(R.id.aqs_img2);
        mAQSImageView.setVisibility(View.VISIBLE);


        // Turns the level string into an index from 0 to 5. For example, "1" keeps the initial 0,
        // "4" gives 3, and any other text, such as "7" or "", gives -1.
        int i = 0;
        switch (aqslevel) {
            case "1":
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            case "5":
                i = 4;
                break;
            case "6":
                i = 5;
                break;
            default:
                i = -1;
                break;
        }

        // Index 0 shows green, 1 shows orange, and 2 to 5 show red, so "3" to "6" all look the
        // same. Index -1 matches no case, so the image stays visible with whatever drawable it
        // already had.
        switch (i) {
            case 0:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_green_l);

                break;
            case 1:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }

        // When isClick is false, no listener is attached here. The row is also set not clickable
        // above.
        if (isClick) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each click builds and shows a new dialog in the CustomDialog style with the
                    // dialog_aqs_chart layout, so repeated taps open separate dialogs.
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
     * Uses the same level-to-indicator mapping as the list-row hook. It always attaches the chart
     * dialog listener, and Android's setOnClickListener also makes parent clickable.
     */
    public void onPost_AQSDetailFragment_updateViews(View parent, String aqslevel, final Context context) {
        ImageView mAQSImageView = (ImageView) parent.findViewById(R.id.aqs_img2);
        mAQSImageView.setVisibility(View.VISIBLE);


        int i = 0;
        switch (aqslevel) {
            case "1":
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            case "5":
                i = 4;
                break;
            case "6":
                i = 5;
                break;
            default:
                i = -1;
                break;
        }

        // As in the row hook, an unknown level gives -1, which leaves the current drawable in
        // place.
        switch (i) {
            case 0:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_green_l);

                break;
            case 1:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_orange_l);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mAQSImageView.setImageResource(R.drawable.indicator_co_2_red_l);
                break;
        }

        parent.setOnClickListener(new View.OnClickListener() {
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


    public boolean showEditingExtraEmail() {
        return false;
    }

    public boolean doGetTagGroupData() {
        return true;
    }

    public boolean showRadiatorAndThermostat() {
        return false;
    }

    public boolean isShowLoginSettingButton() {
        return true;
    }

    /**
     * Order of the returned array follows the order of the add calls. Name and video adjustment
     * always come first, and door lock binding is always included here, unlike in the other camera
     * lists.
     */
    public String[] getZSeriesCamSettings() {
        ArrayList<String> settings = new ArrayList<String>();
        settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        // Motion detection is listed only when the flavor returned by the factory enables it and
        // GlobalInfo marks the user as master. A non-master user never sees it.
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser())
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        // SD card recording depends only on Helper's Z-series check, which takes no firmware
        // argument, unlike the R3 check below.
        if (Helper.isSupportZSeriesSDRecording()) {
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        }
        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);

        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }

        // An ArrayList is used so that conditional entries can be left out without gaps. toArray
        // with a zero-length array returns a String[] sized exactly to the list.
        return settings.toArray(new String[0]);
    }

    /**
     * Every entry that exists in the VDP list comes in a fixed order, and Wi-Fi setup is always
     * last. Door lock and roller shutter binding appear only when the factory-returned flavor
     * enables them.
     */
    @Override
    public String[] getVDPCamSettings() {
        ArrayList<String> settings = new ArrayList<String>();
        settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * Same shape as the VDP list but without speaker volume. It contains name, video adjustment,
     * optional door lock and roller bindings, and then Wi-Fi setup.
     */
    @Override
    public String[] getR1CamSettings() {
        ArrayList<String> settings = new ArrayList<String>();
        settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);

        return settings.toArray(new String[0]);
    }

    /**
     * fw is passed to Helper.isSupportR3SDRecording, so the SD card entry can differ between
     * cameras on different firmware. The rest matches the VDP list, with SD recording placed after
     * speaker volume.
     */
    @Override
    public String[] getR3CamSettings(String fw) {
        ArrayList<String> settings = new ArrayList<String>();
        settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (Helper.isSupportR3SDRecording(fw))
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock())
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);

        return settings.toArray(new String[0]);
    }
    /**
     * The camera settings builders call isShowRollerControl on FlavorFactory's instance, not on
     * this object. This override affects them only when that instance is this flavor.
     */
    @Override
    public boolean isShowRollerControl() {
        return true;
    }

    public boolean isShowFingerprint() {
        return true;
    }


    public boolean isShowAlldeviceInStartup() {
        return false;
    }

    public boolean isRuleTriggerAlarm_Secom() {
        return true;
    }

    public boolean isVDPShowOtherSSID_Secom() {
        return true;
    }

    public boolean isShowQRcodeSetup() {
        return false;
    }

    public boolean isCam_Full_View_CheckR1R3() {
        return true;
    }

    public boolean isShowDateFormat() {
        return false;
    }

    public boolean isStopNotifyInForeground() {
        return true;
    }

    public boolean isSecomUPIC() {
        return true;
    }

    public boolean isShowScheduleHourly() {
        return true;
    }

    public boolean isShowDeviceSelectedMode() {
        return true;
    }

    public boolean isShowVDP() {
        return true;
    }

    public int disconnetTimeOut() {
        return 600000;
    }

    public boolean isShowInstallerLogin_Secom() {
        return false;
    }

    /**
     * Each call returns a new, caller-owned list holding one item with nType 2.
     */
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        ArrayList<wifi_setup_item> settings = new ArrayList<wifi_setup_item>();

        wifi_setup_item wifi1 = new wifi_setup_item();
        wifi1.setNType(2);
        settings.add(wifi1);

        return settings;
    }

    public boolean isShowAnnouncement_Secom() {
        return true;
    }

    public ArrayList<wifi_setup_item> getIPCAMSetupItems() {

        ArrayList<wifi_setup_item> settings;
        if ("us".equals("secom_merge_test")) {
            settings = super.getIPCAMSetupItems();
        } else {
            // This branch builds a new list of three items with nType values 2, 3 and 4, in that
            // order.
            settings = new ArrayList<wifi_setup_item>();
            wifi_setup_item wifi1 = new wifi_setup_item();
            wifi1.setNType(2);
            settings.add(wifi1);

            wifi_setup_item wifi2 = new wifi_setup_item();
            wifi2.setNType(3);
            settings.add(wifi2);

            wifi_setup_item wifi3 = new wifi_setup_item();
            wifi3.setNType(4);
            settings.add(wifi3);
        }

        return settings;
    }

    /**
     * Array positions follow the add order: index 0 is leisure, 1 is away, 2 is home and 3 is
     * sleep. The strings are resolved through the given context, so their text follows its locale.
     */
    @Override
    public String[] getSceneButtonPressedArray(Context context) {
        ArrayList<String> stringArrayList = new ArrayList<>();

        stringArrayList.add(context.getString(R.string.v2_de_wss_leisure));
        stringArrayList.add(context.getString(R.string.v2_de_wss_away));
        stringArrayList.add(context.getString(R.string.v2_de_wss_home));
        stringArrayList.add(context.getString(R.string.v2_de_wss_sleep));

        return stringArrayList.toArray(new String[0]);
    }

    public boolean isShowLogoutToast() {
        return false;
    }

    public boolean isUsingAlarmNotifySound() {
        return false;
    }

	public boolean isUsingDefaultMacPrefix() {
        return false;
    }

    public boolean isEnableZSeriesSDRecord() {
        return true;
    }

    public boolean isEnableR3SDRecord() {
        return false;
    }

    public boolean isEnableIncomingCalltoggle() {
        return false;
    }
    public boolean isCachingEnabledInPrivateSettingWebView() {
        return false;
    }

    public boolean isSendingUserInformationToCrashlytics() {
        return false;
    }

    /**
     * This flavor selects the MD5 member of EncodeType.
     */
    public EncodeType getEncodeType() {
        return EncodeType.MD5;
    }

    public boolean isShowShutterControlWarning() {
        return true;
    }

    public boolean isSupportVDPTrigger() {
        return true;
    }

    public boolean isCheckNonClimaxCam() {
        return true;
    }

    public boolean isCheckContainsSpecialCharException() {
        return true;
    }

}
