/*
 * Click listener whose only action is dismissing the AlertDialog it was built with.
 */
package com.garlenex.fourSecure.mainfragment

import android.support.v7.app.AlertDialog
import android.view.View

class FourDoorSecomMainFragmentShowWarningDialogClosure(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
