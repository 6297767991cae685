/*
 * Volley JSON request for adding devices to a panel that sends GlobalInfo.sToken as a "token"
 * header; method, URL, body and listeners go straight to JsonObjectRequest.
 */
package com.garlenex.fourSecure.allDevicesTab

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.garlenex.fourSecure.GlobalInfo
import org.json.JSONObject

class DeviceListFragmentAddDeviceToPanelJsonObjectRequestClosure(private val fragment: DeviceListFragment, private val url: String, private val params: JSONObject, private val sids: ArrayList<String>, method: Int, requestUrl: String, requestBody: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, requestUrl, requestBody, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // A new map is built on each call, so it carries whatever token is current at that moment.
        val headers = HashMap<String, String>()
        headers["token"] = GlobalInfo.sToken
        return headers
    }
}
