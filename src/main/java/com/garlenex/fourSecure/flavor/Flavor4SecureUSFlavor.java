/*
 * Answers FlavorBase's feature switches for this build variant with fixed values, with checks of
 * Panel.Companion.isZXPanel(), or by reading other switches in this class. The panel checks run on
 * every call and follow the current panel. isShowPanelNameAtSettings, isShowPanelManagement and
 * isHideAccountList all depend on isEnableSingleAccountMultiplePanels(). The Wi-Fi setup list
 * depends on isShowVDP().
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.models.Panel;
import com.garlenex.fourSecure.models.wifi_setup_item;
import com.garlenex.fourSecure.register.RegisterUserActivity;

import java.util.ArrayList;

public class Flavor4SecureUSFlavor extends FlavorBase{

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
        if(!Panel.Companion.isZXPanel()) {
        }
        return false;
    }

    @Override
    public boolean isShowQRcodeSetup() {
        return true;
    }

    @Override
    public boolean isShowAreaType() {
        // True only when FlavorBase allows area types and the current panel is not a ZX panel.
        return super.isShowAreaType() && !Panel.Companion.isZXPanel();
    }

    @Override
    public boolean isSupportModeChange() {
        // Returns true for a non-ZX panel and false for a ZX panel. isShowCode and
        // isShowDeviceBypass follow the same pattern.
        if(!Panel.Companion.isZXPanel()) {
            return true;
        }
        return false;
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

    @Override
    public boolean isShowPanelNameAtSettings() {
        return isEnableSingleAccountMultiplePanels();
    }

    @Override
    public boolean isShowPanelManagement() {
        // The opposite of isEnableSingleAccountMultiplePanels(). With that switch at true,
        // management is hidden while the panel name shows at settings.
        if(isEnableSingleAccountMultiplePanels()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isShowInstallerPasscode() {
        return true;
    }


    @Override
    public boolean isShowCode() {
        if(!Panel.Companion.isZXPanel()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isShowDeviceBypass() {
        if(!Panel.Companion.isZXPanel()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportGeofencing() {
        return true;
    }

    @Override
    public boolean isHideAccountList() {
        return isEnableSingleAccountMultiplePanels();
    }

    @Override
    public boolean isEnablePushManagement() {
        return true;
    }

    // the tab icons are stand-in shapes: each tab shows its title too
    @Override
    public boolean isShowTabText() {
        return true;
    }

    @Override
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        // Returns a fresh list each call with types 0, 1, 2 and 5 in that order. Type 2 is present
        // only because isShowVDP() returns true.
        ArrayList<wifi_setup_item> items = new ArrayList<>();
        wifi_setup_item item = new wifi_setup_item();
        item.setNType(0);
        items.add(item);
        item = new wifi_setup_item();
        item.setNType(1);
        items.add(item);
        if(isShowVDP()) {
            item = new wifi_setup_item();
            item.setNType(2);
            items.add(item);
        }
        item = new wifi_setup_item();
        item.setNType(5);
        items.add(item);
        return items;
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
