/*
 * View click handler tied to one AlertDialog; a click only dismisses that dialog.
 */
package com.garlenex.fourSecure.GspMainFragment

import android.support.v7.app.AlertDialog
import android.view.View

internal class GspMainFragmentShowWarningDialogClosure(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
