/*
 * Flavor settings for a second door-station build variant, each override returning a constant. It
 * shares the learned-area display, hidden lux value, variant-suffixed layouts, VDP registration,
 * Wi-Fi wizard and call button with the control variant. Its differences are
 * FourDoorSecomMainFragment as the main screen, a visible login setting button, and hidden date
 * format and logout toast.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.mainfragment.FourDoorSecomMainFragment;
import com.garlenex.fourSecure.mainfragment.MainFragment;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4DoorSecomFlavor extends FlavorBase {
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

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.VDP;
    }

    /**
     * A fresh main fragment is created per call.
     */
    @Override
    public MainFragment getMainFragment() {
        return FourDoorSecomMainFragment.Companion.newInstance();
    }

    @Override
    public boolean isShowLoginSettingButton() {
        return true;
    }

    @Override
    public boolean isShowWifiWizard() {
        return true;
    }

    @Override
    public boolean hasCallButtonOnLoginFragment() {
        return true;
    }

    @Override
    public boolean isShowDateFormat() {
        return false;
    }

    @Override
    public boolean isShowLogoutToast() {
        return false;
    }
}
