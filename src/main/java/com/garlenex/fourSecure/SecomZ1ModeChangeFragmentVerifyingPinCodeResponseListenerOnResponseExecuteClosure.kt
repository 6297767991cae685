/*
 * Dialog button listener whose click handler takes no action and ignores both the dialog and the
 * button.
 */
package com.garlenex.fourSecure

import android.content.DialogInterface

object SecomZ1ModeChangeFragmentVerifyingPinCodeResponseListenerOnResponseExecuteClosure :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {}
}
