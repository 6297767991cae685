/*
 * Edits the single emergency phone number kept by SharedPreferencesHelper. onCreateView inflates
 * the form and wires Save and Cancel, and both end with finishCurrentActivity. onResume then fills
 * the text field from storage, so the stored number is shown before the user can edit it.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.SharedPreferencesHelper

/**
 * Emergency contact Fragment
 */
class ContactFragment : PollingCommandFragment() {

    private lateinit var mSaveBtn: Button
    private lateinit var mCancelBtn: Button

    private lateinit var mPhoneEditText: android.widget.EditText


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_contact, container, false)


        mSaveBtn = v.findViewById(R.id.btn_save) as Button
        mSaveBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View?) {

                // Save does nothing on an empty field, so the screen stays open; any non-empty
                // text, even spaces, is stored as typed.
                if (mPhoneEditText.text.length > 0) {

                    var shared = SharedPreferencesHelper(context)
                    shared.putEmergencyPhone(mPhoneEditText.text.toString())

                    finishCurrentActivity()

                }

            }

        })

        mCancelBtn = v.findViewById(R.id.btn_cancel) as Button
        mCancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                finishCurrentActivity()

            }

        })


        // This is assigned after the listeners above. They only read this lateinit field when
        // clicked, which happens after onCreateView has returned.
        mPhoneEditText = v.findViewById(R.id.account_no_editText) as EditText

        return v
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume, passing "" as the default, so coming back to this screen
        // replaces any unsaved edit with the stored number.
        var shared = SharedPreferencesHelper(context)
        var emergency = shared.getEmergencyPhone("")

        mPhoneEditText.setText(emergency)
    }


    companion object {
        /* Factory methods */
        fun newInstance(): ContactFragment {
            val fragment = ContactFragment()



            return fragment
        }

    }
}
