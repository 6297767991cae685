/*
 * Click listener for a two-choice report dialog. Index 0 stores "3" and index 1 stores "0" under
 * "send_email_report" in the shared settings object, and any other index changes nothing.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.DialogInterface

import org.json.JSONObject

internal class NotificationEmailReportFragmentShowSettingsAlertDialogDialogClosure(private val settings: JSONObject) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, choiceIndex: Int) {
        when (choiceIndex) {
            0 -> settings.put("send_email_report", "3")
            1 -> settings.put("send_email_report", "0")
        }
    }
}
