/*
 * Response handler for the voucher level request. A reply counts only when
 * checkCommandResponseAndShowServerErrorToast accepts it and it carries a data object. The level
 * string from that object is stored in GlobalInfo before the fragment builds its drawer and tab
 * layout and starts polling.
 */
package com.garlenex.fourSecure.GspMainFragment

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

class GspMainFragmentDoGetVoucherLevelClosure(private val gspMainFragment: GspMainFragment, private val showProgressDialog: Boolean, referencedFragment: CommandFragment, referenceAttached: Boolean) : VolleyResponseListener(referencedFragment, referenceAttached) {
    /**
     * Response Methods
     */
    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        val isValidResponse = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        if (isValidResponse && responseJsonObject.has("data")) {
            val dataObject = responseJsonObject.getJSONObject("data")
            val level = if (dataObject.has("level")) {
                dataObject.getString("level")
            } else {
                // If data has no level field, nothing below runs: GlobalInfo keeps its old level,
                // no UI is built and polling does not start.
                return
            }

            // Record the level of the current voucher
            GlobalInfo.sServicePlanLevel = level

            // Create with the updated GlobalInfo level.
            gspMainFragment.createDrawer()
            gspMainFragment.createTabLayout()
            gspMainFragment.startPolling()
        }
    }
}
