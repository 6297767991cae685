/*
 * Turns a failed user ID check into an on-screen hint on the registration form. It acts only when
 * the base_url resource contains "v2" and the error carries a network response. The UTF-8 body is
 * parsed as JSON and its "code" is matched against the HTTP status. Only a 409 with code "023"
 * reveals mWrongUserIDTextView with the name-exists text. Encoding and JSON syntax failures are
 * printed and dropped.
 */
package com.garlenex.fourSecure.register

import android.view.View

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

class DoCheckUserIdErrorListener(private val registerFragment: RegisterUserFragment2,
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
                // A missing body or any 5xx status counts as a server fault and skips parsing: for
                // example a 503 exits here, while a 409 with data goes on.
                val isServerProblem = response.data == null || mHttpResponseStatusCode >= 500
                if (!isServerProblem) {
                    try {
                        val body = String(error.networkResponse.data, charset("UTF-8"))
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = " + body)
                        // Gson maps the JSON object to a Map, and an empty body yields null, which
                        // the following null check skips.
                        val bodyMap = Gson().fromJson(body, Map::class.java) as Map<*, *>?
                        if (bodyMap != null) {
                            LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body json = $bodyMap")
                            if (bodyMap.containsKey("code")) {
                                val bodycode = bodyMap["code"] as String
                                val bodyMessage = bodyMap["message"] as String?
                                when (mHttpResponseStatusCode) {
                                    // Status and code must both match, so a 409 with another code,
                                    // or code "023" under another status, leaves the screen
                                    // unchanged.
                                    409 -> if (bodycode == "023") {
                                        registerFragment.mWrongUserIDTextView.visibility = View.VISIBLE
                                        registerFragment.mWrongUserIDTextView.setText(R.string.v2_mg_name_exists_try_another)
                                    }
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
