/*
 * Tracks one day ToggleButton of the trigger screen in the fragment's selWeekList, passing the
 * button's index in dayButtons to add when checked and to remove when unchecked.
 */
package com.garlenex.fourSecure.haTab.rule

import android.widget.CompoundButton
import android.widget.ToggleButton

internal class EditTriggerFragmentInitWeekDateTypeSpinnerInlinedForEachLambda1(private val button: ToggleButton, private val fragment: EditTriggerFragment, private val dayButtons: ArrayList<ToggleButton>) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            fragment.selWeekList.add(dayButtons.indexOf(button))
        } else {
            fragment.selWeekList.remove(dayButtons.indexOf(button))
        }
        // mEveryday mirrors whether all seven days are selected.
        fragment.mEveryday.isChecked = fragment.selWeekList.size == 7
    }

}
