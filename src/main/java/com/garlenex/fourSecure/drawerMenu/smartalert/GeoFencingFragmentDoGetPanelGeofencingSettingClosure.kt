/*
 * Handles a successful Volley reply to the panel geofence settings request: when the server check
 * passes, it reads the "data" object into the fragment's settings through getGeoSetting and then
 * refreshes the trigger rule view. A JSONException is only logged.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

class GeoFencingFragmentDoGetPanelGeofencingSettingClosure(
    private val fragment: GeoFencingFragment,
    private val showProgressDialog: Boolean,
    commandFragment: CommandFragment,
    superParam: Boolean
) : VolleyResponseListener(commandFragment, superParam) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        try {
            if (result) {
                val data = responseJsonObject.getJSONObject("data")
                // When getGeoSetting returns null, a fallback built from "0" strings and empty
                // lists is stored instead, so the view update below still has settings to read.
                fragment.mGeofenceSettingData = fragment.getGeoSetting(data) ?:
                    GeofenceSettingData("0", arrayListOf(),"0", arrayListOf(),"0")

                //setup the ui
                fragment.updateTriggerRuleView()
            }

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
    }


}
