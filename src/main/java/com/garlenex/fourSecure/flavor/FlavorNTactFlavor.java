/*
 * Switches on the phone number, time zone, full name, panel location and service plan level
 * options of FlavorBase, and fixes the country code. It also lists the view ids that must be
 * filled in, and three voucher levels with their mapping to customize levels.
 */
package com.garlenex.fourSecure.flavor;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.register.CountryCode;

import java.util.ArrayList;

public class FlavorNTactFlavor extends FlavorBase {

    @Override
    public boolean isShowPhoneNumber_ntact() {
        return true;
    }

    @Override
    public boolean isShowTimeZone() {
        return true;
    }

    @Override
    public boolean isShowFullName() {
        return true;
    }

    @Override
    public boolean isShowPanelLocation() {
        return true;
    }

    // Phone numbers are registered with the US country code only
    @Override
    public CountryCode getLockCountryCode() {
        return CountryCode.USA;
    }

    // Fields that must not be left empty (see Helper.isRequiredChecking)
    @Override
    public ArrayList<Integer> getRequireCheckingResId() {
        // Each call builds a new list, so changing it does not affect later calls.
        ArrayList<Integer> resIds = new ArrayList<>();
        resIds.add(R.id.first_name_text_field);
        resIds.add(R.id.last_name_text_field);
        resIds.add(R.id.phone_number_text_field);
        resIds.add(R.id.account_no_editText);
        resIds.add(R.id.time_zone_spinner);
        resIds.add(R.id.address_text_field);
        resIds.add(R.id.city_text_field);
        resIds.add(R.id.state_spinner);
        resIds.add(R.id.zip_code_text_field);
        return resIds;
    }

    @Override
    public boolean isEnableServicePlanLevel() {
        return true;
    }

    // Basic, Premium and Premium Plus
    @Override
    public ArrayList<Integer> getVoucherLevel() {
        ArrayList<Integer> typeList = new ArrayList<>();
        // Each call returns a new list holding 1, 2 and 3.
        typeList.add(Integer.valueOf(1));
        typeList.add(Integer.valueOf(2));
        typeList.add(Integer.valueOf(3));
        return typeList;
    }

    // Voucher levels 1 to 3 are the customize levels themselves, any other level maps to 1
    @Override
    public int mapVoucherLevelToCustomizeLevel(int level) {
        // For example, 2 stays 2, while 1, 0 and 7 all give 1.
        switch (level) {
            case 2:
            case 3:
                return level;
            default:
                return 1;
        }
    }
}
