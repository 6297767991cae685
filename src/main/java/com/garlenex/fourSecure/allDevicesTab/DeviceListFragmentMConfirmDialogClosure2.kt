/*
 * Builds an alert that joins two resource strings on separate lines; its OK button opens
 * EditDeviceActivity in ADD_DEVICE mode with the fragment's mDeviceInfos, read when OK is tapped
 * rather than when the dialog is built.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.DialogInterface
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class DeviceListFragmentMConfirmDialogClosure2(private val fragment: DeviceListFragment) : () -> AlertDialog {

    override fun invoke(): AlertDialog {
        val builder = AlertDialog.Builder(fragment.context)
        val message = UIHelper.getResString(R.string.v2_wifi_wizard_learning_success) + "\n" + UIHelper.getResString(R.string.v2_mg_name_device)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { _, _ ->
            fragment.startNewActivity(false, EditDeviceActivity.newIntent(builder.context, fragment.mDeviceInfos, EditDeviceFragment.EntryPointType.ADD_DEVICE))
        })
        // Back presses and taps outside do not close the dialog, so OK is the only way out.
        return builder.create().also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
    }
}
