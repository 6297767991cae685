package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.Context
import android.view.View

import com.garlenex.fourSecure.R

/**
 * Click listener of the unpair fragment that shows the connection request dialog.
 */
internal class UnpairFragmentOnCreateViewClosure
/**
 * Constructor.
 *
 * @param fragment    Associated fragment.
 */
(
        /**
         * Associated fragment.
         */
        val fragment: UnpairFragment) : View.OnClickListener {

    // OK has no listener of its own, so every way of closing the dialog leads to the dismiss
    // listener below.
    override fun onClick(view: View?) {
        // Display a dialog with a message, close button and what to do when
        // the dialog is dismissed.
        val builder = AlertDialog.Builder(fragment.context as Context)
        builder.setTitle("")
        builder.setMessage((fragment.context as Context).getString(R.string.v2_de_brpd_send_connection_request))
        builder.setPositiveButton(android.R.string.ok, null)
        // This runs on any dismissal, whether by OK, back or a touch outside, so the connect
        // request always follows the message.
        builder.setOnDismissListener {
            // Connect to the device and report that the command was sent.
            fragment.mBluetoothLeService!!.connect(fragment.mDeviceMac)
            fragment.showCommandSentDialog()
        }
        builder.show()
    }
}
