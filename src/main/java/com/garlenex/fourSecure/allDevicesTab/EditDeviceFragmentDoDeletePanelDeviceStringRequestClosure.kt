/*
 * Volley string request that posts the identifier of the device to delete and sends the session
 * token as its only header. The body is form-style text whose value is either the zone or the sid,
 * picked by the global XML version.
 */
package com.garlenex.fourSecure.allDevicesTab

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.garlenex.fourSecure.GlobalInfo

class EditDeviceFragmentDoDeletePanelDeviceStringRequestClosure internal constructor(
    private val fragment: EditDeviceFragment,
    private val deviceInfo: EditDeviceFragment.DeviceInfo,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, requestUrl, listener, errorListener) {

    /**
     * Overrides the default headers, so token is the only header sent with this request.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["token"] = GlobalInfo.sToken
        return params
    }

    override fun getBody(): ByteArray {
        val params = StringBuilder()
        params.append("device=")
        // Version 2 identifies the device by zone, and any other version uses sid. For example,
        // zone 5 under version 2 gives the body device=5.
        if (GlobalInfo.sXML_Version == 2) {
            params.append(deviceInfo.zone.toString())
        } else {
            params.append(deviceInfo.sid.toString())
        }

        return params.toString().toByteArray()
    }
}
