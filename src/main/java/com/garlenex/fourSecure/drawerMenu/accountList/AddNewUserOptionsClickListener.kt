/*
 * Routes the choice made in the add-user options dialog. The dialog is closed, then the chosen
 * label is compared with two localized strings to open either the new-user dialog or the
 * link-existing-user dialog.
 */
package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

import com.garlenex.fourSecure.R

class AddNewUserOptionsClickListener(private val options:Array<String>, private val fragment: AccountListFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Matching is by text, so options must be built from these same string resources. Any
        // other label only closes the dialog.
        when(options[which])
        {
            fragment.getString(R.string.v2_newuser_wizard_create_new) -> fragment.showAddNewUserDialog()
            fragment.getString(R.string.v2_newuser_wizard_link_to_existing) -> fragment.showAddLinkedNewUserDialog()
        }
    }
}
