/*
 * Error path for the voucher-level request. It decodes the HTTP error body as JSON, and when the
 * body holds both a code and a message it shows the message as a toast. For one particular code
 * the fragment still builds its drawer, tabs and polling, the same steps the success callback
 * runs.
 */
package com.garlenex.fourSecure.mainfragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException

class MainFragmentDoGetVoucherLevelClosure2(
        private val fragment: MainFragment,
        private val showProgressDialog: Boolean,
        private val command: String,
        referencedFragment: CommandFragment,
        keepRetrying: Boolean,
        errorMessage: String
) : VolleyErrorListener(referencedFragment, keepRetrying, errorMessage) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            val body = volleyError.networkResponse.data.toString(Charsets.UTF_8)
            // Malformed JSON yields null here instead of throwing, so no toast is shown.
            val bodyMap = try {
                Gson().fromJson(body, Map::class.java)
            } catch (e: JsonParseException) {
                null
            }

            if (bodyMap != null && bodyMap.containsKey("code") && bodyMap.containsKey("message")) {
                // Gson decodes JSON strings as String, so these casts expect both fields to be
                // string values.
                val code = bodyMap["code"] as String
                val message = bodyMap["message"] as String

                when(code) {
                    // still build the UI after showing the message
                    "030" -> {
                        UIHelper.showToast(message)
                        fragment.createDrawer()
                        fragment.createTabLayout()
                        fragment.startPolling()
                    }
                    else -> UIHelper.showToast(message)
                }
            }
        }
    }
}
