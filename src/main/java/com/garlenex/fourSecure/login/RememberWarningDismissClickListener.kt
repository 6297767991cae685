/*
 * Click listener that closes the given AlertDialog by dismissing it.
 */
package com.garlenex.fourSecure.login

import android.app.AlertDialog
import android.view.View

internal class RememberWarningDismissClickListener(private val mDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        mDialog.dismiss()
    }
}
