/*
 * Sets up a flavor over FlavorBase where registration before login uses the PANEL type, PIN entry
 * uses six digits with the fragment_pin_code_2 layout and check type 0, and IP addresses are
 * replaced by domains. It hides SMS, the automation tab, device status in the security tab and the
 * incoming-call toggle.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.RegisterUserActivity;

public class FlavorSecu24Flavor extends FlavorBase {

    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    public boolean isShowSMS() {
        return false;
    }

    /**
     * The digit count is a fixed 6 and goes together with the fragment_pin_code_2 layout returned
     * below.
     */
    public int pincodeDigits() {
        return 6;
    }

    public int pinCodeLayoutResourceID() {
        return R.layout.fragment_pin_code_2;
    }

    public int pinCodeCheckType() {
        return 0;
    }

    @Override
    public boolean isShowAutomationTab() {
        return false;
    }

    @Override
    public boolean isShowDeviceStatusInSecurityTab() {
        return false;
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }

    public boolean isEnableIncomingCalltoggle() {
        return false;
    }
}
