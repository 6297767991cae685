/*
 * Mirrors the number picker's current value into the given TextView as decimal text each time the
 * value changes.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.NumberPicker
import android.widget.TextView

internal class EditTriggerFragmentInitLuxSpinnerClosure2(private val luxNumber: TextView) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
        luxNumber.text = numberPicker.value.toString()
    }

}
