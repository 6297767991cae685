/*
 * A shared TimePicker listener that takes no action when the hour or minute changes.
 */
package com.garlenex.fourSecure.haTab.scene

import android.widget.TimePicker

internal object EditActionFragmentSetExtraSpinnerWithSwitchUntilPeriodsClosure : TimePicker.OnTimeChangedListener {
    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
    }

}
