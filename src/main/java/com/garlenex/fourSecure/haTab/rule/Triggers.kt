/*
 * Provides the localized display names of every rule trigger type and builds the list of triggers
 * offered for the current app flavor. Each name is read from the application's string resources
 * through the global application instance. The triggers getter then assembles them in a fixed
 * order. Flavor flags decide whether the mode-change group and the video-doorphone entry are
 * included, so the list holds 22 to 26 entries.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

import java.util.ArrayList

/**
 * Every property below is initialized once, on first access to this object. It keeps the resource
 * text as resolved at that moment, and the application instance must already exist.
 */
object Triggers {
    val MODE_CHANGE = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_mode_change)
    val MODE_CHANGE_EXIT = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_mode_change_exit)
    val MODE_CHANGE_ENTRY = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_mode_change_entry)
    val DC_OPEN = MyApplication.getInstance().getString(R.string.v2_de_status_dc_open)
    val DC_CLOSE = MyApplication.getInstance().getString(R.string.v2_de_status_dc_close)
    val DC_OPEN_For_Awhile = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_dc_open_awhile)
    val DC_CLOSE_For_Awhile = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_dc_closed_awhile)


    val MOTION = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_motion)
    val NO_MOTION = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_no_motion)

    val SCENE_BUTTON = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_scene_button_pressed)

    val TRIGGER_ALARM = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_alarm)

    val SCHEDULE = MyApplication.getInstance().getString(R.string.v2_schedule)

    val TEMP_ABOVE = MyApplication.getInstance().getString(R.string.v2_temperature_above)
    val TEMP_BELOW = MyApplication.getInstance().getString(R.string.v2_temperature_below)
    val HUMIDITY_ABOVE = MyApplication.getInstance().getString(R.string.v2_humidity_above)
    val HUMIDITY_BELOW = MyApplication.getInstance().getString(R.string.v2_humidity_below)

    val POWER_CONSUMPTION = MyApplication.getInstance().getString(R.string.v2_power_consumption_above)

    val AIR_QUALITY_INDEX = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_aqs_aqi)
    val AIR_QUALITY_CO2 = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_aqs_co2)
    val LUX_ABOVE = MyApplication.getInstance().getString(R.string.v2_lux_above)
    val LUX_BELOW = MyApplication.getInstance().getString(R.string.v2_lux_below)

    val DIDO_OPEN = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_di_open)
    val DIDO_CLOSE = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_di_closed)

    /**
     * Combines two resource strings with a space between them, giving "<device type label> <status
     * label>". This is the only kind of entry not taken from a single resource.
     */
    val DIO52_DI_OPEN = MyApplication.getInstance().getString(R.string.v2_de_type_dio52_di) + " " + MyApplication.getInstance().getString(R.string.v2_de_dio52_status_1)
    val DIO52_DI_CLOSE = MyApplication.getInstance().getString(R.string.v2_de_type_dio52_di) + " " + MyApplication.getInstance().getString(R.string.v2_de_dio52_status_0)

    val VDP_BUTTON_PRESSED = MyApplication.getInstance().getString(R.string.v2_ha_rule_trigger_vdp_button_pressed)


    /**
     * A new list is built on every read, so callers can change their copy freely. The flavor flags
     * are also checked again on each read.
     */
    val triggers: ArrayList<String>
        get() {
            val list = ArrayList<String>()

            // These three entries come first when included. Every later entry's position therefore
            // depends on the flavor: DC_OPEN sits at index 3 with them and at index 0 without.
            if (FlavorFactory.getFlavorInstance().isSupportModeChange)
            {
                list.add(MODE_CHANGE)
                list.add(MODE_CHANGE_EXIT)
                list.add(MODE_CHANGE_ENTRY)
            }
            // The 22 entries from here through the DIO52 pair are always added, in this order,
            // whatever the flavor.
            list.add(DC_OPEN)
            list.add(DC_CLOSE)
            list.add(DC_OPEN_For_Awhile)
            list.add(DC_CLOSE_For_Awhile)


            list.add(MOTION)
            list.add(NO_MOTION)

            list.add(SCENE_BUTTON)
            list.add(TRIGGER_ALARM)
            list.add(SCHEDULE)

            list.add(TEMP_ABOVE)
            list.add(TEMP_BELOW)
            list.add(HUMIDITY_ABOVE)
            list.add(HUMIDITY_BELOW)
            list.add(POWER_CONSUMPTION)

            list.add(AIR_QUALITY_INDEX)
            list.add(AIR_QUALITY_CO2)

            list.add(LUX_ABOVE)
            list.add(LUX_BELOW)

            list.add(DIDO_OPEN)
            list.add(DIDO_CLOSE)

            list.add(DIO52_DI_OPEN)
            list.add(DIO52_DI_CLOSE)

            // The video-doorphone trigger is added last, so including it never moves the position
            // of any other entry.
            if(FlavorFactory.getFlavorInstance().isSupportVDPTrigger)
            {
                list.add(VDP_BUTTON_PRESSED)
            }

            return list
        }
}
