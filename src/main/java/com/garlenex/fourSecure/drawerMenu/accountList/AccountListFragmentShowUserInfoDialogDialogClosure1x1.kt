package com.garlenex.fourSecure.drawerMenu.accountList

import android.content.DialogInterface

object AccountListFragmentShowUserInfoDialogDialogClosure1x1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
