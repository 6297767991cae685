/*
 * Formats chart axis labels, rounding to one decimal only when the global temperature format is
 * "F".
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.DecimalFormat

class HCDeviceDetailFragmentAxisFarenheitFormatterClosure: ValueFormatter() {

    private val mFormat = DecimalFormat("###.0")

    override fun getFormattedValue(value: Float): String {
        // Other modes return raw Float text; in "F" mode "###.0" drops a lone zero, so 0.5 gives
        // ".5".
        return if (GlobalInfo.sTempertureFormat == "F") {
            mFormat.format(value)
        } else {
            "$value"
        }
    }
}
