/*
 * Chains the six MAC entry fields so that filling one moves the cursor on: mMac1 through mMac4
 * each hand focus to the next field. Any other watched field, including mMac5 and mMac6, falls to
 * the last branch and focuses mMac6.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MacAdvanceWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {

    // Moves focus to the next MAC field once two characters are entered
    override fun afterTextChanged(s: Editable?) {
        // The check is for exactly two characters, not at least two, so pasting three characters
        // leaves focus where it is.
        if (s != null && s.length == 2) {
            if (edittext == fragment.mMac1) {
                fragment.mMac2.requestFocus()
            } else if (edittext == fragment.mMac2) {
                fragment.mMac3.requestFocus()
            } else if (edittext == fragment.mMac3) {
                fragment.mMac4.requestFocus()
            } else if (edittext == fragment.mMac4) {
                fragment.mMac5.requestFocus()
            } else {
                fragment.mMac6.requestFocus()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
