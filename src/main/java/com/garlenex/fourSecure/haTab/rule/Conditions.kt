/*
 * Supplies the localized names of the rule condition types and a fresh list of them, with the
 * security mode entry first only when the current flavor allows mode changes.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory

object Conditions {
    /**
     * These strings are resolved once, when the object is first touched, so MyApplication.instance
     * must already be set by then.
     */
    val MODE = MyApplication.instance.getString(R.string.v2_security_mode)
    val TEMPERATURE_RANGE = MyApplication.instance.getString(R.string.v2_temperature_range)
    val LUX_LEVEL_RANGE = MyApplication.instance.getString(R.string.v2_lux_level_range)
    val TIME_PERIOD = MyApplication.instance.getString(R.string.v2_ha_rule_condition_time_period)

    val conditions: ArrayList<String>
        get() {
            val conditions = ArrayList<String>()

            if (FlavorFactory.getFlavorInstance().isSupportModeChange)
                conditions.add(MODE)

            conditions.add(TEMPERATURE_RANGE)
            conditions.add(LUX_LEVEL_RANGE)
            conditions.add(TIME_PERIOD)

            return conditions
        }

}
