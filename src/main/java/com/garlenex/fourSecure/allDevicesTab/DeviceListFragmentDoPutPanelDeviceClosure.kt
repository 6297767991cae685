/*
 * Handles a panel-device command reply: it checks the reply, clears the fragment's sent-command
 * dialog whatever the outcome, and only on success asks the fragment to build device infos for the
 * stored sids.
 */
package com.garlenex.fourSecure.allDevicesTab

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class DeviceListFragmentDoPutPanelDeviceClosure(private val fragment: DeviceListFragment, private val sids: ArrayList<String>, commandFragment: CommandFragment, dismissOnFailure: Boolean) : VolleyResponseListener(commandFragment, dismissOnFailure) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        fragment.clearCommandSentDialog()
        if (result) {
            fragment.createDeviceInfos(sids)
        }
    }
}
