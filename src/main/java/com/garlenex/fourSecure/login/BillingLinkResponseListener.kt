/*
 * Handles the billing link reply. When the server marks it as successful, it reads a URL from the
 * data field and opens it with an ACTION_VIEW intent, started from the fragment reached through
 * the click listener.
 */
package com.garlenex.fourSecure.login

import android.content.Intent
import android.net.Uri

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils

import org.json.JSONException
import org.json.JSONObject

internal class BillingLinkResponseListener(
    private val outer: BillingDialogClickListener,
    private val showProgressDialog: Boolean,
    fragment: CommandFragment,
    superShowProgressDialog: Boolean
) : VolleyResponseListener(fragment, superShowProgressDialog) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        // A false result skips the whole success branch, so nothing is opened.
        val isSucceed = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (isSucceed) {
            LogUtils.d("climax.4secure", "[Billing Link] Get Billing Link succeeded")
            try {
                // getString throws JSONException when data is missing, and the catch below logs it
                // instead of opening a link.
                val linkUrl = responseJsonObject.getString("data")
                outer.listener.outerclass.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)))
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
        } // Success
    }
}
