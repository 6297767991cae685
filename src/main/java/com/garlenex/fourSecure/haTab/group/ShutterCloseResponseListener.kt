/*
 * Reply callback for the switch-"2" shutter command sent by
 * GroupListFragmentInitShutterControlMaskClosure3; it only runs the shared response check and
 * changes no local state.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class ShutterCloseResponseListener(private val outer: GroupListFragmentInitShutterControlMaskClosure3, fragment: CommandFragment, withProgress: Boolean) : VolleyResponseListener(fragment, withProgress) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
