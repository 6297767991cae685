/*
 * Flavor settings for a panel-based build variant where several answers depend on the panel type.
 * Methods that call Panel.Companion.isZXPanel() evaluate it on every call, so their result follows
 * whichever panel is current rather than being fixed at startup. Some settings are derived from
 * isEnableSingleAccountMultiplePanels, so changing that one value flips panel-name display, panel
 * management and the account list together. getWifiSetupItems builds the step list for the Wi-Fi
 * setup wizard.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;

public class Flavor4SecureEUFlavor extends FlavorBase {

    @Override
    public boolean isShowNewUser() {
        return true;
    }

    @Override
    public RegisterUserActivity.RegisterType registerTypeBeforeLogin() {
        return RegisterUserActivity.RegisterType.PANEL;
    }

    @Override
    public boolean isShowWifiWizard() {
        return true;
    }

    @Override
    public boolean isShowFingerprint() {
        if (Panel.Companion.isZXPanel())
            return false;
        else
            return false;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    /**
     * Area type shows only when the base class allows it and the current panel is not a ZX panel,
     * so either condition alone hides it.
     */
    @Override
    public boolean isShowAreaType() {
        return super.isShowAreaType() && (!Panel.Companion.isZXPanel());
    }

    @Override
    public boolean isSupportModeChange() {
        return !Panel.Companion.isZXPanel();
    }

    @Override
    public boolean isEnableSingleAccountMultiplePanels() {
        return true;
    }

    @Override
    public boolean isShowVDP() {
        return true;
    }

    @Override
    public boolean isSupportZXRegistration() {
        return true;
    }

    /**
     * Follows the multi-panel switch, which is true here, so the panel name is shown in settings.
     */
    @Override
    public boolean isShowPanelNameAtSettings() {
        return isEnableSingleAccountMultiplePanels();
    }

    /**
     * Inverse of the multi-panel switch: with it true, panel management is hidden.
     */
    @Override
    public boolean isShowPanelManagement() {
        return !isEnableSingleAccountMultiplePanels();
    }

    @Override
    public boolean isShowInstallerPasscode() {
        return true;
    }

    @Override
    public boolean isShowCode() {
        return !Panel.Companion.isZXPanel();
    }

    @Override
    public boolean isShowDeviceBypass() {
        return !Panel.Companion.isZXPanel();
    }

    @Override
    public boolean isSupportGeofencing() {
        return true;
    }

    /**
     * Tied to the multi-panel switch, so the account list is hidden while multi-panel mode is on.
     */
    @Override
    public boolean isHideAccountList() {
        return isEnableSingleAccountMultiplePanels();
    }

    @Override
    public boolean isEnablePushManagement() {
        return true;
    }

    /**
     * Returns a new list on each call, with step types in display order. With isShowVDP() true
     * here, the list holds types 0, 1, 2, 5. If isShowVDP() were false, type 2 would be skipped,
     * giving 0, 1, 5.
     */
    @Override
    public ArrayList<wifi_setup_item> getWifiSetupItems() {

        ArrayList<wifi_setup_item> mStep_list = new ArrayList<wifi_setup_item>();

        wifi_setup_item item_1 = new wifi_setup_item();
        item_1.setNType(0);
        mStep_list.add(item_1);

        wifi_setup_item item_2 = new wifi_setup_item();
        item_2.setNType(1);
        mStep_list.add(item_2);

        if (isShowVDP()) {
            wifi_setup_item item_3 = new wifi_setup_item();
            item_3.setNType(2);
            mStep_list.add(item_3);
        }

        wifi_setup_item item_6 = new wifi_setup_item();
        item_6.setNType(5);
        mStep_list.add(item_6);

        return mStep_list;
    }

    @Override
    public boolean isEnableMotionDetected() {
        return true;
    }

    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }

    @Override
    public boolean isEnableServicePlanLevel() {
        return true;
    }

    @Override
    public boolean isSupportOneTimeBypass() {
        return true;
    }
}
