/*
 * Volley success listener that ignores the JSON response, so a success changes nothing.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import org.json.JSONObject

internal object DeviceListAdapterDelegateSetDeviceToggleClosure4x1 : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        // Do nothing
    }
}
