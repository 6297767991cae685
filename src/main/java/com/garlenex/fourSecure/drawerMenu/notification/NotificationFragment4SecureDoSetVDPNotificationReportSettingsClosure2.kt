/*
 * Volley error listener for the VDP notification report settings save: it passes commandFragment,
 * showErrorDialog and commandName to VolleyErrorListener, and its onErrorExecute override adds no
 * handling of its own.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class NotificationFragment4SecureDoSetVDPNotificationReportSettingsClosure2(
        private val notificationFragment: NotificationFragment4Secure, private val showProgressDialog: Boolean,
        commandFragment: CommandFragment,
        showErrorDialog: Boolean, commandName: String
) : VolleyErrorListener(commandFragment, showErrorDialog, commandName) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

    }
}
