/*
 * Gives the icon for each group type: invoke maps a type string ("switch", "dimmer" and so on) to
 * its drawable id. Each call builds a new HashMap, so a caller can change its copy without
 * affecting other callers. A type that is not listed gets null from get.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

internal object UIHelperSTypeToTagGroupIconMapClosure2 : () -> HashMap<String, Int> {

    override fun invoke(): HashMap<String, Int> = hashMapOf(
            "switch" to R.drawable.group_switch,
            "dimmer" to R.drawable.group_dimmer,
            "hue" to R.drawable.group_hue,
            "shutter" to R.drawable.group_shutter,
            "radiator" to R.drawable.group_radiator,
            "thermostat" to R.drawable.group_thermostat
    )

}
