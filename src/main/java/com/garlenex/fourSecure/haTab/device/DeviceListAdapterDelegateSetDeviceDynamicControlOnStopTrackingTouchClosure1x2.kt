/*
 * Error listener that ignores any error from the request it is passed to.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.android.volley.VolleyError

internal object DeviceListAdapterDelegateSetDeviceDynamicControlOnStopTrackingTouchClosure1x2 : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError?) {

    }
}
