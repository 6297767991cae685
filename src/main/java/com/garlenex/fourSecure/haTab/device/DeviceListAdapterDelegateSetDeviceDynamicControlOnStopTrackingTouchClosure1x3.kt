package com.garlenex.fourSecure.haTab.device

import android.widget.CompoundButton
import com.android.volley.Response
import org.json.JSONObject

// Turns the holder's toggle on once the request succeeds.
internal class DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x3(
        private val toggle: CompoundButton
) : Response.Listener<JSONObject> {

    /**
     * The response body is not read. Any success checks the toggle.
     */
    override fun onResponse(response: JSONObject?) {
        toggle.isChecked = true
    }

}
