/*
 * Builds a Volley JSON object request whose method, URL, body and success and error callbacks all
 * come from the caller. Its only header is the session token held in GlobalInfo.
 */
package com.garlenex.fourSecure.login

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo

import org.json.JSONObject

/**
 * A custom request for the delete panel command.
 *
 */
class PanelSelectionFragmentPanelListAdapterDoDeletePanelsPanelsRequestClosure
(private val adapter: PanelSelectionFragment.PanelListAdapter,
 private val url: String,
 private val params: JSONObject,
  private val panelInfo: PanelSelectionFragment.PanelInfo,
  method: Int,
  superUrl: String?,
  body: JSONObject?,
  listener: Response.Listener<JSONObject>,
  errorListener: Response.ErrorListener) :
        JsonObjectRequest(method,
                superUrl,
                body,
                listener,
                errorListener) {

    /**
     * Override to pass in the token header
     */
    override fun getHeaders(): MutableMap<String, String> {
        // A new map is built on each call, so the request carries the token header and nothing
        // else.
        val headers = HashMap<String, String>()

        headers["token"] = GlobalInfo.sToken

        return headers
    }
}
