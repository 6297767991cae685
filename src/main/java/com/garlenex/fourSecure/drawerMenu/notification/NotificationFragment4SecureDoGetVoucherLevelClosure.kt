/*
 * Response listener for the voucher level request that decides whether the fragment's SMS report
 * button and its separator are shown. Both views are hidden first. They are made visible only when
 * three things hold: the response passes CommandFragment's check, it carries a non-empty
 * data.level, and the flavor maps that level to a plan level it accepts.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.view.View

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor

import org.json.JSONObject

class NotificationFragment4SecureDoGetVoucherLevelClosure(
        private val notificationFragment: NotificationFragment4Secure, private val showProgressDialog: Boolean,
        commandFragment: CommandFragment,
        showErrorDialog: Boolean
) : VolleyResponseListener(commandFragment, showErrorDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val checkCommandResponse = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        // The cast throws ClassCastException if this listener is given a CommandFragment that is
        // not a NotificationFragment4Secure.
        val notificationFragment = referencedFragment as NotificationFragment4Secure
        // Hiding both views before any check means a failed check, a missing data object or an
        // empty level all leave them GONE.
        notificationFragment.smsReportButton.visibility = View.GONE
        notificationFragment.smsSeparator.visibility = View.GONE
        if (checkCommandResponse && responseJsonObject.has("data")) {
            val data = responseJsonObject.getJSONObject("data")
            if (data.has("level") && data.getString("level").isNotEmpty()) {
                val voucherLevelFromServer = data.getString("level")
                // toInt throws NumberFormatException unless level is a decimal integer string such
                // as "2".
                val planLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(voucherLevelFromServer.toInt())

                // The NTact flavor accepts only plan levels 2 and 3, so a mapped level of 4 hides
                // the views here but shows them in other flavors.
                if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                    if (planLevel in 2..3) {
                        notificationFragment.smsReportButton.visibility = View.VISIBLE
                        notificationFragment.smsSeparator.visibility = View.VISIBLE
                    } else {
                        notificationFragment.smsReportButton.visibility = View.GONE
                        notificationFragment.smsSeparator.visibility = View.GONE
                    }
                } else
                if (planLevel > 1) {
                    notificationFragment.smsReportButton.visibility = View.VISIBLE
                    notificationFragment.smsSeparator.visibility = View.VISIBLE
                } else {
                    notificationFragment.smsReportButton.visibility = View.GONE
                    notificationFragment.smsSeparator.visibility = View.GONE
                }
            }
        }
    }
}
