/*
 * Flavor settings for a door-station build variant, overriding FlavorBase with constant answers.
 * Compared with the control variant, it uses the plain event-detail, login and about layouts. Its
 * main screen is FourDoorClimaxMainFragment. It also turns off the login setting button, roller
 * control, fingerprint, date format, bypass colour and several panel-specific options, while
 * enabling the all-device startup view and QR-code setup.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.mainfragment.FourDoorClimaxMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4DoorClimaxFlavor extends FlavorBase {
    @Override
    public boolean isShowingAreaByLearned() {
        return true;
    }

    @Override
    public boolean isShowingLuxForLuxMeter() {
        return false;
    }

    @Override
    public boolean shouldShowAlarmEventSegment() {
        return false;
    }

    /**
     * Layout IDs returned here are inflated by the shared fragments, so each must contain the
     * views those fragments look up.
     */
    @Override
    public int eventDetailFragmentLayoutResourceID() {
        return R.layout.fragment_event_detail;
    }

    @Override
    public int loginFragmentLayoutResourceID() {
        return R.layout.fragment_login;
    }

    @Override
    public int aboutFragmentLayoutResourceID() {
        return R.layout.fragment_about;
    }

    /**
     * Registration before login goes through the VDP path rather than the panel path.
     */
    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.VDP;
    }

    @Override
    public boolean isShowWifiWizard() {
        return true;
    }

    @Override
    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    /**
     * Builds a new main fragment on each call.
     */
    @Override
    public MainFragment getMainFragment() {
        return FourDoorClimaxMainFragment.Companion.newInstance();
    }

    @Override
    public boolean isShowLoginSettingButton() {
        return false;
    }

    @Override
    public boolean isShowRollerControl() {
        return false;
    }

    @Override
    public boolean isShowFingerprint() {
        return false;
    }

    @Override
    public boolean isShowDateFormat() {
        return false;
    }

    @Override
    public boolean isShowByPassColor() {
        return false;
    }

    @Override
    public boolean isShowAlldeviceInStartup() {
        return true;
    }

    @Override
    public boolean isRuleTriggerAlarm_Secom() {
        return false;
    }

    @Override
    public boolean isVDPShowOtherSSID_Secom() {
        return false;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }
}
