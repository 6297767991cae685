/*
 * Handles a failed device-control request. The caller's optional error listener runs first, then
 * DevicesCenter is asked for a data update through the fragment's listener. Finally, an error
 * whose string form is exactly the Volley TimeoutError class name opens a cancelable timeout
 * dialog with empty handlers, registered in the fragment's mDialogs. The timeout check is repeated
 * inline instead of calling showTimeoutDialog.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.models.DevicesCenter

class DeviceListAdapterDelegateDoDeviceControlRequestClosure3(
        private val outer: DeviceListAdapterDelegate,
        private val errorListener: Response.ErrorListener?,
        referencedFragment: CommandFragment,
        force: Boolean,
        accountId: String
) : VolleyErrorListener(referencedFragment, force, accountId) {
    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        errorListener?.onErrorResponse(volleyError)
        DevicesCenter.getInstace().requestDataUpdate(null, outer.mCommandFragment,
                outer.mCommandFragment.mDevicesCenterListener!!, false)
        val errorType = volleyError.toString()

        if(errorType.toString() == "com.android.volley.TimeoutError") {
            val builder = AlertDialog.Builder(referencedFragment.context)
            builder.setMessage(R.string.v2_mg_action_timeout)
            builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
            builder.setOnCancelListener{}
            val devicePlugTimeoutDialog = builder.create()
            devicePlugTimeoutDialog.setCancelable(true)
            devicePlugTimeoutDialog.setCanceledOnTouchOutside(true)
            referencedFragment.mDialogs.add(devicePlugTimeoutDialog)
            devicePlugTimeoutDialog.show()
        }
    }
}
