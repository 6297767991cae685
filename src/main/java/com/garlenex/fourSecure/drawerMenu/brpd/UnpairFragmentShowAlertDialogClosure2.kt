package com.garlenex.fourSecure.drawerMenu.brpd

import android.support.v7.app.AlertDialog
import android.view.View

/**
 * Listener for the alert dialog.
 */
internal class UnpairFragmentShowAlertDialogClosure2
/**
 * Constructor.
 *
 * @param dialog    Associated dialog.
 */
(
        /**
         * Associated dialog.
         */
        private val dialog: AlertDialog) : View.OnClickListener {

    // Dismissing also runs any dismiss listener set on the dialog. The clicked view is not used.
    override fun onClick(view: View?) {
        // Dismiss the alert dialog.
        dialog.dismiss()
    }
}
