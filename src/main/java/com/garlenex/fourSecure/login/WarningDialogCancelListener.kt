/*
 * On dialog cancel, it ticks the given checkbox and then dismisses the dialog, so cancelling
 * always leaves the box checked.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.CheckBox

internal class WarningDialogCancelListener(private val checkBox: CheckBox, private val dialog: AlertDialog) : DialogInterface.OnCancelListener {

    override fun onCancel(dialogInterface: DialogInterface) {
        checkBox.isChecked = true
        dialog.dismiss()
    }
}
