/*
 * Flavor settings for a panel-based build variant. It enables new-user sign-up and the feature
 * plan, registers through the PANEL path before login, and hides QR-code setup.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.register.RegisterUserActivity;

public class Flavor4SecureAUFlavor extends FlavorBase {

    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return false;
    }

    @Override
    public boolean isEnableFeaturePlan() {
        return true;
    }
}
