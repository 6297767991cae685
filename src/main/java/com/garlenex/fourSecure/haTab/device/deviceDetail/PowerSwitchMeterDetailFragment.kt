/*
 * Shows one power-metering device: its current and total usage, and for types other than
 * power_meter and power_switch_meter a ten-step dimmer seek bar. onCreateView looks the device up
 * in DevicesCenter by id and builds one listener that reloads the device and refreshes the views.
 * That listener receives the initial data update and, between onResume and onPause, DEVICE_STATUS
 * websocket messages. Releasing the seek bar sends a PANEL_DEVICE_CONTROL command and updates the
 * local device at once. A failed command asks for a fresh copy of the device and shows a dialog on
 * timeout.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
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
import com.github.mikephil.charting.charts.LineChart

import org.json.JSONException
import org.json.JSONObject

class PowerSwitchMeterDetailFragment : PollingCommandFragment() {

    companion object {

        /**
         * The id goes both into the field and into the arguments under "device_id", so
         * onCreateView can still find it when the fragment is recreated from its arguments alone.
         */
        fun newInstance(deviceID: String): PowerSwitchMeterDetailFragment {
            val fragment = PowerSwitchMeterDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }
            return fragment
        }
    }

    /**
     * Empty until newInstance or the arguments set it; it is the lookup key for DevicesCenter and
     * for the refresh after a failed command.
     */
    private var mDeviceID = ""
    /**
     * Null when DevicesCenter has no device for the id; every view update checks this first.
     */
    private var mDevice: Device? = null
    private var mChartData: ArrayList<PowerUsage>? = null
    private var mChart: LineChart? = null
    /**
     * Which of these lateinit views get assigned depends on the device type, and reading an
     * unassigned one throws, so updateViews checks that mSeekBar is initialized before using it.
     */
    private lateinit var mSeekBar: SeekBar
    private lateinit var mSeekBarPecentageTV: TextView
    private lateinit var mSeekBarBlock: View
    private lateinit var mSeekBarSeparator: View

    private lateinit var mCurrentUsageTV: TextView
    private lateinit var mTotalUsageTV: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //set local data and request for data update
        mChartData = ArrayList()
        // The stored argument wins; the field value from newInstance is only the fallback when
        // there are no arguments.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // The inherited field must be set here, because onResume registers this same object with
        // the websocket and the error listener reuses it.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {}


            override fun onDataUpdatedFailed() {}
        }
        DevicesCenter.getInstace().requestDataUpdate(null, this@PowerSwitchMeterDetailFragment, mDevicesCenterListener!!, false)

        //set up views
        val v: View = inflater.inflate(R.layout.fragment_power_switch_meter_detail, container, false)

        mCurrentUsageTV = v.findViewById(R.id.current_usage_text_view)
        mTotalUsageTV = v.findViewById(R.id.total_usage_text_view)

        // When the device is null, no seek bar views are assigned and only the usage text views
        // exist.
        if (mDevice != null) {
            // power_meter and power_switch_meter hide the seek bar block and its separator; any
            // other type, such as dimmer or dimmer_meter, gets a working seek bar.
            if (mDevice?.getType() != "device_type.power_meter") {
                if (mDevice?.getType() != "device_type.power_switch_meter") {
                    mSeekBar = v.findViewById(R.id.seekBar)
                    mSeekBarPecentageTV = v.findViewById(R.id.seekbar_value)
                    setupSeekbar()
                } else {
                    mSeekBarBlock = v.findViewById(R.id.seekBar_block)
                    mSeekBarSeparator = v.findViewById(R.id.separator1)
                    mSeekBarBlock.visibility = View.GONE
                    mSeekBarSeparator.visibility = View.GONE
                }
            } else {
                mSeekBarBlock = v.findViewById(R.id.seekBar_block)
                mSeekBarSeparator = v.findViewById(R.id.separator1)
                mSeekBarBlock.visibility = View.GONE
                mSeekBarSeparator.visibility = View.GONE
            }

            val currentUsageBlock = v.findViewById<RelativeLayout>(R.id.current_usage_block)
            val totalUsageBlock = v.findViewById<RelativeLayout>(R.id.total_usage_block)
            // dimmers don't show current usage and total usage
            if (mDevice?.getType() == "device_type.dimmer") {
                currentUsageBlock.visibility = View.GONE
                totalUsageBlock.visibility = View.GONE
            }
        }
        // Fills the views at once from the cached device; it does nothing while the device is
        // null.
        updateViews()

        return v
    }

    /**
     * The registration key is the class name string, and onPause removes the same key, so
     * websocket updates only arrive while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        //register websocket
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        //unregister websocket
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }



    /**
     * The device stores a 0–100 level as a string, and the bar works in steps of ten. For example,
     * level 70 gives progress 7, while level 75 also gives progress 7 by integer division, yet the
     * label reads 75%.
     */
    private fun updateSeekbar(){
        if (mDevice != null) {
            if (mDevice?.getStatusSwitch() == "device_status.on") {
                val level = Integer.valueOf(mDevice?.getStatusDimLevel())
                mSeekBar.progress = level!! / 10
                mSeekBarPecentageTV.text = "${level.toString()}%"
            } else {
                // A device whose switch is not "device_status.on" shows 0 whatever level it has
                // stored.
                mSeekBar.progress = 0
                mSeekBarPecentageTV.text = "0%"
            }
        }
    }

    private fun setupSeekbar(){
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 4 shows "40%". This runs for user drags and also when updateSeekbar
                // sets the progress.
                val percentage = progress * 10
                mSeekBarPecentageTV.text = "${percentage.toString()}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice?.doNotUpdate(1)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice?.doNotUpdate(1)
                    val percentage = seekBar.progress * 10
                    // Progress 0 sends request_value "0" with no level and marks the device off.
                    // Any other value, for example progress 6, sends "1" with dimmer_power_level
                    // "60" and stores that level and the on state locally without waiting for the
                    // reply.
                    if (percentage == 0) {
                        doDeviceControlRequest(mDevice!!, "0", null)
                        mDevice?.setSwitchedOff()
                    } else {
                        val moreParams = HashMap<String, Any>()
                        moreParams["dimmer_power_level"] = percentage.toString()
                        doDeviceControlRequest(mDevice!!, "1", moreParams)
                        mDevice?.setStatusDimLevel(percentage.toString())
                        mDevice?.setSwitchedOn()
                    }
                }
            }

        })
    }

    /**
     * Holds one power reading together with its timestamp text.
     */
    private class PowerUsage {

        var status_power: Float = 0.toFloat()
        var dateTimeString: String? = null
    }

    /**
     * Runs at creation and after each successful data update. The seek bar is refreshed only for
     * dimmer and dimmer_meter devices, and only if onCreateView wired it up.
     */
    private fun updateViews(){
        if (mDevice != null) {
            mCurrentUsageTV.text = mDevice?.getStatusPower()
            mTotalUsageTV.text = mDevice?.getStatusTotalEnergy()
            if((mDevice?.getType() == "device_type.dimmer_meter" || mDevice?.getType() == "device_type.dimmer") && ::mSeekBar.isInitialized) {
                updateSeekbar()
            }
        }
    }

    /**
     * Sends area and zone as integers, together with the sid, type, request_value and any extra
     * entries, as a PANEL_DEVICE_CONTROL command with the global token and the progress dialog
     * flag set.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, Any>?){
        val params = JSONObject()

        try {
            params.put("area", device.getArea().toInt())
            params.put("zone", device.getZone().toInt())
            params.put("device_sid", device.getSid())
            params.put("device_type", device.getType())

            params.put("request_value", requestValue)

            if (moreParams != null) {
                for (key in moreParams.keys) {
                    val value = moreParams[key]
                    params.put(key, value)
                }
            }
        } catch (e: JSONException) {
            // A JSONException skips the fields not yet added, and the command below is still sent
            // with whatever was put so far.
            LogUtils.d("climax.4secure", e.message!!)
        }

        this.sendRESTCommand(
                HomePortalCommands.PANEL_DEVICE_CONTROL,
                GlobalInfo.sToken,
                params,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(
                        this,
                        true,
                        HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }

    /**
     * The reply is only checked for errors reported by the server, because the local device state
     * was already changed when the seek bar was released.
     */
    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    internal class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * The cast assumes this listener was created by this fragment. Requesting data for this
         * device id replaces the on/off state and level that were set locally before the command
         * failed.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            //refresh device data
            val outerFragment = referencedFragment as PowerSwitchMeterDetailFragment
            val params = JSONObject()
            try {
                params.put("deviceId", outerFragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment, outerFragment.mDevicesCenterListener!!, false)

            //error dialog
            val cause = volleyError.toString()
            // Throwable.toString yields the class name alone only when the message is null, so
            // only a TimeoutError without a message opens this dialog; other errors rely on the
            // refresh above.
            if (cause.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder((referencedFragment as PowerSwitchMeterDetailFragment).context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                // The OK button and cancelling do nothing beyond the dialog's own dismissal.
                builder.setPositiveButton(R.string.v2_ok) { _, _ -> }
                builder.setOnCancelListener { }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is kept in the fragment's inherited mDialogs list before it is shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }


}
