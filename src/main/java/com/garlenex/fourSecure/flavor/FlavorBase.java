/*
 * Supplies the default answer for every per-build choice: feature switches, layout ids, limits,
 * and the screens to create. Each flavor subclass overrides only the methods where its build
 * differs. Most methods return a fixed value. Some read GlobalInfo.INSTANCE when called: the
 * master-user flag, the SXML version and the firmware version. Their results therefore depend on
 * that state being set before the call. The camera-settings builders look up other switches
 * through FlavorFactory.getFlavorInstance(), so the active flavor's overrides decide which entries
 * appear, while getWifiSetupItems asks this object.
 */
package com.garlenex.fourSecure.flavor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumDefaultFragment;
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusDefaultFragment;
import com.garlenex.fourSecure.haTab.device.deviceDetail.WssDetailFragment;
import com.garlenex.fourSecure.helpers.Constants;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.homeTab.ModeChangeFragment;
import com.garlenex.fourSecure.mainfragment.BRPDMainFragment;
import com.garlenex.fourSecure.mainfragment.FourDoorClimaxMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.models.EncodeType;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.CountryCode;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;

/**
 * No fields are declared, so an instance holds no state of its own; a flavor changes behaviour
 * only by overriding methods.
 */
public class FlavorBase {

    public boolean isShowNewUser() {
        return true;
    }

    // Hide Sms Activation
    public boolean isShowSMS() {
        return false;
    }

    public boolean isShowQRcodeSetup() { return false; }

    // Use to show Alarm Type Segment in EventDetailTimelineFragment.
    public boolean shouldShowAlarmEventSegment() {
        return true;
    }

    // Events of these device types open a detail screen
    public boolean isSupportedDeviceTypes(String deviceType) {
        // The argument is not consulted, so every device type, null included, gets true; a flavor
        // that limits the set must override this.
        return true;
    }

    // Use to show Area by Learned device.
    public boolean isShowingAreaByLearned() {
        return false;
    }

    public boolean isShowingLuxForLuxMeter() {
        return true;
    }

    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail;
    }

    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login;
    }

    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about;
    }

    /**
     * The base starts registration with the panel type; FlavorDeFlavor returns the same value.
     */
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    public boolean isShowWifiWizard() {
        return false;
    }

    /**
     * Hide faults according to the service plan.
     *
     * @return true if need to hide
     */
    public boolean hideFaultAccordingToServicePlan() {
        return false;
    }

    // Add the call button to login page.
    public boolean hasCallButtonOnLoginFragment() {
        return false;
    }

    /**
     * Determine whether or not to display the LAN Scan fragment at startup
     *
     * @return true if the fragment is shown at startup
     */
    public boolean shouldShowLanScanFragment() {
        return false;
    }

    /*
        Show the individual main fragment for this flavor.
     */
    public MainFragment getMainFragment() {
        return MainFragment.Companion.newInstance();
    }

    public MainFragment getMainFragment_vdp() {
        // Returns a MainFragment subtype, so callers can hold the result as MainFragment no matter
        // which of the three getters they use.
        return FourDoorClimaxMainFragment.Companion.newInstance();
    }

    public MainFragment getMainFragment_brpd() {
        return BRPDMainFragment.Companion.newInstance();
    }

    /**
     * Display different WSS Detail Fragment
     *
     * @return wss detail fragment
     */
    public Fragment getWSSDetailFragment(String devID) {
        // The device id is passed straight to the detail fragment's factory without checks.
        return WssDetailFragment.Companion.newInstance(devID);
    }

    /**
     * Display different Mode Change Fragment
     *
     * @return ModeChangeFragment
     */
    public ModeChangeFragment getModeChangeFragment() {
        // The base screen; FlavorELFlavor returns its own subclass here instead.
        return ModeChangeFragment.newInstance();
    }

    /**
     * Different length of panel PIN code
     *
     * @return length of PIN Code
     */
    public int pincodeDigits() {
        // The PIN length, pinCodeLayoutResourceID and pinCodeCheckType are separate overrides, so
        // a flavor that changes one may need to change the others; FlavorDeFlavor changes all
        // three.
        return 4;
    }

    public int newUserDigits() {
        return 0;
    }

    /**
     * @param title will be modified.
     * @param context, parameter
     */
    public void onPost_IPCamDeviceFragment_onCreateView_setTitle(TextView title, Context context) {
        // Joins the two string resources with " / " and replaces whatever text the view held
        // before.
        String titleText = context.getResources().getString(R.string.v2_de_type_ipcam) + " / " + context.getResources().getString(R.string.v2_de_type_vdp);
        title.setText(titleText);
    }

    /**
     * @param adapterView will be modified.
     * @param aqslevel as string
     * @param context, parameter
     * @param isWhiteTheme
     */
    public void onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(View adapterView, String aqslevel, Context context, boolean isWhiteTheme)
    {
        // The passed row must contain a view with id aqs_img; otherwise the lookup gives null and
        // the next line fails.
        ImageView AQSImageView = (ImageView) adapterView.findViewById(R.id.aqs_img);
        // Visibility is set before the level is checked, so a level outside 1 to 6 leaves the
        // image visible with whatever drawable it already had.
        AQSImageView.setVisibility(View.VISIBLE);
        // A String switch matches with equals, so "3" selects the third indicator but " 3" or "03"
        // matches nothing; a null level throws NullPointerException.
        switch (aqslevel) {
            case "1":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_1_l);
                break;
            case "2":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_2_l);
                break;
            case "3":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_3_l);
                break;
            case "4":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_4_l);
                break;
            case "5":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_5_l);
                break;
            case "6":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_6_l);
                break;
        }
    }

    /**
     * @param adapterView will be modified.
     * @param aqslevel as string
     * @param context, parameter
     */
    public void onPost_AQSDetailFragment_updateViews(View adapterView, String aqslevel, Context context)
    {
        // This mapping is the same as in the device-list method above; change both together so the
        // list and the detail screen show the same indicator for a level.
        ImageView AQSImageView = (ImageView) adapterView.findViewById(R.id.aqs_img);
        AQSImageView.setVisibility(View.VISIBLE);
        switch (aqslevel) {
            case "1":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_1_l);
                break;
            case "2":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_2_l);
                break;
            case "3":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_3_l);
                break;
            case "4":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_4_l);
                break;
            case "5":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_5_l);
                break;
            case "6":
                AQSImageView.setImageResource(R.drawable.indicator_pm_25_6_l);
                break;
        }
    }

    /**
     * Show the Extra SMS.
     *
     * @return boolean
     */
    public boolean showEditingExtraSMS() {
        return true;
    }

    /**
     * Show the Extra Email.
     *
     * @return boolean
     */
    public boolean showEditingExtraEmail() {
        return true;
    }

    /**
     * should do TagGroup API
     *
     * @return boolean
     */
    public boolean doGetTagGroupData() {
        return true;
    }

    /**
     * For showing area type in add/edit device tab
     *
     * @return is show
     */
    public boolean isShowAreaType() {
        // True only when GlobalInfo reports SXML version 3; any other value, higher or lower,
        // hides the area type.
        return GlobalInfo.INSTANCE.getSXML_Version()==3;
    }

    /**
     * For setting max room count
     *
     * @return max room count
     */
    public int getRoomMaxCount() {
        return 20;
    }

    /**
     * For setting max scene count
     *
     * @return max scene count
     */
    public int getSceneMaxCount() {
        return 10;
    }

    /**
     * For showing Radiator and Thermostat related view
     *
     * @return should show
     */
    public boolean showRadiatorAndThermostat() {
        return true;
    }

    public boolean isShowTagGroup() {
        // This is the lowest firmware text that supports tag groups, and it is compared as a
        // string, not parsed.
        String versionSupportTagGroup = "0.3.1H";
        // Read at call time, so the answer follows whatever firmware version GlobalInfo holds at
        // that moment.
        String versionText = GlobalInfo.INSTANCE.getSFMVersion();

        // Compare the firmware version text between the first dot and the first comma
        int comma = versionText.indexOf(',');
        int dot = versionText.indexOf('.');

        // Example: "V.0.3.2H,x" gives dot 1 and comma 8, so targetText is "0.3.2H". The first
        // comma must come after the first dot, or substring throws
        // StringIndexOutOfBoundsException.
        String targetText = versionText.substring(dot + 1, comma);
        // compareTo works character by character, so "0.3.2H" ranks above "0.3.1H" and gives true;
        // an exactly equal text also gives true.
        if(targetText.compareTo(versionSupportTagGroup) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isSupportModeChange() {
        return true;
    }

    public boolean isShowLoginSettingButton() {
        return false;
    }

    /**
     * Entries are added in the order they appear in the returned array. Non-master users get three
     * entries and master users four, with the device name first.
     */
    public String[] getStandaloneCamSettings () {
        ArrayList<String> settings = new ArrayList<>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * Three entries are always present: video adjustment, speaker volume and door lock binding. Up
     * to four optional ones are inserted between them, so the fixed entries keep their relative
     * order; at most seven entries.
     */
    public String[] getZSeriesCamSettings () {
        ArrayList<String> settings = new ArrayList<>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        // The check goes through FlavorFactory rather than this object, so the active flavor's
        // isEnableMotionDetected decides; the entry also needs a master user.
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        // The SD card entry depends on Helper.isSupportZSeriesSDRecording, not on
        // isEnableZSeriesSDRecord in this class.
        if (Helper.isSupportZSeriesSDRecording()) {
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        }
        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        // The base isShowRollerControl returns false, so the roller entry appears only when the
        // active flavor turns it on.
        if (FlavorFactory.getFlavorInstance().isShowRollerControl()) {
            settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        }
        return settings.toArray(new String[0]);
    }

    public String[] getVDPCamSettings () {
        ArrayList<String> settings = new ArrayList<>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        // Unlike the Z-series list, door lock binding here depends on the active flavor's
        // isShowDoorLock, which is true in the base.
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * Matches the VDP list, with the motion detection entry inserted after video adjustment under
     * the same conditions as the Z-series list.
     */
    public String[] getR1CamSettings () {
        ArrayList<String> settings = new ArrayList<>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
            settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * fw is used only by Helper.isSupportR3SDRecording to decide whether the SD card entry is
     * added.
     */
    public String[] getR3CamSettings (final String fw) {
        ArrayList<String> settings = new ArrayList<>();
        if (GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_DEVICE_NAME);
        }
        settings.add(Constants.CAM_SETTING_VIDEO_ADJUSTMENT);
        if (FlavorFactory.getFlavorInstance().isEnableMotionDetected() && GlobalInfo.INSTANCE.getSIsMasterUser()) {
            settings.add(Constants.CAM_SETTING_MOTION_DETECTED);
        }
        settings.add(Constants.CAM_SETTING_SPEAKER_VOLUME);
        if (Helper.isSupportR3SDRecording(fw)) {
            settings.add(Constants.CAM_SETTING_SD_CARD_RECORDING);
        }
      if (FlavorFactory.getFlavorInstance().isShowDoorLock()) {
        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
      }
        settings.add(Constants.CAM_SETTING_WIFI_SETUP);
        return settings.toArray(new String[0]);
    }

    /**
     * Always the same two entries, with no master-user or flavor checks.
     */
    public String[] getNotClimaxCamSettings () {
        ArrayList<String> settings = new ArrayList<>();
        settings.add(Constants.CAM_SETTING_DOORLOCK_BINDING);
        settings.add(Constants.CAM_SETTING_ROLLER_SHUTTER_BINDING);
        return settings.toArray(new String[0]);
    }

    public String[] getSceneButtonPressedArray (Context context) {
        ArrayList<String> stringArrayList = new ArrayList<>();

        // Each label is the localized button word, then a space and a number from 1 to 4, giving
        // four entries.
        stringArrayList.add(context.getString(R.string.v2_ha_upic_button) + " 1");
        stringArrayList.add(context.getString(R.string.v2_ha_upic_button) + " 2");
        stringArrayList.add(context.getString(R.string.v2_ha_upic_button) + " 3");
        stringArrayList.add(context.getString(R.string.v2_ha_upic_button) + " 4");

        return stringArrayList.toArray(new String[0]);
    }

    public boolean isShowRollerControl() {
      // The camera-settings builders read this and isShowDoorLock through FlavorFactory, so the
      // flavor that overrides them controls the roller and door lock entries.
      return false;
    }

  public boolean isShowDoorLock() {
      return true;
  }

  public boolean isShowShutterControlWarning() {
      return false;
  }

    /**
     * Mode codes arrive as strings: "0", "1" and "2" map to the disarm, away and home labels. Any
     * other code, e.g. "21", falls to the empty string.
     */
    public String toModeString(Context context, String mode) {
        String modeStringId;
        switch (mode) {
            case "0":
                modeStringId = context.getString(R.string.v2_security_mode_disarm);
                break;
            case "1":
                modeStringId = context.getString(R.string.v2_security_mode_away);
                break;
            case "2":
                modeStringId = context.getString(R.string.v2_security_mode_home);
                break;
            default:
                modeStringId = "";
                break;
        }
        return modeStringId;
    }

    public boolean isShowFingerprint() {
        return false;
    }

    public boolean isShowByPassColor() {
        return false;
    }

    public boolean isShowAlldeviceInStartup() { return true; }

    public boolean isRuleTriggerAlarm_Secom() {return false;}

    public boolean isVDPShowOtherSSID_Secom() { return false;}

    public boolean isHideR3QRcode() {
        return false;
    }

    public int disconnetTimeOut() {
       // The base value is 180000; FlavorELFlavor returns 600000.
       return 180000;
    }

    public boolean isReplaceP2PtoRelay() { return true; }

    public boolean isCam_Full_View_CheckR1R3() {
        return false;
    }

    public boolean isShowBRPDsetting() {
        return false;
    }

    public boolean isShowDateFormat() { return true; }

    public boolean isShowScheduleHourly() { return true; }

    public boolean isStopNotifyInForeground() { return false; }

    public boolean isRuleTriggerAlarm_SSAM() {return false;}

    public boolean isSecomUPIC() {
        return false;
    }

    public boolean isSupportFCM() {
        return true;
    }

  public boolean isShowDeviceSelectedMode() {
    return false;
  }

  public boolean isEnableSingleAccountMultiplePanels() {
    return false;
  }

  public boolean isShowVDP() {
      return false;
  }

  public boolean isShowPhoneNumber_ntact() {
      return false;
  }

  public boolean isShowTimeZone() {
    return false;
  }

  public boolean isShowFullName() {
    return false;
  }

  public boolean isShowPanelLocation() {return false;}

  public CountryCode getLockCountryCode() {
    // Returns null in the base, so callers must handle a null result unless the active flavor
    // overrides this.
    return null;
  }

  public ArrayList<Integer> getRequireCheckingResId() {
    // Returns null rather than an empty list, so callers must check for null before iterating.
    return null;
  }

  public boolean isShowInstallerLogin_Secom() { return false;}

  public boolean isShowPanelNameAtSettings() { return false; }

  public boolean isShowPanelManagement() { return true; }

  public boolean isShowInstallerPasscode() { return false; }

  public boolean isSupportGeofencing() { return false; }

  public boolean isSupportAutoReminder() {
    return false;
  }

  public boolean isShowCode() { return true; }

    public boolean isShowDeviceBypass() { return true; }

  public boolean isEnablePushManagement() { return false; }

    public boolean isReplacePasscodeToMasterCode() { return true; }

  public int pinCodeCheckType() { return 1; }

    public int pinCodeLayoutResourceID() {
        return R.layout.fragment_pin_code;
    }

  public ArrayList<wifi_setup_item> getWifiSetupItems() {
    // Builds a new list on each call; each item has only its type set.
    ArrayList<wifi_setup_item> items = new ArrayList<>();

    wifi_setup_item ap_info = new wifi_setup_item();
    ap_info.setNType(0);
    items.add(ap_info);

    wifi_setup_item second_password = new wifi_setup_item();
    second_password.setNType(1);
    items.add(second_password);

    // isShowVDP is called on this object, so a subclass override changes the list. The base
    // returns false, giving two items of types 0 and 1.
    if(isShowVDP()) {
      wifi_setup_item visual_door_bell = new wifi_setup_item();
      visual_door_bell.setNType(2);
      items.add(visual_door_bell);
    }

    return items;
  }

  /**
   * Always three items, of types 2, 3 and 4 in that order; no flag is consulted.
   */
  public ArrayList<wifi_setup_item> getIPCAMSetupItems() {
    ArrayList<wifi_setup_item> items = new ArrayList<>();

    wifi_setup_item ipcam_setting = new wifi_setup_item();
    ipcam_setting.setNType(2);
    items.add(ipcam_setting);

    wifi_setup_item other_ipcam_setting = new wifi_setup_item();
    other_ipcam_setting.setNType(3);
    items.add(other_ipcam_setting);

    wifi_setup_item push_setting = new wifi_setup_item();
    push_setting.setNType(4);
    items.add(push_setting);

    return items;
  }

    public Fragment getServiceBasicFragment() {
        return ServiceBasicDefaultFragment.Companion.newInstance();
    }

    public Fragment getServicePremiumFragment() {
        return ServicePremiumDefaultFragment.Companion.newInstance();
    }

    public Fragment getServicePremiumPlusFragment() {
        return ServicePremiumPlusDefaultFragment.Companion.newInstance();
    }

    public ArrayList<Integer> getVoucherLevel() {
        // Levels 1 and 2; through mapVoucherLevelToCustomizeLevel they map to 2 and 1.
        ArrayList<Integer> typeList = new ArrayList<>();
        typeList.add(Integer.valueOf(1));
        typeList.add(Integer.valueOf(2));
        return typeList;
    }

    // Voucher level 1 maps to customize level 2, any other level to 1
    public int  mapVoucherLevelToCustomizeLevel(int level) {
        // The default of 1 covers every level without a case, including 0 and negative values.
        int number = 1;
        switch (level) {
            case 1:
                number = 2;
                break;
        }

        return number;
    }

    public boolean isShowGSMInfoInHomeTab() {
        return false;
    }

    public boolean isShowReportingSetting() { return false; }

    public boolean isEnableAddDevice() {
        return false;
    }

    public boolean isEnableEditDevice() {
        return false;
    }

    public boolean isEnableServicePlanLevel() {
        return false;
    }

    public boolean isEnableFeaturePlan() {
        return false;
    }

    public boolean isEnableNightModeForVDP() {
        return false;
    }

    public boolean isShowAnnouncement_Secom() {
        return false;
    }

    public boolean isCachingEnabledInPrivateSettingWebView() {
        return true;
    }

    public boolean isSendingUserInformationToCrashlytics() {
        return true;
    }

    public EncodeType getEncodeType() {
        return EncodeType.None;
    }

    public boolean isShowLogoutToast() {
        return true;
    }

    public boolean isCheckNonClimaxCam() {
        return false;
    }

    public boolean isCheckContainsSpecialCharException() {
        return false;
    }

    public boolean isShowLoginAppTitle() {
        return false;
    }

    public boolean isShowBlaupunktFirstTimeRegistration() {
        return false;
    }

    public boolean isShowServiceAndPayment() {
        return false;
    }

    public boolean isHideLockinAutomation() {
        return false;
    }

    public boolean isFilterBlaupunktMotionDevice() {
        return false;
    }

    public boolean isShowBlaupunktMasterCode() {
        return false;
    }

    public boolean isAllowArmToHome() {
        return false;
    }

    public boolean isEnableDeleteEvents() {
        return false;
    }

    public boolean isShowDeviceStatusInSecurityTab() {
        return true;
    }

    public boolean isShowAutomationTab() {
        return true;
    }

    public boolean isShowCCTV_Sp() {
        return false;
    }

    public boolean isShowToolbarTitle() {
        return true;
    }

    public boolean isShowToolbarLogo() {
        return true;
    }

    public boolean isShowToolbarSubLogo(){return false;}

    public boolean isShowTabText() {
        return false;
    }

    public boolean isShowAllModeChangeText() {
        return false;
    }

    public boolean isShowStartUpPage() {
        return true;
    }

    public  boolean isHideAccountList() { return  false; }

    public  boolean isHideIPIRCamSelectType() { return  false; }
    /**
     * For limiting account user count
     * @return should limit count
     */
    public boolean isEnableUserAccountLimit() {
        return true;
    }

    public boolean isEnableZSeriesSDRecord() {
        return false;
    }

    public boolean isEnableR3SDRecord() {
        return false;
    }

    public boolean isSupportFlipVideo() { return true; }

    public boolean isDefaultIPCamTab() { return true; }

    /**
     * With false here, the Z-series, R1 and R3 lists leave out motion detection unless the active
     * flavor turns it on.
     */
    public boolean isEnableMotionDetected() { return false; }

    public boolean isUsingAlarmNotifySound() { return true; }

    public boolean isUsingDefaultMacPrefix() { return true; }

    public boolean isReplaceIPtoDomain() { return false; }

    public boolean isEnableIncomingCalltoggle() { return true; }

    public boolean isHideIPCamAddButton_el() { return false;}

    public boolean isSupportZXRegistration() { return false; }

    public boolean isHideModeChangeText() { return false; }

    public boolean isSupportVDPTrigger() { return false; }

    public boolean isSupportOneTimeBypass() { return true; }
}
