/*
 * Builds the dialog for DialogManager's lazy permission dialog when invoked. The dialog uses the
 * delegate's fragment context reached through outer and shows the cannot-delete message. It is
 * neither cancelable nor closed by an outside touch, so only OK, which dismisses it, closes it.
 * The dialog is returned unshown.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class DeviceListAdapterDelegateDialogManagerMPermissionDialogClosure2(
        private val dialogManager: DeviceListAdapterDelegate.DialogManager
) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        val builder = AlertDialog.Builder(dialogManager.outer.mCommandFragment.context)
        val message = UIHelper.getResString(R.string.v2_mg_device_cannot_delete)

        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog?.dismiss()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
