/*
 * Stateless shared click handler that dismisses the dialog, and does nothing when a null dialog is
 * passed.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

object AddLinkedNewUserCancelClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.run {
            dismiss()
        }
    }

}
