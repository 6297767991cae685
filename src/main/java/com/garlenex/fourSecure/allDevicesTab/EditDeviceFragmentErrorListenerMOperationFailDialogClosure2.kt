/*
 * Builds the dialog shown when a device edit fails, and decides what happens when the user
 * confirms it. Devices are edited one at a time, tracked by the shared static sIndex over the
 * fragment's mDeviceInfos. Confirming either moves on to the next device or, after the last one,
 * ends the flow.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

internal class EditDeviceFragmentErrorListenerMOperationFailDialogClosure2(private val listener: EditDeviceFragment.ErrorListener) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        val dialogBuilder = AlertDialog.Builder(listener.fragment.context)
        dialogBuilder.setMessage(R.string.v2_mg_device_edit_failed)
        dialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, _ ->
            dialog?.dismiss()
            // True while a later device remains. With three devices, sIndex 1 gives 1 < 2 and
            // advances to 2, while sIndex 2 gives 2 < 2 and stops.
            val showAddNext = EditDeviceFragment.sIndex < listener.fragment.mDeviceInfos.size - 1
            if (showAddNext) {
                EditDeviceFragment.sIndex++
                UIHelper.replaceFragmentWithAnimationNext(listener.fragment.activity as SingleFragmentActivity, EditDeviceFragment.instance())
            } else if (!showAddNext) {
                // After the last device, the fragment is reset. The entry point then picks the
                // follow-up: the add flow shows the completion dialog and the edit flow shows the
                // update-failure dialog.
                listener.fragment.reset()
                val pointType = listener.fragment.mEntryPointType
                if (pointType == EditDeviceFragment.EntryPointType.ADD_DEVICE) {
                    listener.fragment.mAddDeviceCompleteDialog.show()
                } else if (pointType == EditDeviceFragment.EntryPointType.EDIT_DEVICE) {
                    listener.mUpdateFailDialog.show()
                }
            }
        }

        val dialog = dialogBuilder.create()

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }
}
