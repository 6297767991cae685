/*
 * Lets the user rename a panel device. It fills an edit box from the hosting activity's intent
 * extras and checks the entry on save: it must not be blank and must be at most 30 characters. It
 * then sends a REST command chosen by GlobalInfo.sXML_Version. On version 6 one PUT_PANEL_INFO
 * command carries the name, and on success the listener stores it in GlobalInfo.sPanelName and
 * finishes the activity. Otherwise PANEL_DEVICES_NAME posts area, zone, device_sid and name, and
 * its success triggers PANEL_DEVICE_PUT, whose success finishes the activity. The listener reads
 * the version again when the response arrives, so the version must not change while a request is
 * in flight.
 */
package com.garlenex.fourSecure.drawerMenu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class SetDeviceNameFragment : CommandFragment() {
    /**
     * Limit in characters: a 30-character name is accepted and a 31-character name gets the
     * max-length toast.
     */
    private val TEXT_MAXIMUM_LENGTH = 30

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_set_device_name, container, false)

        // If the extras or the key are missing this is null, and setText then leaves the box
        // empty.
        val deviceName = requireActivity().intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_NAME)

        val deviceNameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)
        deviceNameEditText.setText(deviceName)

        val cancelButton = view.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button)
        cancelButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                requireActivity().finish()
            }
        })

        val saveButton = view.findViewById<Button>(R.id.save_button)
        saveButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(it: View) {
                // Only a truly empty field is rejected, so a name of just spaces passes this check
                // and the length check.
                if (deviceNameEditText.text.toString().isEmpty()) {
                    UIHelper.showToast(requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank))
                } else {
                    // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane
                    // uses two of the 30.
                    if (deviceNameEditText.text.length > TEXT_MAXIMUM_LENGTH) {
                        UIHelper.showToast(getString(R.string.v2_mg_max_limit_length))
                    } else {
                        if (GlobalInfo.sXML_Version == 6) {
                            // doPutPanelInfo()接口
                            doPutPanelInfo(deviceNameEditText.text.toString())
                        } else {
                            // doPostPanelDeviceName()、doPutPanelDevice()接口
                            doPostPanelDeviceName(deviceNameEditText.text.toString())
                        }
                    }
                }
            }
        })

        return view
    }

    private fun doPutPanelInfo(deviceName: String) {
        val commandType = HomePortalCommands.PUT_PANEL_INFO
        val requestParams = JSONObject()
        try {
            // A failed put is only logged, and the request is still sent with whatever the object
            // holds.
            requestParams.put("panel_name", deviceName)
        } catch (excption: JSONException) {
            Helper.logExecptionStackTrace(excption)
        }
        // deviceName goes to the listener so that it can be saved to GlobalInfo.sPanelName only
        // after the server accepts it.
        this.sendRESTCommand(commandType,
                GlobalInfo.sToken,
                requestParams,
                SetDeviceNameResponseListener(this, true, deviceName),
                SetDeviceNameErrorListener(this, true, commandType),
                true, null)
    }

    private fun doPostPanelDeviceName(deviceName: String) {
        val commandType = HomePortalCommands.PANEL_DEVICES_NAME
        // If the fragment is detached, activity is null, so no request is sent and no message is
        // shown.
        activity?.apply {
            val area = this.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_AREA)
            val zone = this.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_ZONE)
            val sid = this.intent.extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_SID)
            val requestParams = JSONObject()
            try {
                // With Android's org.json, putting a null value removes the key, so a missing
                // extra is left out of the body instead of being sent as null.
                requestParams.put("area", area)
                requestParams.put("zone", zone)
                requestParams.put("device_sid", sid)
                requestParams.put("name", deviceName)
            } catch (excption: JSONException) {
                Helper.logExecptionStackTrace(excption)
            }
            this@SetDeviceNameFragment.sendRESTCommand(commandType,
                    GlobalInfo.sToken,
                    requestParams,
                    SetDeviceNameResponseListener(this@SetDeviceNameFragment, true, ""),
                    SetDeviceNameErrorListener(this@SetDeviceNameFragment, true, commandType),
                    true, null)
        }
    }

    /**
     * Second step of the non-version-6 chain; it is called only from SetDeviceNameResponseListener
     * after PANEL_DEVICES_NAME succeeds, and its body is empty.
     */
    private fun doPutPanelDevice() {
        val commandType = HomePortalCommands.PANEL_DEVICE_PUT
        val requestParams = JSONObject()

        this.sendRESTCommand(commandType,
                GlobalInfo.sToken,
                requestParams,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // When this returns false the activity stays open, so the user can edit
                        // and save again.
                        val isResultContinue = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (isResultContinue) {
                            (referencedFragment as SetDeviceNameFragment).run {
                                requireActivity().finish()
                            }
                        }
                    }
                },
                SetDeviceNameErrorListener(this, true, commandType),
                true, null)
    }

    /**
     * Success handler shared by both first-step commands; the cast below requires that the
     * referenced fragment is a SetDeviceNameFragment.
     */
    private class SetDeviceNameResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean, val name: String) : VolleyResponseListener(outerclass, showProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val isResultContinue = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (isResultContinue) {
                (referencedFragment as SetDeviceNameFragment).run {
                    // The version is checked again here to choose between finishing now and
                    // sending the follow-up PANEL_DEVICE_PUT.
                    if (GlobalInfo.sXML_Version == 6) {
                        GlobalInfo.sPanelName = name
                        requireActivity().finish()
                    } else {
                        doPutPanelDevice()
                    }
                }
            }
        }
    }

    private class SetDeviceNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) : VolleyErrorListener(outerclass, showProgressDialog, command) {
        /**
         * The body is empty, so this fragment takes no extra step after a failed request and the
         * screen stays open.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        fun newInstance() = SetDeviceNameFragment()
    }
}
