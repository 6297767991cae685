/*
 * Sets up a flavor over FlavorBase that shows the Wi-Fi wizard and QR code setup but hides the R3
 * QR code. It supports geofencing and replaces IP addresses with domains.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.models.wifi_setup_item;

import java.util.ArrayList;

public class FlavorTelFlavor extends FlavorBase {

    public boolean isShowWifiWizard() {
        return true;
    }

    public boolean isShowQRcodeSetup() {
        return true;
    }

    public boolean isHideR3QRcode() {
       return true;
    }

    /**
     * Each call returns a new list holding a single item with nType 2. Callers may change it
     * without affecting later calls.
     */
    public ArrayList<wifi_setup_item> getWifiSetupItems() {
        ArrayList<wifi_setup_item> settings = new ArrayList<wifi_setup_item>();

        wifi_setup_item wifi1 = new wifi_setup_item();
        wifi1.setNType(2);
        settings.add(wifi1);

        return settings;
    }

    public boolean isSupportGeofencing() {
        return true;
    }


    @Override
    public boolean isReplaceIPtoDomain() {
        return true;
    }
}
