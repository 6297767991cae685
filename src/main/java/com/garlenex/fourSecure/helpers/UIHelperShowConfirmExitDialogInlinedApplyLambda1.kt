/*
 * Handles the positive button of the exit confirmation dialog. The caller's callback always runs
 * first. Logout is skipped when the activity is already finishing.
 */
package com.garlenex.fourSecure.helpers

import android.content.DialogInterface

import com.garlenex.fourSecure.SingleFragmentActivity

// "quit" confirmed: run the caller's last step, then log out
internal class UIHelperShowConfirmExitDialogInlinedApplyLambda1(private val confirmCallback: (() -> Unit)?,
                                                               private val activity: SingleFragmentActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        confirmCallback?.invoke()
        // The callback above has already run even when logout is skipped here.
        if (!activity.isFinishing) {
            UIHelper.logout(activity, null)
        }
    }
}
