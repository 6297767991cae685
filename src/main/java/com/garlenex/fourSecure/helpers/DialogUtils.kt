/*
 * Shows an OK-only AlertDialog, with a title (showFaultsDialog) or with a message alone
 * (showCommonDialog). Both methods first call canShowDialog and return silently when it refuses.
 */
package com.garlenex.fourSecure.helpers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.R

/**
 * simple message dialogs with a single OK button
 */
object DialogUtils {

    fun showFaultsDialog(context: Context?, title: String, message: String) {
        if (!canShowDialog(context)) return

        // canShowDialog has already returned false for a null context, so the !! here does not
        // throw.
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val dialog = builder.create()
        // Back and a touch outside both close the dialog, just as OK does.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showCommonDialog(context: Context?, message: String) {
        if (!canShowDialog(context)) return

        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * A null context or a finishing Activity makes the call a no-op. Any other context, including
     * one that is not an Activity, is allowed.
     */
    private fun canShowDialog(context: Context?): Boolean {
        if (context == null) return false
        if (context is Activity && context.isFinishing) return false
        return true
    }
}
