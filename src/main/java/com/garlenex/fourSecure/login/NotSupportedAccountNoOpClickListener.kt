package com.garlenex.fourSecure.login

import android.content.DialogInterface

/**
 * The click does nothing; closing is left to the dialog itself.
 */
internal object NotSupportedAccountNoOpClickListener : DialogInterface.OnClickListener {

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     * [DialogInterface.BUTTON1]) or the position
     * of the item clicked.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
