/*
 * Volley error listener for a request on the email report settings screen. It forwards any error,
 * tagged with the REGISTER_USER_PUT command, to VolleyClient.handleVolleyClientError, and one
 * shared instance serves every use.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient

internal object NotificationEmailReportFragmentDoSetReportSettingsRequestClosure4 : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        VolleyClient.handleVolleyClientError(HomePortalCommands.REGISTER_USER_PUT, error)
    }
}
