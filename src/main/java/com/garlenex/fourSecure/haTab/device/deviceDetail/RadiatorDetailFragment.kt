/*
 * Shows one radiator's detail screen: the current temperature, a vertical slider for the heat
 * setpoint, schedule radio buttons, and a power-off block that replaces the details when the
 * device is off. The same mDevicesCenterListener receives the data request made in onCreateView,
 * the websocket DEVICE_STATUS updates registered between onResume and onPause, and the refresh
 * made after a failed thermostat command. Each successful control update reloads mDevice from
 * DevicesCenter and redraws every section through updateAllViews. User actions send a command and
 * call showProgress, whose dialog closes on the next listener callback or after a 20-second
 * timeout.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RadioGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * RadiatorDetailFragment
 * <p>
 * Contains three sections:
 * 1. Current Temp
 * 2. seek bar
 * 3. Schedule
 */

class RadiatorDetailFragment : PollingCommandFragment() {
    /**
     * Looked up by mDeviceID in onCreateView; every update method does nothing while it is null.
     */
    private var mDevice : Device? = null

    /**
     * Shown or hidden opposite to mPowerOffBlock by checkDevicePower.
     */
    private lateinit var mDeviceDetailBlock : View
    private lateinit var mPowerOffBlock : View

    /**
     * Slider values are hundredths of a degree, since every thumb label divides the value by 100.
     */
    private lateinit var mSlider : VerticalSeekbar_2Thumbs
    private lateinit var mTemperatureTextView : TextView
    private lateinit var mScheduleRadioGroup: RadioGroup

    /**
     * Time after which showProgress closes the command dialog even if no update has arrived.
     */
    private val COMMAND_REQUEST_WAITING_MILLISECS = 20000L
    /**
     * Non-null while a progress timeout has been posted; the listener callbacks and the timeout
     * set it back to null.
     */
    var mProgressTimer: Handler? = null

    /**
     * Filled by newInstance and restored from the arguments bundle, so it is also available after
     * the fragment is recreated.
     */
    private var mDeviceID: String = ""

    companion object {
        /**
         * Stores the ID both in the field and in the arguments, because only the arguments survive
         * when the system recreates the fragment.
         */
        fun newInstance(deviceID: String): RadiatorDetailFragment {
            var fragment = RadiatorDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The arguments take priority, and the field is only a fallback when no ID was saved.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Built before the request below because that request and the websocket registration both
        // use it.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            // A control update closes the progress dialog, reloads the device and redraws, so the
            // slider and radio buttons show the server's values.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }

                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            // On failure only the dialog is closed, and the views keep their last values.
            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
            }
        }
        //  Request the latest data at the moment of launching the fragment
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        var v: View = inflater.inflate(R.layout.fragment_radiator_detail, container, false)

        mTemperatureTextView = v!!.findViewById(R.id.temp_text_view)
        mPowerOffBlock = v.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = v.findViewById(R.id.device_detail_blcok)

        // Needs only the text view, so it can run before the slider is set up.
        updateCurrentTemp()

        // Setup the vertical seek bar
        mSlider = v.findViewById(R.id.seekBar)

        // Both ranges cover the same temperatures: 500–3000 is 5.00–30.00 °C, and 5 °C × 9/5 + 32
        // = 41 °F, 30 °C = 86 °F, giving 4100–8600.
        if (GlobalInfo.sTempertureFormat == "F") {
            mSlider.setMinValue(4100)
            mSlider.setMaxValue(8600)
        } else {
            mSlider.setMinValue(500)
            mSlider.setMaxValue(3000)
        }

        // set up the thumbs once the slider has been laid out
        mSlider.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Removing the listener first makes the thumb setup run once, after the slider has a
            // size, and not on every later layout pass.
            override fun onGlobalLayout() {
                mSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
            }
        })

        mSlider.setThumbTextSize(18.0f)

        //Setup and Update schedule
        mScheduleRadioGroup = v.findViewById(R.id.schedule_radio_group)
        setupScheduleRadioButtons(v)

        // Runs before layout, so setupVerticalSeekbar sets the thumb value again once the slider
        // has been measured.
        updateAllViews()

        return v
    }

    override fun onResume() {
        super.onResume()

        // Registered under the class name as key; onPause removes the same key, so updates stop
        // while the fragment is paused.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    /**
     * Shows the command dialog and posts a callback on a new Handler that closes it after
     * COMMAND_REQUEST_WAITING_MILLISECS if no update has closed it first.
     */
    fun showProgress() {
        showCommandSentDialog()
        mDialogCount = mDialogCount + 2

        if (mProgressTimer != null) {
            mProgressTimer = null
        }

        var timeoutCallback = Runnable {
            clearCommandSentDialog()
            mProgressTimer = null
        }

        mProgressTimer = Handler()
        mProgressTimer!!.postDelayed(timeoutCallback, COMMAND_REQUEST_WAITING_MILLISECS)
    }

    private fun setupScheduleRadioButtons(parent: View) {
        val radioButtonNormal: AppCompatRadioButton = parent.findViewById(R.id.radio_normal)
        val radioButtonNoSchedule: AppCompatRadioButton = parent.findViewById(R.id.radio_no_schedule)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonNormal)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonNoSchedule)

        // One listener serves both buttons: the clicked view decides the mode, "1" for the normal
        // button and "0" for no schedule, the same codes updateScheduleMode reads.
        var radioButtonListener1  = View.OnClickListener {
            var device = mDevice
            if (device != null) {
                device.doNotUpdate(1)

                var mode = if (it == radioButtonNormal) { "1" } else { "0" }
                // The mode is stored on the local device before the command is sent, so a redraw
                // before the reply still shows the user's choice.
                device.setThermoScheduleSetting(mode)

                // The server receives the mode as an integer, 1 or 0.
                ThermostatController.doSetScheduleMode(mode.toInt(), this, SetScheduleModeResponseListener(this, true), SetScheduleModeErrorListener(this,
                        true, HomePortalCommands.DEVICE_THERMOSTAT), false, device = device!!)

                showProgress()
            }
        }

        radioButtonNormal.setOnClickListener(radioButtonListener1)
        radioButtonNoSchedule.setOnClickListener(radioButtonListener1)
    }

    /**
     * Redraws the slider thumb, temperature, schedule and power state from the current mDevice.
     */
    private  fun updateAllViews() {
        updateThumbsWithSetpoint()
        updateCurrentTemp()

        updateScheduleMode()
        mDevice?.let { checkDevicePower(it) }
    }

    private fun updateScheduleMode() {
        var device = mDevice
        if (device != null) {
            // A setting other than "1" or "0" leaves the radio group as it was.
            if (device.getThermoScheduleSetting() == "1") {
                mScheduleRadioGroup.check(R.id.radio_normal)
            } else if (device.getThermoScheduleSetting() == "0") {
                mScheduleRadioGroup.check(R.id.radio_no_schedule)
            }
        }
    }

    private  fun updateCurrentTemp() {
        val device = mDevice
        if (device != null) {
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(device, device.getTemperature(), resources)
        }
    }

    /**
     * The stored setpoint is Celsius in hundredths. In Fahrenheit mode it is converted: 2000
     * becomes 9 × 2000 / 5 + 3200 = 6800, labelled 68.0.
     */
    private fun updateThumbsWithSetpoint() {
        var device = mDevice
        if (device != null) {
            val selectedDeviceSetpoint = device.getThermoSetpointHeat().toFloat()
            if (GlobalInfo.sTempertureFormat == "F") {
                val selectedDeviceSetpointToFarenheit = 9 * selectedDeviceSetpoint / 5 + 3200 // Convert saved Celsius to Farenheit
                mSlider.setLowerThumbValue(selectedDeviceSetpointToFarenheit)

                // The Fahrenheit label rounds with roundSetPoint and the Celsius label with
                // roundSetPoint2, matching the rounding used while dragging.
                mSlider.setLowerThumbString((ThermostatController.roundSetPoint(selectedDeviceSetpointToFarenheit).toFloat()/100).toString())
            } else {
                mSlider.setLowerThumbValue(selectedDeviceSetpoint)
                mSlider.setLowerThumbString((ThermostatController.roundSetPoint2(selectedDeviceSetpoint).toFloat()/100).toString())
            }
        }
    }

    private fun setupVerticalSeekbar() {
        // Only the lower thumb is used, as a single setpoint.
        mSlider.setShowLowerThumb(true)
        mSlider.setShowUpperThumb(false)
        updateThumbsWithSetpoint()
        val seekBarListener = object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {
            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {
            }

            // Dragging updates only the label; no command is sent until the thumb is released.
            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {
                if (GlobalInfo.sTempertureFormat == "F") {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue).toFloat()/100).toString())
                } else {
                    mSlider.setLowerThumbString((ThermostatController.roundSetPoint2(thumbValue).toFloat()/100).toString())
                }
            }

            // On release the rounded value is sent. Fahrenheit values are first mapped back to
            // Celsius by mapRadiatorValuetoCelsius. The Celsius branch also stores the rounded
            // value on the local device before sending.
            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                var device = mDevice
                if (device != null) {
                    device.doNotUpdate(1)
                    if (GlobalInfo.sTempertureFormat == "F") {
                        mSlider.setLowerThumbString((ThermostatController.roundSetPoint(thumbValue).toFloat() / 100).toString())
                        doRadiatorSetpoint(device, true, ThermostatController.mapRadiatorValuetoCelsius(ThermostatController.roundSetPoint(thumbValue)).toString())
                    } else {
                        device.setThermoSetpointHeat(ThermostatController.roundSetPoint2(thumbValue).toString())
                        doRadiatorSetpoint(device, true, ThermostatController.roundSetPoint2(thumbValue).toString())
                    }
                }
            }
        }
        mSlider.setOnThumbActionListener(seekBarListener)
    }

    /**
     * onOrOff picks thermo_mode "4" for true or "0" for false; this fragment always passes true.
     * The setpoint string is sent unchanged.
     */
    private fun doRadiatorSetpoint(device: Device, onOrOff: Boolean, thermoSetPoint: String) {
        var thermoMode: String
        if (onOrOff) {
            thermoMode = "4"
        } else {
            thermoMode = "0"
        }

        val params = JSONObject()
        try {
            params.put("area", device.getArea().toInt())
            params.put("zone", device.getZone().toInt())
            params.put("device_id", device.getSid())
            params.put("mode", "P")

            params.put("thermo_mode", thermoMode)
            params.put("thermo_setpoint", thermoSetPoint)
        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.DEVICE_THERMOSTAT, GlobalInfo.sToken, params, DEVICE_THERMOSTATResponseListener(this, true), DEVICE_THERMOSTATErrorListener(this, true, HomePortalCommands.DEVICE_THERMOSTAT), false, null)
        // The dialog opens after the request has been queued and closes on the listener's next
        // callback or on timeout.
        showProgress()
    }

    /**
     * A reply only gets checked for a server error, which is shown as a toast; the views are
     * updated by the data listener, not here.
     */
    private class SetScheduleModeResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    class SetScheduleModeErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val errorString = volleyError.toString()

            // Only a Volley timeout, matched by the error's text, gets a dialog here; this method
            // does nothing for other errors.
            if (errorString == "com.android.volley.TimeoutError") {
                var builder: AlertDialog.Builder? = null
                builder = AlertDialog.Builder(referencedFragment.context)
                builder!!.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok
                ) { dialog, which -> }
                builder.setOnCancelListener { }

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                // Added to the fragment's mDialogs list so the fragment keeps a reference to every
                // dialog it opened.
                referencedFragment.mDialogs.add(dialog)

                dialog.show()
            }
        }
    }

    private class DEVICE_THERMOSTATResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    class DEVICE_THERMOSTATErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The cast holds because this fragment creates this listener only for its own
            // requests.
            val fragment = referencedFragment as RadiatorDetailFragment

            // Refresh the device so the view reflects its actual state
            val deviceParams = JSONObject()
            try {
                deviceParams.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Asks for fresh data for this device through the shared listener, so a rejected
            // setpoint is replaced by the server's value on the slider.
            DevicesCenter.getInstace().requestDataUpdate(deviceParams, referencedFragment, fragment.mDevicesCenterListener!!, false)

            val errorString = volleyError.toString()

            if (errorString == "com.android.volley.TimeoutError") {
                var builder: AlertDialog.Builder? = null
                builder = AlertDialog.Builder(fragment.context)
                builder!!.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok
                ) { dialog, which -> }
                builder.setOnCancelListener { }

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                // Kept in mDialogs like the schedule timeout dialog.
                referencedFragment.mDialogs.add(dialog)

                dialog.show()
            }
        }
    }

        /**
         * The detail block is shown only while the device reports it is switched on; otherwise the
         * power-off block replaces it.
         */
        private fun checkDevicePower(device: Device) {
        if (device.isSwitchedOn()) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }
}
