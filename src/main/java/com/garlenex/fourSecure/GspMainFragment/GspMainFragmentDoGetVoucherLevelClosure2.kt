/*
 * Error handler for the voucher level request. It reads the error response body as UTF-8, parses
 * it with Gson into a map, and shows the map's message as a toast. Nothing is shown when there is
 * no network response, no body, invalid JSON, or a missing code or message key.
 */
package com.garlenex.fourSecure.GspMainFragment

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.text.Charsets

class GspMainFragmentDoGetVoucherLevelClosure2(private val gspMainFragment: GspMainFragment, private val showProgressDialog: Boolean, private val command: String, referencedFragment: CommandFragment, referenceAttached: Boolean, tag: String) : VolleyErrorListener(referencedFragment, referenceAttached, tag) {
    /**
     * Response Methods
     */
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // A Volley error without a networkResponse, or a response with no data bytes, ends here
        // without any toast.
        if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.data != null) {
                val body = String(volleyError.networkResponse.data, Charsets.UTF_8)

                val gson = Gson()
                // Malformed JSON throws JsonSyntaxException, which becomes null, so the key check
                // below fails and no toast is shown.
                val errorResponseBodyMap: Map<String, String>? = try {
                    gson.fromJson(body, Map::class.java) as? Map<String, String>
                } catch (e: JsonSyntaxException) {
                    null
                }
                if (errorResponseBodyMap != null && errorResponseBodyMap.containsKey("code") && errorResponseBodyMap.containsKey("message")) {
                    val code = errorResponseBodyMap.get("code") as String
                    val message = errorResponseBodyMap.get("message") as String

                    // Every code, "030" included, shows the server's message as a toast.
                    when (code) {
                        "030" -> {
                            UIHelper.showToast(message)
                        }

                        else -> UIHelper.showToast(message)
                    }
                }
            }
        }
    }
}
