/*
 * Cancel listener for the report settings dialog. When the dialog is cancelled, it writes the
 * status string given at construction back into the shared settings object under
 * "send_email_report".
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.DialogInterface

import org.json.JSONObject

internal class NotificationEmailReportFragmentShowSettingsAlertDialogClosure2 (private val settings: JSONObject,
                                                                              private val status: String) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        settings.put("send_email_report", status)
    }
}
