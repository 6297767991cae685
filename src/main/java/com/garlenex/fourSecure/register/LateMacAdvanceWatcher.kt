/*
 * Moves focus across the last MAC entry fields while the user types. Once the watched field holds
 * exactly two characters, focus goes from mMac4 to mMac5, and from any other watched field to
 * mMac6.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class LateMacAdvanceWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.length == 2) {
            if (edittext == fragment.mMac4) {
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
