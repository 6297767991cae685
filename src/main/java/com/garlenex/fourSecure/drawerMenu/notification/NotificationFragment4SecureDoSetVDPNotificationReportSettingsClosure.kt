/*
 * Response listener for saving VDP notification report settings. When CommandFragment's response
 * check passes, it calls doGetUserReportSettings on the fragment given at construction, so the
 * settings are fetched again after the save.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class NotificationFragment4SecureDoSetVDPNotificationReportSettingsClosure(
        private val notificationFragment: NotificationFragment4Secure, private val showProgressDialog: Boolean,
        commandFragment: CommandFragment,
        showErrorDialog: Boolean
) : VolleyResponseListener(commandFragment, showErrorDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val checkCommandResponse = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        // When the check fails, the settings are not fetched again.
        if (checkCommandResponse) {
            notificationFragment.doGetUserReportSettings()
        }
    }
}
