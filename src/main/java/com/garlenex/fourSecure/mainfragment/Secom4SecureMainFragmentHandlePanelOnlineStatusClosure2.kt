/*
 * Dialog button listener with an empty handler, so the button does only what the dialog itself
 * does by default.
 */
package com.garlenex.fourSecure.mainfragment

import android.content.DialogInterface

object Secom4SecureMainFragmentHandlePanelOnlineStatusClosure2 : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // do nothing
    }
}
