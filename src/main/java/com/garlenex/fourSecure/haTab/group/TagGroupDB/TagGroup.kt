/*
 * Holds one tag group's device settings for a panel, with every value stored as a String,
 * including the hue colour, which is an ARGB int written out in decimal. The three-argument
 * constructor fills every setting with a starting value.
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

import android.graphics.Color

/**
 * Every property is a var and takes part in the generated equals, hashCode and copy. Only dimmer
 * and shutter have defaults here, so callers of this constructor must pass the other settings
 * themselves.
 */
data class TagGroup(
    var panelMac: String,
    var name : String,
    var tag_id : String,
    var dimmer : String = "5",
    var hue_bright : String,
    var hue_sat : String,
    var hue_hue : String,
    var hue_color : String,
    var shutter : String = "5",
    var radiator : String,
    var thermostat_mode : String,
    var thermostat_cool : String,
    var thermostat_heat : String,
    var thermostat_cool_away : String,
    var thermostat_heat_away : String
) {

    // New group with default dimmer, hue, shutter and thermostat settings
    constructor(panelMac : String, name: String, tag_id: String) : this(
        panelMac,
        name,
        tag_id,
        dimmer = "5",
        hue_bright = "5",
        hue_sat = "370",
        hue_hue = "ctemp",
        hue_color = Color.parseColor("#FFA757").toString(),
        shutter = "5",
        radiator = "0",
        thermostat_mode = "0" ,
        thermostat_cool = "0",
        thermostat_heat = "0",
        thermostat_cool_away = "0",
        thermostat_heat_away  = "0"
    )
}
