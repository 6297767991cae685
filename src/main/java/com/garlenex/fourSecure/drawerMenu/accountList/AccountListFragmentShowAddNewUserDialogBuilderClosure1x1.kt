package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

object AccountListFragmentShowAddNewUserDialogBuilderClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
