/*
 * Volley error listener for the fragment's camera-device request. Beyond whatever the base
 * listener does with its flag and message, it makes the fragment show its device-fetch error
 * dialog.
 */
package com.garlenex.fourSecure.camTab.settings

import com.android.volley.VolleyError
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener

class MotionDetectedFragmentDoGetIPCamDeviceClosure2(val outer: MotionDetectedFragment, command: String, requestFragment: CommandFragment, bShowErrMsg: Boolean, errMsg: String) :
                                                              VolleyErrorListener(requestFragment, bShowErrMsg, errMsg)
{
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        outer.showGetIPCamDeviceErrorDialog()
    }


}
