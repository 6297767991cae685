/*
 * Copies each edited first-page field into the fragment's mRegisterUser as the user types, keeping
 * the password, confirmation, email, mobile and landline values in step with the screen. One class
 * serves all five fields, and the EditText passed to the constructor selects which property is
 * written.
 */
package com.garlenex.fourSecure.register

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PageOneFieldWatcher(private val edittext: EditText, private val fragment: RegisterUserFragment2) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // The text is read from the fragment's field rather than from s. A watcher whose edittext
        // matches none of the five fields leaves the model unchanged.
        if (edittext == fragment.mPasswordEditText) {
            // mRegisterUser must be set before any of these fields is edited, because the !!
            // assertion throws on null.
            fragment.mRegisterUser!!.mUserPW = fragment.mPasswordEditText.text.toString()
        } else if (edittext == fragment.mConfirmPasswordEditText) {
            fragment.mRegisterUser!!.mUserConfirmPW = fragment.mConfirmPasswordEditText.text.toString()
        } else if (edittext == fragment.mEmailEditText) {
            fragment.mRegisterUser!!.mEmail = fragment.mEmailEditText.text.toString()
        } else if (edittext == fragment.mMobilePhoneEditText) {
            fragment.mRegisterUser!!.mMobile = fragment.mMobilePhoneEditText.text.toString()
        } else if (edittext == fragment.mLandlineEditText) {
            fragment.mRegisterUser!!.mLandline = fragment.mLandlineEditText.text.toString()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
