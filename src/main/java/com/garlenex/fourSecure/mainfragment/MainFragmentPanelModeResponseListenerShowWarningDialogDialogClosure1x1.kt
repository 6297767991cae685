/*
 * Shared, stateless dialog button listener that only dismisses the dialog whose button was
 * pressed.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

object MainFragmentPanelModeResponseListenerShowWarningDialogDialogClosure1x1 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
