/*
 * Handles a failed delete-panel request. It always clears the command-sent dialog, then parses the
 * Volley error through ErrorHandler. Only error code 010 leads to a logout through UIHelper, using
 * the hosting activity. A null error, a null parse result or any other code ends after the dialog
 * is cleared.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.helpers.UIHelper

class PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure3
(private val adapter: PanelSelectionFragment.PanelListAdapter) : Response.ErrorListener {

    /*
     * Upon unsuccessful API call
     */
    override fun onErrorResponse(error: VolleyError?) {

        // Clear dialog
        adapter.fragment.clearCommandSentDialog()

        // Parse the error response
        val errorRsp = error?.let { ErrorHandler.getErrorResponse(it) }

        // Log out if error 010
        if (errorRsp != null) {

            // Act on the error code
            when (errorRsp.code) {

                "010" -> {

                    // This needs the fragment to be attached to a SingleFragmentActivity;
                    // otherwise the cast throws.
                    val activity = adapter.fragment.activity as SingleFragmentActivity

                    UIHelper.logout(activity, null)
                }
            }
        }
    }
}
