/*
 * Reply callback for the switch-"1" shutter command sent by
 * GroupListFragmentInitShutterControlMaskClosure2; it only runs the shared response check and
 * changes no local state.
 */
package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

internal class ShutterOpenResponseListener(private val outer: GroupListFragmentInitShutterControlMaskClosure2, fragment: CommandFragment, withProgress: Boolean) : VolleyResponseListener(fragment, withProgress) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
    }
}
