/*
 * Builds an alert with a timeout message whose OK button dismisses it and finishes the fragment's
 * activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.DialogInterface
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class DeviceListFragmentMTimeoutDialogClosure2(private val fragment: DeviceListFragment) : () -> AlertDialog {

    override fun invoke(): AlertDialog {
        val builder = AlertDialog.Builder(fragment.context)
        val message = UIHelper.getResString(R.string.v2_mg_learning_timeout)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ ->
            dialog?.dismiss()
            // requireActivity throws if the fragment is no longer attached when OK is tapped.
            fragment.requireActivity().finish()
        })
        // Back presses and taps outside are disabled, so OK is the only way to leave.
        return builder.create().also {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
    }
}
