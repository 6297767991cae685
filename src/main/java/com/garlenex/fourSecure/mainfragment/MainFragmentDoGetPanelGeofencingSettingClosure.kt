/*
 * Handles the reply to a geofencing-settings request. On a successful response it reads the "data"
 * object, turns it into settings through the fragment's getGeoSetting, and passes the result to
 * MainActivity's geofence handler.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.smartalert.GeofenceSettingData
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

class MainFragmentDoGetPanelGeofencingSettingClosure(
        private val fragment: MainFragment,
        private val showProgressDialog: Boolean,
        referencedFragment: CommandFragment,
        keepRetrying: Boolean
) : VolleyResponseListener(referencedFragment, keepRetrying) {

    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
        var result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

        try {
            if (result) {
                val data = responseJsonObject.getJSONObject("data")
                var geofenceSettingData: GeofenceSettingData? = fragment.getGeoSetting(data)

                // When getGeoSetting returns null, default values with empty lists are used
                // instead, so the handler is still called and never receives null.
                if (geofenceSettingData == null) {
                    geofenceSettingData = GeofenceSettingData("0", ArrayList(), "0", ArrayList(), "0")
                }

                MainActivity.addGeofencesHandler(geofenceSettingData)
            }
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

    }
}
