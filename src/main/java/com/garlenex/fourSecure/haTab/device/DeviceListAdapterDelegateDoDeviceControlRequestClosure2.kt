/*
 * Wraps a device-control response. When the shared check accepts it, the caller's optional
 * listener runs first; then camcorders get a record-ok toast and the three camera types a
 * snapshot-ok toast. When the check rejects it, the caller's listener is skipped, and camcorders
 * plus two camera types get a failure toast. Other device types get no toast either way. Types are
 * matched against string literals.
 */
package com.garlenex.fourSecure.haTab.device

import com.android.volley.Response
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import org.json.JSONObject

class DeviceListAdapterDelegateDoDeviceControlRequestClosure2(
        private val outer: DeviceListAdapterDelegate,
        private val responseListener: Response.Listener<JSONObject>?,
        private val device: Device,
        referencedFragment: CommandFragment,
        force: Boolean
) : VolleyResponseListener(referencedFragment, force) {
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        if(CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
            responseListener?.onResponse(responseJsonObject)
            if(device.type == "device_type.ir_camcoder") {
                val message = UIHelper.getResString(R.string.v2_mg_cm_record_ok)
                UIHelper.showToast(message)
            } else if(device.type == "device_type.ipcam" || device.type == "device_type.out_view" || device.type == "device_type.ir_camera") {
                val message = UIHelper.getResString(R.string.v2_mg_cm_snapshot_ok)
                UIHelper.showToast(message)
            }
        }else {
            if(device.type == "device_type.ir_camcoder") {
                val message = UIHelper.getResString(R.string.v2_mg_cm_record_failed)
                UIHelper.showToast(message)
            } else if(device.type == "device_type.ipcam" || device.type == "device_type.out_view") {
                val message = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
                UIHelper.showToast(message)
            }
        }
    }
}
