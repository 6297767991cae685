/*
 * Shows a fingerprint prompt and reports success only. FingerpirntUIHelper drives the title,
 * status and icon views and listens for a finger between onResume and onPause. On success
 * onAuthenticated marks the login as a fingerprint one and dismisses the dialog. onDismiss passes
 * the dismissal on to the listener given to newInstance only if authentication happened, so the
 * cancel button closes the dialog without starting the login.
 */
package com.garlenex.fourSecure.login

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.FingerpirntUIHelper

/**
 * Asks for the bound fingerprint; once it is recognised the dialog closes and hands on to the login's dismiss listener.
 */
class FingerprintDialogFragment : DialogFragment(), FingerpirntUIHelper.Callback {
    private var mTitle: String = ""
    private var mOnDismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Set only in onAuthenticated. It decides whether onDismiss tells the listener.
     */
    private var mAuthenticated = false
    private var mUIHelper: FingerpirntUIHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_fingerprint, container, false)
        mUIHelper = FingerpirntUIHelper(FingerprintManagerCompat.from(activity), this,
                v.findViewById(R.id.fingerprint_title) as TextView, v.findViewById(R.id.fingerprint_status) as TextView,
                v.findViewById(R.id.fingerprint_icon) as ImageView)
        mUIHelper!!.setTitle(mTitle)
        (v.findViewById(R.id.cancel_button) as Button).setOnClickListener { dismiss() }
        return v
    }

    override fun onResume() {
        super.onResume()
        // Listening starts at each resume and stops at each pause, so the sensor is used only
        // while the dialog is in front.
        mUIHelper?.startListening(null)
    }

    override fun onPause() {
        super.onPause()
        mUIHelper?.stopListening()
    }

    override fun onAuthenticated() {
        mAuthenticated = true
        // Both flags are set before dismiss(), so the dismiss listener sees them.
        GlobalInfo.sIsFingerprintLogin = true
        dismiss()
    }

    override fun onError() {
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (mAuthenticated) {
            mOnDismissListener?.onDismiss(dialog)
        }
    }

    companion object {
        const val FRAGMENT_TAG = "FingerprintDialogFragment"

        /**
         * Title and listener are kept in fields, read when the view is built and when the dialog
         * closes.
         */
        fun newInstance(title: String, onDismissListener: DialogInterface.OnDismissListener): FingerprintDialogFragment {
            val fragment = FingerprintDialogFragment()
            fragment.mTitle = title
            fragment.mOnDismissListener = onDismissListener
            return fragment
        }
    }
}
