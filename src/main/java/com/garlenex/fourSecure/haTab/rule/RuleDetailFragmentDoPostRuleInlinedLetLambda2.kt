/*
 * Handles a Volley error for RuleDetailFragment, and acts only when the base_url resource contains
 * "v2". It clears the rule's mNo first. Statuses under 500 that carry a body are parsed by Gson as
 * a JSON map and may show a specific toast. Everything else goes to
 * VolleyErrorListener.handleHTTPErrorCode.
 */
package com.garlenex.fourSecure.haTab.rule

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException

class RuleDetailFragmentDoPostRuleInlinedLetLambda2(private val showProgressDialog: Boolean,
                              commandFragment: CommandFragment,
                              isAlive: Boolean,
                              tag: String,
                              private val ruleDetailFragment: RuleDetailFragment,
                              private val ruleNo: String,
                              private val command: String) : VolleyErrorListener(commandFragment, isAlive, tag) {
    public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // When base_url lacks "v2", the error is ignored entirely, including the mNo reset below.
        if (!UIHelper.getResString(R.string.base_url).contains("v2")) {
        } else {
            ruleDetailFragment.mRule.mNo = ""
            val networkResponse = volleyError.networkResponse
            // An error with no networkResponse stops here, with only mNo cleared.
            if (networkResponse != null) {
                val statusCode = networkResponse.statusCode
                val errorMessage = volleyError.message
                // A null body or any status of 500 or more, for example 503, skips body parsing
                // and goes to handleHTTPErrorCode.
                if (networkResponse.data != null && statusCode < 500) {
                    try {
                        val errorData = volleyError.networkResponse.data
                        val responseBody = String(errorData, Charsets.UTF_8)
                        val gson = Gson()
                        var errJson: Map<*, *>? = null
                        errJson = gson.fromJson(responseBody, MutableMap::class.java)
                        if (errJson != null && errJson.containsKey("code")) {
                            // Gson reads JSON numbers as Double, so a numeric code casts to null
                            // here and matches neither check below.
                            val bodycode = errJson["code"] as? String
                            val message = errJson["message"] as? String
                            // Only a 409 with one of these two body codes shows a toast. For
                            // example, 409 with code "036" shows the name-exists message, while a
                            // 400 or any other code stays silent.
                            if (statusCode == 409 && bodycode == "036") {
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                            }
                            if (statusCode == 409 && bodycode == "039") {
                                UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                            }
                        }
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                } else {
                    VolleyErrorListener.Companion.handleHTTPErrorCode(statusCode)
                }
            }
        }
    }

}
