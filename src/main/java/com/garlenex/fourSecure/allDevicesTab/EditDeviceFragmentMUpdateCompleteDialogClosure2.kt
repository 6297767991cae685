/*
 * Builds the non-cancelable dialog confirming a successful update. Confirming it dismisses the
 * dialog and finishes the hosting activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R

internal class EditDeviceFragmentMUpdateCompleteDialogClosure2(private val fragment: EditDeviceFragment) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(fragment.context)
        dialogBuilder.setMessage(R.string.v2_mg_update_successful)
        dialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog?.dismiss()
            fragment.requireActivity().finish()
        }
        val dialog = dialogBuilder.create()
        // With cancel and outside taps disabled, OK is the only exit, so leaving this dialog
        // always finishes the activity.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
