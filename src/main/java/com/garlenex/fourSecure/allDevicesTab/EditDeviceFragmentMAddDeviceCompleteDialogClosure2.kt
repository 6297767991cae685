/*
 * Builds the non-cancelable dialog shown when adding devices completes. Confirming it finishes the
 * hosting activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class EditDeviceFragmentMAddDeviceCompleteDialogClosure2(private val fragment: EditDeviceFragment) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(fragment.context)
        // The message is resolved to a string through UIHelper, rather than passed as a resource
        // id as the other dialogs do.
        val message = UIHelper.getResString(R.string.v2_mg_add_device_complete)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(R.string.v2_ok) { _, _ ->
            fragment.requireActivity().finish()
        }

        val dialog = dialogBuilder.create()

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
