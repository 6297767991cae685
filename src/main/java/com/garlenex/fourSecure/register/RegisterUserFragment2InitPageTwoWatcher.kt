/*
 * Copies the text of one registration form field into the matching property of the fragment's
 * mRegisterUser after every edit. Each watcher is bound to one EditText, and afterTextChanged
 * matches that field by reference against the fragment's fields to pick which property to write.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class RegisterUserFragment2InitPageTwoWatcher constructor(
    private val edittext: EditText,
    private val fragment: RegisterUserFragment2
): TextWatcher{

    override fun afterTextChanged(s: Editable?) {
        s?.let {
            // Fields are matched by reference; a field not listed falls to else and nothing is
            // stored.
            when (edittext) {
                // mRegisterUser must already be set when the user types, otherwise the !! throws.
                fragment.mFirstNameEditText -> fragment.mRegisterUser!!.mFirstName = fragment.mFirstNameEditText.text.toString()
                fragment.mLastNameEditText -> fragment.mRegisterUser!!.mLastName = fragment.mLastNameEditText.text.toString()
                fragment.mStreetAddressEditText -> fragment.mRegisterUser!!.mStreetAddress = fragment.mStreetAddressEditText.text.toString()
                fragment.mStateEditText -> fragment.mRegisterUser!!.mState = fragment.mStateEditText.text.toString()
                fragment.mZIPcodeEditText -> fragment.mRegisterUser!!.mZipCode = fragment.mZIPcodeEditText.text.toString()
                else -> {
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
}
