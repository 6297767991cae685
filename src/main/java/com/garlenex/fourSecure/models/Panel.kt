/*
 * Holds the alarm panel's state, which is an area count, one status record per area (area, mode
 * and burglar flag) and a GSM value, along with shared mode-name constants and a check for whether
 * the firmware version string starts with "ZX".
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.GlobalInfo

class Panel {
    var mNumberOfAreas: Int = 2 // number of areas
    var mAreaModes: ArrayList<PanelStatus> = ArrayList() // mode for each areas
    var mPanelGSM = "0"

    data class PanelStatus(var mArea: String, var mMode: String, var mBurglar: Boolean)

    companion object {
        fun isZXPanel() : Boolean {
            return GlobalInfo.sFMVersion.startsWith("ZX")
        }

        // panel modes definitions
        val HOME = "home"
        val ARM = "arm"
        val DISARM = "disarm"
        /**
         * Area-specific home modes add area numbers to "home", so HOME_A is "home_1" and HOME_AB
         * is "home_1_2".
         */
        val HOME_A = HOME+"_1"
        val HOME_B = HOME+"_2"
        val HOME_C = HOME+"_3"
        val HOME_AB = HOME+"_1_2"
        val HOME_AC = HOME+"_1_3"
        val HOME_BC = HOME+"_2_3"

    } // companion object
} // Panel
