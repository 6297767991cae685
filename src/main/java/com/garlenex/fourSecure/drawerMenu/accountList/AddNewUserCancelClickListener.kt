/*
 * Stateless shared click handler that only dismisses the dialog; here the dialog parameter is
 * non-null.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

object AddNewUserCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
