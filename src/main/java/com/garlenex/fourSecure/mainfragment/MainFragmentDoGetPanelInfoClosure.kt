/*
 * Handles the panel-info reply. On a successful response it stores the panel name in the shared
 * GlobalInfo state and then asks the fragment to refresh its panel-name display.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class MainFragmentDoGetPanelInfoClosure(
        private val fragment: MainFragment,
        private val showProgressDialog: Boolean,
        referencedFragment: CommandFragment,
        keepRetrying: Boolean
) : VolleyResponseListener(referencedFragment, keepRetrying) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (result) {
            val data = responseJsonObject.getJSONObject("data")
            // optString returns an empty name when the key is absent, so the refresh below always
            // gets a non-null value.
            GlobalInfo.sPanelName = data.optString("name", "")
            fragment.updatePanelNameUI()
        }
    }
}
