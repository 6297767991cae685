/*
 * Wires the shown dialog's positive button to AddLinkedNewUserClickListener, passing this listener
 * to it for the fragment and dialog.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class AddLinkedNewUserShowListener(val accountListFragment: AccountListFragment,
    val dialog: AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(it: DialogInterface?) {
        (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).apply {
            // Replacing the button's listener stops the dialog from closing itself on click.
            setOnClickListener(AddLinkedNewUserClickListener(this@AddLinkedNewUserShowListener))
        }
    }
}
