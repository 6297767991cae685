/*
 * Stateless shared click handler that only dismisses the dialog it is attached to.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

object UserInfoOkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
