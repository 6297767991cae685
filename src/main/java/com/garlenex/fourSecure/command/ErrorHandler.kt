package com.garlenex.fourSecure.command

import com.android.volley.VolleyError
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.google.gson.Gson

object ErrorHandler {

    /**
     * Reads the "code" field of the API response body and maps it to a text message.
     * @param command used in case there're multiple APIs returning same error code
     * @return The error code and corresponding text message, which may be blank if the code is not mapped, or null if the response has no body or the body can't be parsed
     */
    fun getErrorResponse(volleyError: VolleyError, command: String? = null): ErrorResponse? {
        // A missing network response or body, such as after a timeout, yields null.
        return volleyError.networkResponse?.data?.let {
            try {
                (Gson().fromJson(String(volleyError.networkResponse.data), Map::class.java) as Map<String, Any>?)?.let {
                    // A missing or non-string "code" fails this cast and lands in the catch, so
                    // the result is null rather than a blank message.
                    var errorCode = it["code"] as String
                    var errorMessage = mapCodeToMessage(errorCode, command)

                    // This returns from getErrorResponse itself, since let is inline.
                    return ErrorResponse(errorCode, errorMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e("climax.4secure", "[ErrorHandler] handleError(), exception = $e")
                return null
            }
        }
    }

    private fun mapCodeToMessage(code: String, command: String?): String {
        // "018" and unmapped codes give an empty string.
        return when (code) {
            "003" -> MyApplication.instance.getString(R.string.v2_mg_login_userid_not_supported)
            "004" -> MyApplication.instance.getString(R.string.v2_cid_9999)
            "011" -> MyApplication.instance.getString(R.string.v2_mg_pw_wrong)
            "013" -> MyApplication.instance.getString(R.string.v2_mg_link_userid_not_found)
            "015" -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
            "018" -> ""
            "020" -> MyApplication.instance.getString(R.string.v2_mg_account_has_been_linked_previously)
            "021" -> MyApplication.instance.getString(R.string.v2_mg_registration_panel_uptime_error)
            "023" -> MyApplication.instance.getString(R.string.v2_mg_name_exists_try_another)
            "024" -> when {
                // "024" maps differently per endpoint; any other or null command gets an empty
                // message.
                command == HomePortalCommands.REGISTER_LINK_PANEL_POST -> MyApplication.instance.getString(R.string.v2_mg_registration_wrong_mac)
                command == HomePortalCommands.REGISTER_LINK_USER_POST -> MyApplication.instance.getString(R.string.v2_mg_linking_slave_mismatch_dealer)
                else -> ""
            }
            "025" -> MyApplication.instance.getString(R.string.v2_mg_registration_has_been_registered_master)
            else -> ""
        }
    }

    data class ErrorResponse(val code: String, val message: String)
}
