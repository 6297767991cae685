/*
 * Holds one device's settings as mutable strings along with its panel MAC, name and id; the
 * four-argument constructor fills set point and fan speed with defaults.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB

data class TaiseiaSetting(var panelMac: String,
                         var name: String,
                         var deviceid: String,
                         var mode: String,
                         var setpoint:String,
                         var fanspeed:String) {

    // Default set point "25" and fan speed "1"
    constructor(panelMac: String, name: String, deviceid: String, mode: String) : this(panelMac, name, deviceid, mode, "25", "1")
}
