/*
 * Handles a command reply: after a failed check it does nothing more; if isActivated is true it
 * starts the refresh-animation and update timers with UPDATE_PERIOD_IN_MS, otherwise it stops both
 * and finishes the activity.
 */
package com.garlenex.fourSecure.allDevicesTab

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class DeviceListFragmentStartLearningClosure(private val fragment: DeviceListFragment, private val isActivated: Boolean, commandFragment: CommandFragment, dismissOnFailure: Boolean) : VolleyResponseListener(commandFragment, dismissOnFailure) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        if (!result) {
            return
        }
        if (isActivated) {
            fragment.mRefreshAnimationTimer.start(fragment.UPDATE_PERIOD_IN_MS)
            fragment.mUpdateTimer.start(fragment.UPDATE_PERIOD_IN_MS)
        } else {
            fragment.mRefreshAnimationTimer.stop()
            fragment.mUpdateTimer.stop()
            (referencedFragment as DeviceListFragment).requireActivity().finish()
        }
    }
}
