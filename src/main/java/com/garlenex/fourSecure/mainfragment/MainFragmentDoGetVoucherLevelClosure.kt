/*
 * Handles the voucher-level reply. Only a successful response whose data holds "level" stores that
 * level in GlobalInfo and then builds the drawer, the tabs and polling, in that order.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class MainFragmentDoGetVoucherLevelClosure(
        private val fragment: MainFragment,
        private val showProgressDialog: Boolean,
        referencedFragment: CommandFragment,
        keepRetrying: Boolean
) : VolleyResponseListener(referencedFragment, keepRetrying) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (result && responseJsonObject.has("data")) {
            val data = responseJsonObject.getJSONObject("data")

            // If "data" or "level" is missing, this callback leaves the drawer, tabs and polling
            // unbuilt.
            if (data.has("level")) {
                val servicePlanLevel = data.getString("level")

                // The level is stored before the UI is built, so the builders below can read it
                // from GlobalInfo.
                GlobalInfo.sServicePlanLevel = servicePlanLevel

                fragment.createDrawer()
                fragment.createTabLayout()
                fragment.startPolling()
            }
        }
    }
}
