/*
 * Turns a failed registration request into a blocking alert that explains why it must be retried.
 * Like the user ID check, it acts only when base_url contains "v2", a network response exists, the
 * body is present and the status is below 500. The UTF-8 body is parsed into a map, and its "code"
 * together with the HTTP status selects a message string. When a message is chosen, an OK-only
 * AlertDialog is built, added to the fragment's mDialogs and shown. Otherwise nothing appears, and
 * encoding or JSON syntax errors are printed and swallowed.
 */
package com.garlenex.fourSecure.register

import android.support.v7.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

class DoRegisterBrpdErrorListener(private val registerFragment: RegisterUserFragment2,
                                  private val showProgressDialog: Boolean,
                                  commandFragment: CommandFragment,
                                  showProgressSpinnerOnRequest: Boolean,
                                  tag: String) : VolleyErrorListener(commandFragment, showProgressSpinnerOnRequest, tag) {
    override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
        if (UIHelper.getResString(R.string.base_url).contains("v2")) {
            //to parse the http status code and body json
            //http status code:error.networkResponse.statusCode
            //body json:error.networkResponse.data -> String
            val response = error.networkResponse
            if (response != null) {
                val mHttpResponseStatusCode = response.statusCode
                val mErrMessage = error.message
                // This is the same filter as the user ID check: a missing body or any 5xx status
                // skips parsing entirely.
                if (response.data != null && mHttpResponseStatusCode < 500) {
                    try {
                        val body = String(error.networkResponse.data, charset("UTF-8"))
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = " + body)
                        val bodyMap = Gson().fromJson(body, Map::class.java as Class<Map<Any, Any>>)
                        if (bodyMap != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $bodyMap")
                            if (bodyMap.containsKey("code")) {
                                val bodycode = bodyMap["code"] as String
                                val bodyMessage = bodyMap["message"] as? String
                                var retryReason = ""
                                // Status and code must pair up: a 405 with "025" gives the
                                // already-registered-master text and a 405 with "021" the uptime
                                // error, while a 405 with "004" matches nothing, because "004" is
                                // read only under 410.
                                when (mHttpResponseStatusCode) {
                                    409 -> if (bodycode == "023") {
                                        retryReason = referencedFragment.getString(R.string.v2_mg_name_exists_try_another)
                                    }
                                    405 -> if (bodycode == "025") {
                                        retryReason = referencedFragment.getString(R.string.v2_mg_registration_has_been_registered_master)
                                    } else if (bodycode == "021") {
                                        retryReason = referencedFragment.getString(R.string.v2_mg_registration_vdp_uptime_error)
                                    }
                                    410 -> if (bodycode == "004") {
                                        retryReason = referencedFragment.getString(R.string.v2_cid_9999)
                                    }
                                }
                                // retryReason stays empty when no status and code pair matched, so
                                // unrecognised errors show no dialog.
                                if (retryReason != "") {
                                    val alertDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                                    alertDialogBuilder.setMessage(retryReason)
                                    alertDialogBuilder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                                    val alertDialog = alertDialogBuilder.create()
                                    // Neither the back key nor a tap outside closes the alert, so
                                    // the OK button, whose handler does nothing, is the only way
                                    // to dismiss it.
                                    alertDialog.setCancelable(false)
                                    alertDialog.setCanceledOnTouchOutside(false)
                                    referencedFragment.mDialogs.add(alertDialog)
                                    alertDialog.show()
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}
