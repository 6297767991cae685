/*
 * Error listener for updating the current scene, with the same branching as the new-scene error
 * path. It does work only for a "v2" base_url and when a network response is present. Bodies under
 * status 500 are read as UTF-8 JSON, and only two 409 body codes map to toasts. Everything else
 * falls to handleHTTPErrorCode or is ignored.
 */
package com.garlenex.fourSecure.haTab.scene

import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

class SceneDetailFragmentDoUpdateCurrentSceneClosure2(private val sceneDetailFragment: SceneDetailFragment, private val showProgressDialog: Boolean,
                                      commandFragment: CommandFragment, showErrorToast: Boolean, tag: String) : VolleyErrorListener(commandFragment, showErrorToast, tag) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        // Structured error bodies are only handled for V2 servers
            if(UIHelper.getResString(R.string.base_url).contains("v2")) {
                // Without a network response there is no status or body to inspect, so the error
                // passes silently.
                if (volleyError.networkResponse != null) {
                    val status = volleyError.networkResponse.statusCode
                    val masg = volleyError.message
                    // For example, a 400 with a body is parsed but shows nothing, a 409 is checked
                    // for its code, and a 500 goes straight to handleHTTPErrorCode.
                    if (volleyError.networkResponse.data != null && status < 500) {
                        try {
                            val res = String(volleyError.networkResponse.data, Charsets.UTF_8)

                            val gson = Gson()
                            // Parse failures are caught as JsonSyntaxException and printed, and a
                            // null result from an empty body is screened out by the next check.
                            val json = gson.fromJson<Map<*, *>>(res, MutableMap::class.java)

                            if (json != null && json.containsKey("code")) {
                                val bodycode = json["code"] as? String
                                val bodymsg = json["message"] as? String

                                // Code "036" gives the name-exists toast and "039" gives the
                                // length-limit toast. Both require status 409, so the same codes
                                // under another status are ignored.
                                if (status == 409 && bodycode == "036") {
                                    //need to prompt new name
                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_name_exists_try_another))
                                }
                                if (status == 409 && bodycode == "039") {
                                    UIHelper.showToast(UIHelper.getResString(R.string.v2_mg_rule_setup_exceed_length_limit))
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }

                    } else {
                        handleHTTPErrorCode(status)
                    }
                }


            }

    }
}
