/*
 * Keeps the fragment's mRegisterUser in step with the third page's device name and last three MAC
 * fields. It also advances focus from mMac4 to mMac5 to mMac6 once a field holds two characters.
 * Each field gets its own instance, and the stored EditText selects the branch.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageThreeFieldWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // A null Editable skips both the model update and the focus move.
        if (s != null) {
            if (edittext == fragment.mDeviceNameEditText) {
                fragment.mRegisterUser!!.mPanelName = fragment.mDeviceNameEditText.text.toString()
            } else if (edittext == fragment.mMac4) {
                fragment.mRegisterUser!!.mMac4 = fragment.mMac4.text.toString()
                // The value is stored before focus moves, so a two-character entry such as "A1"
                // reaches mMac4 on the model first.
                if (s.length == 2) fragment.mMac5.requestFocus()
            } else if (edittext == fragment.mMac5) {
                fragment.mRegisterUser!!.mMac5 = fragment.mMac5.text.toString()
                if (s.length == 2) fragment.mMac6.requestFocus()
            } else if (edittext == fragment.mMac6) {
                // mMac6 is the last field, so it only stores its text and keeps focus.
                fragment.mRegisterUser!!.mMac6 = fragment.mMac6.text.toString()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
