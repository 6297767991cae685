/*
 * Keeps the fragment's selWeekList in step with one day ToggleButton, using the button's position
 * in dayButtons as the value passed to add or remove.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.CompoundButton
import android.widget.ToggleButton

internal class EditConditionFragmentInitWeekDateTypeSpinnerInlinedForEachLambda1(private val button: ToggleButton, private val fragment: EditConditionFragment, private val dayButtons: ArrayList<ToggleButton>) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            fragment.selWeekList.add(dayButtons.indexOf(button))
        } else {
            fragment.selWeekList.remove(dayButtons.indexOf(button))
        }
        // With seven entries every day is on and mEveryday is ticked; any fewer unticks it.
        fragment.mEveryday.isChecked = fragment.selWeekList.size == 7
    }

}
