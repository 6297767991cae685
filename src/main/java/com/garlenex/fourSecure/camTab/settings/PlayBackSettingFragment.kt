/*
 * Shows a switch for a camera's SD-card loop recording and sends the user's change to the server.
 * onCreateView reads the camera id from the host activity's intent and registers a listener that,
 * after each successful device data refresh, looks the camera up and sets the switch from its
 * stored flag. It then asks DevicesCenter for a refresh. A user press sends the
 * IPCAM_SD_CARD_RECORDING command with "1" or "0". On success the reply listener stores that value
 * in the device data and refreshes again; on error, for "v2" base URLs, the server's message is
 * shown in a dialog.
 */
package com.garlenex.fourSecure.camTab.settings

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class PlayBackSettingFragment : PollingCommandFragment() {

    private lateinit var mToggle: SwitchCompat
    private lateinit var mCamID: String
    private lateinit var mDevice: IPCamDevice

    companion object {

        fun newInstance(): PlayBackSettingFragment {
            return PlayBackSettingFragment()
        }

        /**
         * These values are sent as loop_record and, after a successful reply, written back into
         * the device data.
         */
        private val SET_SD_RECORD_ON = "1"
        private val SET_SD_RECORD_OFF = "0"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_playbacksetting, container, false)
        mToggle = v.findViewById(R.id.toggle)
        // The extra is used as the sid when the camera is looked up in DevicesCenter after each
        // refresh.
        mCamID = requireActivity().intent.getStringExtra(PlayBackSettingActivity.PLAYBACK_SETTING_EXTRA)
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // mDevice is assigned only here, so it stays uninitialized until the first
                // successful refresh.
                mDevice = DevicesCenter.getInstace().getCamDeviceBySid(mCamID)

                // Setting isChecked from code also fires the change listener, but isPressed is
                // false then, so no command is sent.
                mToggle.isChecked = mDevice.deviceData.isEnableSDRecord

            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {
            }
        }

        // Starts the first refresh; until its success callback runs, the switch shows only the
        // layout's default state.
        DevicesCenter.getInstace()
            .requestDataUpdate(
                null,
                this,
                mDevicesCenterListener!!,
                false
            )

        // Only changes the user made by pressing are sent; checked maps to "1" and unchecked to
        // "0".
        mToggle.setOnCheckedChangeListener { compoundButton, isChecked ->

            if (compoundButton.isPressed) {
                if (isChecked) {
                    doPostSDRecording(SET_SD_RECORD_ON)
                } else {
                    doPostSDRecording(SET_SD_RECORD_OFF)
                }
            }
        }

        return v
    }

    private fun doPostSDRecording(command: String) {

        // A press before the first successful refresh returns here and sends nothing, although the
        // switch has already moved.
        if (!::mDevice.isInitialized) return

        val params = JSONObject()
        // A failed put is only logged, and the command is still sent with whatever fields were
        // added.
        try {
            params.put("ipcam_mac", mDevice.p2PMACID)
            params.put("loop_record", command)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        // The success listener keeps the sent value so it can write it back, and both listeners
        // are told to show a progress dialog.
        sendRESTCommand(
            HomePortalCommands.IPCAM_SD_CARD_RECORDING,
            GlobalInfo.sToken,
            params,
            PostSDRecordingResponseListener(this, true, command),
            PostSDRecordingErrorListener(this, true), true, null
        )

    }

    /**
     * Holds the sent command so a successful reply can update the cached device data.
     */
    private class PostSDRecordingResponseListener
    internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean, private val mCommand: String
    ) :
        VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {

            // State changes only when this check passes; otherwise the switch keeps the user's
            // position.
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as PlayBackSettingFragment

                // Updates the cached flag first, then refreshes, and the listener resets the
                // switch from the refreshed data.
                fragment.mDevice.deviceData.setmSDRecord(mCommand)

                DevicesCenter.getInstace()
                    .requestDataUpdate(
                        null,
                        fragment,
                        fragment.mDevicesCenterListener!!,
                        false
                    )


            }
        }
    }

    private class PostSDRecordingErrorListener internal constructor(
        outerclass: CommandFragment,
        showProgressDialog: Boolean
    ) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.IPCAM_SD_CARD_RECORDING) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            // The error body is parsed only when the base_url resource contains "v2"; for other
            // URLs this listener does nothing.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val fragment = referencedFragment as PlayBackSettingFragment

                val response: NetworkResponse? = volleyError.networkResponse

                if (response != null && response.data != null) {
                    try {
                        // v2 API
                        val body =
                            String(volleyError.networkResponse.data, Charsets.UTF_8);
                        var gson: Gson = Gson()
                        // Gson returns null for an empty body, which the null check below skips.
                        val map: Map<*, *>? = gson.fromJson(body, Map::class.java)

                        if (map != null) {
                            if (map.containsKey("code")) {
                                val code = map.get("code") as String
                                val message = map.get("message") as String

                                // show message
                                if (code.length > 0) {
                                    // For example, code "510" shows the local reboot warning
                                    // instead of the server text and returns, any other non-empty
                                    // code such as "400" shows the server's message, and an empty
                                    // code shows nothing.
                                    when (code) {
                                        "510" -> {
                                            val warningMessage =
                                                fragment.resources.getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot)
                                            fragment.showAlertDialog(warningMessage)
                                            return
                                        }
                                    }

                                    fragment.showAlertDialog(message)
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace();
                    } catch (e: JsonParseException) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses the shared warning layout with only the third text block visible and the title and
     * second block hidden.
     */
    private fun showAlertDialog(message: String) {

        val convertView = requireActivity().layoutInflater
            .inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(
            requireContext()
        )
        builder.setView(convertView)

        val buttonOK = convertView.findViewById<Button>(R.id.ok_button)

        val textBlock = convertView.findViewById<View>(R.id.text3_block)
        val textMessage = convertView.findViewById<TextView>(R.id.text3)
        textBlock.visibility = View.VISIBLE
        textMessage.text = message


        val title = convertView.findViewById<TextView>(R.id.title)
        val text2Block = convertView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        title.visibility = View.GONE


        val dialog = builder.create()
        // The dialog cannot be cancelled by back or by an outside touch, so only the OK button
        // closes it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The dialog is kept in mDialogs, which comes from the parent fragment.
        mDialogs.add(dialog)

        buttonOK.setOnClickListener { dialog.dismiss() }

        //show the alert message
        dialog.show()
    }
}
