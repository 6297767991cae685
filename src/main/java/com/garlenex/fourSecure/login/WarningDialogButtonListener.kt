/*
 * Button listener that cancels the dialog rather than dismissing it, so its cancel listener runs.
 */
package com.garlenex.fourSecure.login

import android.support.v7.app.AlertDialog
import android.view.View

internal class WarningDialogButtonListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
