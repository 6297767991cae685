/*
 * Click handler that sends the On data for a whole group, together with its saved setpoints. It
 * reads the group's saved tag data from the fragment, then builds a JSON body by group type.
 * Switch groups get only the id and switch "1", radiator groups add a heat value, and thermostat
 * groups add a mode code plus cool and/or heat values chosen by the saved thermostat mode.
 * Fahrenheit values go through ThermostatController helpers, while Celsius values are computed
 * inline. The body is posted with GlobalInfo.sToken through the fragment, and the response
 * callback only checks for server errors.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Group
import org.json.JSONException
import org.json.JSONObject

internal class GroupListFragmentListAdapterOnBindViewHolderClosure4 constructor(private val adapter: GroupListFragment.ListAdapter, private val group: Group) : View.OnClickListener {

    override fun onClick(view: View?) {
        val groupID = group.mId
        val params = JSONObject()
        var command = ""
        var fragment = adapter.fragment
        // Only the radiator and thermostat branches read tagData, and they dereference it with !!.
        // A null here therefore throws NullPointerException, which the JSONException handlers
        // below do not catch.
        var tagData = fragment.getTagData(group)
        // Load the On data with the type
        when (group.mType) {
            "switch" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", "1")
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                command = HomePortalCommands.GROUP_GROUP_SWITCH_POST
            }
            "radiator" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", "1")
                    var radiatorValue: String
                    // The stored radiator value is an offset. In Fahrenheit it is added to
                    // RADIATOR_LOWER_BOUND_F, scaled by 100 and passed to
                    // mapRadiatorValuetoCelsius.
                    if (GlobalInfo.sTempertureFormat == "F") {
                        radiatorValue = ThermostatController.mapRadiatorValuetoCelsius((EditActionFragment.RADIATOR_LOWER_BOUND_F + tagData!!.radiator.toInt()) * 100).toString()
                    } else {
                        // Celsius uses half-steps from 5: a stored "4" gives (5 + 4/2) * 100 =
                        // 700.0, which is sent as the string "700.0" because the arithmetic is
                        // Float.
                        radiatorValue = ((5 + (tagData!!.radiator.toFloat() / 2)) * 100).toString()
                    }
                    params.put("heat", radiatorValue)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                command = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
            }

            "thermostat" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", "1")
                    // Saved modes "0", "1", "2" and "3" map to sent modes "1", "3", "4" and "240".
                    // Any other saved mode sends only the id and switch.
                    if (tagData!!.thermostat_mode == "0") {
                        params.put("mode", "1")
                        var coolValue: String
                        var heatValue: String
                        if (GlobalInfo.sTempertureFormat == "F") {
                            // Each Fahrenheit offset is added to the cool or heat lower bound,
                            // scaled by 100 and passed to convertFtoC.
                            coolValue = ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL + tagData.thermostat_cool.toInt()) * 100).toString()
                            heatValue = ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT + tagData.thermostat_heat.toInt()) * 100).toString()
                        } else {
                            // Celsius cool starts at 11 and heat at 9: stored cool "10" gives (11
                            // + 10) * 100 = 2100, and stored heat "10" gives 1900. toInt throws
                            // NumberFormatException on a non-numeric stored string, and that is
                            // not caught here either.
                            coolValue = ((11 + tagData.thermostat_cool.toInt()) * 100).toString()
                            heatValue = ((9 + tagData.thermostat_heat.toInt()) * 100).toString()
                        }
                        params.put("cool", coolValue)
                        params.put("heat", heatValue)
                    } else if (tagData.thermostat_mode == "1") {
                        // This mode carries only a cool value.
                        params.put("mode", "3")
                        var coolValue: String
                        if (GlobalInfo.sTempertureFormat == "F") {
                            coolValue = ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL + tagData.thermostat_cool.toInt()) * 100).toString()
                        } else {
                            coolValue = ((11 + tagData.thermostat_cool.toInt()) * 100).toString()
                        }
                        params.put("cool", coolValue)
                    } else if (tagData.thermostat_mode == "2") {
                        // This mode carries only a heat value.
                        params.put("mode", "4")
                        var heatValue: String
                        if (GlobalInfo.sTempertureFormat == "F") {
                            heatValue = ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT + tagData.thermostat_heat.toInt()) * 100).toString()
                        } else {
                            heatValue = ((9 + tagData.thermostat_heat.toInt()) * 100).toString()
                        }
                        params.put("heat", heatValue)
                    } else if (tagData.thermostat_mode == "3") {
                        params.put("mode", "240")
                        var coolValue: String
                        var heatValue: String
                        if (GlobalInfo.sTempertureFormat == "F") {
                            // Unlike mode "0", this mode reads the away setpoints,
                            // thermostat_cool_away and thermostat_heat_away.
                            coolValue = (ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL + tagData.thermostat_cool_away.toInt()) * 100)).toString()
                            heatValue = (ThermostatController.convertFtoC((EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT + tagData.thermostat_heat_away.toInt()) * 100)).toString()
                        } else {
                            coolValue = ((11 + tagData.thermostat_cool_away.toInt()) * 100).toString()
                            heatValue = ((9 + tagData.thermostat_heat_away.toInt()) * 100).toString()
                        }
                        params.put("cool", coolValue)
                        params.put("heat", heatValue)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
                command = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST
            }

            else -> {
            }
        }

        // This is the same send as the Off handler: true as both listeners' second argument, the
        // command as the error tag, and an empty error callback.
        fragment.sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(fragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            }
        }, object : VolleyErrorListener(fragment, true, command) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            }
        }, true, null)
    }
}
