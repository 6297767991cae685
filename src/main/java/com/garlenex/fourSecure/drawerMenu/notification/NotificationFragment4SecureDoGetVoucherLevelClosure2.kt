/*
 * Error listener for the voucher level request that reads the HTTP error body and shows its
 * message as a toast. The body is decoded as UTF-8 and parsed with Gson into a Map. The method
 * returns without showing anything when there is no network response, no body, unparseable JSON,
 * or a missing code or message key.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException

import kotlin.text.Charsets

class NotificationFragment4SecureDoGetVoucherLevelClosure2(
        private val notificationFragment: NotificationFragment4Secure, private val showProgressDialog: Boolean,
        private val command: String,
        commandFragment: CommandFragment,
        showErrorDialog: Boolean, commandName: String
) : VolleyErrorListener(commandFragment, showErrorDialog, commandName) {

    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        // With no response body there is no message to show, so the method stops here.
        if (volleyError.networkResponse == null
                || volleyError.networkResponse.data == null)
            return

        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
        val bodyMap = try {
            Gson().fromJson(body, Map::class.java)
        } catch (e: JsonParseException) {
            null
        }
        if (bodyMap == null || !bodyMap.containsKey("code") || !bodyMap.containsKey("message"))
            return
        // These casts throw if code or message is not a JSON string; for example, a numeric code
        // 30 is parsed by Gson as the Double 30.0.
        val code = bodyMap["code"] as String
        val msg = bodyMap["message"] as String
        // Code "030" shows the same toast as every other code, so this branch only returns early.
        when (code) {

            "030" -> {
                UIHelper.showToast(msg)
                return
            }
        }
        UIHelper.showToast(msg)

    }
}
