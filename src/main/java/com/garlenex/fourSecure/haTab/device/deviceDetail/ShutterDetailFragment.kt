/*
 * Detail screen for one shutter device. It shows the device level on a ten-step seekbar with a
 * percentage label, and sends panel device-control commands from three buttons and when the
 * seekbar is released. The device is looked up by ID in DevicesCenter. A data-center listener
 * reloads it and redraws the views; that listener also receives websocket "DEVICE_STATUS" pushes
 * between onResume and onPause. Commands go out through sendRESTCommand. On failure the error
 * listener asks for a refresh of this device, and on a timeout it shows a dialog.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class ShutterDetailFragment : PollingCommandFragment() {

    private lateinit var mShutterSeekbar: SeekBar
    private lateinit var mShutterPercentage: TextView
    private lateinit var mDownButton: ImageView
    private lateinit var mStopButton: ImageView
    private lateinit var mUpButton: ImageView
    private var mDevice: Device? = null
    /**
     * Set by newInstance or read from the "device_id" argument; it stays empty until one of them
     * runs.
     */
    private var mDeviceID: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The arguments bundle survives fragment recreation while the field set by newInstance
        // does not, so the argument wins and the current field value is only the fallback.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // This one listener serves three callers: the first requestDataUpdate, the websocket
        // subscription in onResume and the refresh asked for by the error listener. Each success
        // replaces mDevice with a fresh lookup.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        // Asks for fresh data with no params; a success reaches the listener above.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        val v = inflater.inflate( R.layout.fragment_shutter_detail, container, false)
        mShutterSeekbar = v.findViewById(R.id.seekBar)
        mShutterPercentage = v.findViewById(R.id.seekBar_value)
        mDownButton = v.findViewById(R.id.down_image_view)
        mStopButton = v.findViewById(R.id.stop_image_view)
        mUpButton = v.findViewById(R.id.up_image_view)

        // The seekbar listener is attached before updateViews runs, so setting progress there can
        // fire onProgressChanged. updateViews writes the label afterwards, so the exact level is
        // what stays shown.
        setupButtons()
        setupSeekbar()
        updateViews()

        return v
    }

    override fun onResume() {
        super.onResume()
        // Registered under this class name; onPause must remove it with the same key, so pushes
        // update this screen only while it is resumed.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Example: level "45" becomes 45, progress 45 / 10 = 4 and label "45%". The bar truncates but
     * the label keeps the exact value. Nothing happens when no device was found.
     */
    private fun updateViews() {
        mDevice?.let {
            val per = it.statusDimLevel.toInt()
            mShutterSeekbar.progress = per / 10
            mShutterPercentage.text = "$per%"
        }
    }

    /**
     * Each button sends only a request value, with no extra params: up sends "1", stop "2" and
     * down "0".
     */
    private fun setupButtons() {
        mUpButton.setOnClickListener{
            if (mDevice != null) {
                doDeviceControlRequest(mDevice!!, "1", null)
            }
        }

        mStopButton.setOnClickListener{
            if (mDevice != null) {
                doDeviceControlRequest(mDevice!!, "2", null)
            }
        }

        mDownButton.setOnClickListener{
            if (mDevice != null) {
                doDeviceControlRequest(mDevice!!, "0", null)
            }
        }
    }

    /**
     * Steps map to percent by ×10, so progress 7 shows "70%" and, on release, sends 70.
     */
    private fun setupSeekbar() {
        mShutterSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val per = progress * 10
                mShutterPercentage.text = "$per%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mDevice?.let {
                    // doNotUpdate(1) is called both when the touch starts and again on release.
                    it.doNotUpdate(1)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mDevice?.let {
                    it.doNotUpdate(1)
                    val per = seekBar.progress * 10
                    val moreParams: HashMap<String, String> = HashMap<String, String>()
                    // Sent together with request value "1", the same value the up button uses.
                    moreParams.put("dimmer_power_level", per.toString())
                    doDeviceControlRequest(mDevice!!, "1", moreParams)
                    // Storing the sent level in the local device keeps later updateViews calls
                    // showing it until a refresh replaces mDevice.
                    it.statusDimLevel = per.toString()
                }

            }

        })
    }

    /**
     * moreParams are put after the base keys, so a duplicate key overrides the base value. On a
     * JSONException the error is logged and the command is still sent with whatever was put before
     * the failure.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, String>?){
        // enter data to the json obj which will be sent by the web service request
        val params = JSONObject()
        try {
            params.put("area", device.area.toInt())
            params.put("zone", device.zone.toInt())
            params.put("device_sid", device.sid)
            params.put("device_type", device.type)
            params.put("request_value", requestValue)
            // insert the additional params, if any
            moreParams?.let {
                for (key in it.keys) {
                    val value = it[key]
                    params.put(key, value)
                }
            }

        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, params,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this,true, HomePortalCommands.PANEL_DEVICE_CONTROL),
                true, null)
    }


    /************************* RESPONSE LISTENERS *************************/

    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        /**
         * Only checks the response and may toast a server error; it does not refresh the device or
         * the views.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Because of this cast, the listener works only with a ShutterDetailFragment; any
            // other fragment throws ClassCastException.
            val frag = referencedFragment as ShutterDetailFragment
            // Get the properties of the invoked device and Update the UI
            val params = JSONObject()
            try {
                params.put("deviceId", frag.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // Refreshes only this device by "deviceId". The fragment's listener then reloads
            // mDevice and redraws, so the views show the data center's state after the failed
            // command.
            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment, frag.mDevicesCenterListener!!, false)

            var errorString = volleyError.toString()

            // Throwable.toString returns only the class name when the message is null. A
            // TimeoutError that carries a message would not match, and no dialog is shown.
            if (errorString.toString().equals("com.android.volley.TimeoutError")) {
                val alertDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                alertDialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, which ->
                } //allow to 'OK'
                alertDialogBuilder.setOnCancelListener { dialog -> } //allow to 'OK' if the user touch out of dialog
                val alertDialog = alertDialogBuilder.create()
                alertDialog.setCancelable(true)
                alertDialog.setCanceledOnTouchOutside(true)

                // Kept in the fragment's mDialogs list as well as shown.
                referencedFragment.mDialogs.add(alertDialog)
                alertDialog.show()
            }
        }

    }

    /************************* CREATOR *************************/

    companion object {

        /**
         * Stores the ID both in the field and in the arguments bundle; onCreateView prefers the
         * bundle.
         */
        fun newInstance(deviceID: String): ShutterDetailFragment {
            val fragment = ShutterDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }
            return fragment
        }
    }
}
