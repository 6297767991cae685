/*
 * Does nothing on click, so pressing the button simply lets the dialog close.
 */
package com.garlenex.fourSecure.register

import android.content.DialogInterface

object PanelRegisterErrorDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
