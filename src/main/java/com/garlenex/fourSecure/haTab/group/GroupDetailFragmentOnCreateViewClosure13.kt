/*
 * Builds and sends one group command when the control is clicked: the group's type picks the
 * request and which of the fragment's seek bars and selections are read, and each branch puts the
 * group id and switch "1" into a JSON object. Levels are seek progress times 10, and temperatures
 * are scaled by 100 before sending. The JSON object and the command constant then go to
 * fragment.sendRESTCommand with the session token. Server replies go to
 * GroupDetailSendResponseListener and failures to GroupDetailSendErrorListener.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.EditActionFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import org.json.JSONException
import org.json.JSONObject

internal class GroupDetailFragmentOnCreateViewClosure13(private val fragment: GroupDetailFragment) : View.OnClickListener {

    /**
     * A JSONException in any branch is only logged, so whatever keys were already put are still
     * sent, because the command is assigned after each try block.
     */
    override fun onClick(view: View) {
        val groupID = fragment.mGroup.mId
        val params = JSONObject()
        // If the group type matches none of the five branches, this stays empty and the request is
        // still sent with empty params.
        var command = ""
        when (fragment.mGroup.mType) {
            "hue" -> {
                // White mode applies when the whites tab is current or preset 8 or 9 is selected;
                // it sends a colour temperature instead of hue and saturation.
                if (fragment.mCurrentSelected == fragment.mWhitesTextview || fragment.mPresetColor8.isSelected || fragment.mPresetColor9.isSelected) {
                    // The result is used as a divisor: a value of 4000 gives round(1e6 / 4000) =
                    // 250.
                    val RGB_Coord = UIHelper.testRGBtoTemp(fragment.mLastColorRGB[0], fragment.mLastColorRGB[1], fragment.mLastColorRGB[2])
                    // Colour temperature in Kelvin to mireds
                    val cTemp = Math.round(Math.pow(10.0, 6.0) / RGB_Coord).toInt()
                    try {
                        params.put("tagGroup_id", groupID)
                        params.put("switch", Integer.toString(1))
                        // Level is progress times 10 and is sent as a string, so a progress of 7
                        // becomes "70".
                        params.put("level", Integer.toString(fragment.mHueBrightSeek.progress * 10))
                        params.put("ctemp", cTemp)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }
                } else {
                    try {
                        params.put("tagGroup_id", groupID)
                        params.put("switch", Integer.toString(1))
                        params.put("level", Integer.toString(fragment.mHueBrightSeek.progress * 10))
                        // mTagData must be non-null here, because !! throws a NullPointerException
                        // that the JSONException catch does not handle.
                        params.put("saturation", fragment.mTagData!!.hue_sat)
                        params.put("hue", fragment.mTagData!!.hue_hue)
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                    }

                }
                command = HomePortalCommands.GROUP_GROUP_HUE_POST
            }
            "dimmer" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", Integer.toString(1))
                    // Dimmer groups read mBrightnessSeek rather than the hue brightness bar.
                    params.put("level", Integer.toString(fragment.mBrightnessSeek.progress * 10))
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_DIMMER_POST
            }
            "shutter" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", Integer.toString(1))
                    // Shutter groups read mLevelSeek with the same times-10 scaling.
                    params.put("level", Integer.toString(fragment.mLevelSeek.progress * 10))
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_SHUTTER_POST
            }
            "radiator" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", Integer.toString(1))
                    val heat: String
                    if (fragment.mIsTemperatureF) {
                        // In Fahrenheit, progress is offset by RADIATOR_LOWER_BOUND_F, multiplied
                        // by 100 and passed through mapRadiatorValuetoCelsius.
                        heat = ThermostatController.mapRadiatorValuetoCelsius(
                                (fragment.mRadiatorSeek.progress + EditActionFragment.RADIATOR_LOWER_BOUND_F) * 100).toString()
                    } else {
                        // In Celsius, the bar moves in half-degree steps from 5, so a progress of
                        // 30 gives (15 + 5) * 100 = 2000.0. The value is a Float, so the string
                        // sent is "2000.0".
                        heat = ((fragment.mRadiatorSeek.progress.toFloat() / 2 + 5) * 100).toString()
                    }
                    params.put("heat", heat)
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_RADIATOR_POST
            }
            "thermostat" -> {
                try {
                    params.put("tagGroup_id", groupID)
                    params.put("switch", Integer.toString(1))
                    // Mode codes are 1 for auto, 3 for cool, 4 for heat and 240 for away. Any
                    // other mode sends only the id and switch.
                    if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_AUTO) {
                        params.put("mode", Integer.toString(1))
                        val cool_auto: String
                        if (fragment.mIsTemperatureF) {
                            cool_auto = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            // Cool counts whole degrees from 11 as an Int, so a progress of 10
                            // gives "2100" with no decimal part, unlike the radiator value.
                            cool_auto = ((fragment.mCoolSeek.progress + 11) * 100).toString()
                        }
                        params.put("cool", cool_auto)
                        val heat_auto: String
                        if (fragment.mIsTemperatureF) {
                            heat_auto = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            // Heat counts whole degrees from 9, so a progress of 12 gives "2100".
                            heat_auto = ((fragment.mHeatSeek.progress + 9) * 100).toString()
                        }
                        params.put("heat", heat_auto)
                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_COOL) {
                        params.put("mode", Integer.toString(3))
                        val cool: String
                        if (fragment.mIsTemperatureF) {
                            cool = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            cool = ((fragment.mCoolSeek.progress + 11) * 100).toString()
                        }
                        params.put("cool", cool)
                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_HEAT) {
                        params.put("mode", Integer.toString(4))
                        val heat: String
                        if (fragment.mIsTemperatureF) {
                            heat = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            heat = ((fragment.mHeatSeek.progress + 9) * 100).toString()
                        }
                        params.put("heat", heat)
                    } else if (fragment.mThermoCurMode == GroupDetailFragment.THERMOSTAT_MODE_AWAY) {
                        // Away sends both setpoints, as auto does, but with mode 240.
                        params.put("mode", Integer.toString(240))
                        val cool: String
                        if (fragment.mIsTemperatureF) {
                            cool = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mCoolSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_COOL) * 100).toString()
                        } else {
                            cool = ((fragment.mCoolSeek.progress + 11) * 100).toString()
                        }
                        params.put("cool", cool)
                        val heat: String
                        if (fragment.mIsTemperatureF) {
                            heat = ThermostatController.mapRadiatorValuetoCelsius(
                                    (fragment.mHeatSeek.progress + EditActionFragment.THERMOSTAT_LOWER_BOUND_F_HEAT) * 100).toString()
                        } else {
                            heat = ((fragment.mHeatSeek.progress + 9) * 100).toString()
                        }
                        params.put("heat", heat)
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

                command = HomePortalCommands.GROUP_GROUP_THERMOSTAT_POST
            }
        }
        // Both listeners get true for showing the progress bar. The error listener is built with
        // GROUP_GROUP_DATA_DELETE as its command argument, not the command being posted.
        fragment.sendRESTCommand(command, GlobalInfo.sToken, params,
                GroupDetailSendResponseListener(this, fragment, true),
                GroupDetailSendErrorListener(this, fragment, true,
                        HomePortalCommands.GROUP_GROUP_DATA_DELETE), true, null)
    }
}
