package com.garlenex.fourSecure.register

import android.content.DialogInterface

/**
 * Stateless object, so the one instance can serve any number of dialogs.
 */
object DoRegisterIpcamErrorClickListener : DialogInterface.OnClickListener {
    // Nothing to do; the button only dismisses the dialog
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
