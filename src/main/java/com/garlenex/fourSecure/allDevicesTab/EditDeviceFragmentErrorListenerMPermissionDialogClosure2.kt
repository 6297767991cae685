/*
 * Builds the non-cancelable dialog reporting that a device cannot be deleted. Confirming it resets
 * the fragment and closes the hosting activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R

internal class EditDeviceFragmentErrorListenerMPermissionDialogClosure2(private val listener: EditDeviceFragment.ErrorListener) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(listener.fragment.context)
        dialogBuilder.setMessage(R.string.v2_mg_device_cannot_delete)
        dialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog?.dismiss()
            listener.fragment.reset()
            listener.fragment.requireActivity().finish()
        }
        val dialog = dialogBuilder.create()
        // Back press and outside taps are disabled, so OK is the only way to dismiss the dialog,
        // and it always triggers the reset and the finish.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
