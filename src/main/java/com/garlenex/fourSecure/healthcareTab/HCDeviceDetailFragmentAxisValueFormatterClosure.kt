/*
 * Turns chart axis values, read as minutes since the epoch, into day-and-month labels whose field
 * order follows the user's date format code.
 */
package com.garlenex.fourSecure.healthcareTab

import com.garlenex.fourSecure.GlobalInfo
import com.github.mikephil.charting.formatter.ValueFormatter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class HCDeviceDetailFragmentAxisValueFormatterClosure : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        var sdf = SimpleDateFormat("MM/dd", Locale.getDefault())
        // Codes 0 and 2 put month first and 1 puts day first; any other code keeps the MM/dd
        // default built just above.
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> sdf = SimpleDateFormat("MM/dd", Locale.getDefault())
            1 -> sdf = SimpleDateFormat("dd/MM", Locale.getDefault())
            2 -> sdf = SimpleDateFormat(
                "MM/dd",
                Locale.getDefault()
            )
        }
        // The axis value is a timestamp in minutes
        val milis = TimeUnit.MINUTES.toMillis(value.toLong())
        // Uses the default time zone, e.g. 1440 becomes 86,400,000 ms, shown as "01/02" in UTC.
        return sdf.format(Date(milis))
    }
}
