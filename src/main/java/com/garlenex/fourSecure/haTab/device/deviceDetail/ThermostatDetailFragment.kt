/*
 * Shows one thermostat and sends changes to it: a two-thumb vertical slider edits the heat and
 * cool setpoints, and four radio groups edit the mode, fan, schedule and remote settings. Each
 * control first writes the new value into the cached Device. It then sends a command through
 * ThermostatController, with listeners that check the response and, on error, ask DevicesCenter to
 * refresh this device. Slider releases are debounced: a short timer task reads the slider and the
 * checked mode, sends the setpoints and shows a progress dialog. Update callbacks clear that
 * dialog, or it clears itself after 20 seconds. Device data comes from DevicesCenter and from
 * websocket "DEVICE_STATUS" pushes, and both feed one listener that redraws every control through
 * updateAllViews. Setpoints are hundredths of a degree: the Device holds Celsius, and the slider
 * shows Fahrenheit when the global format is "F".
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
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
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Uses mDevicesCenterListener, mDialogCount, mDialogs and the command-sent dialog helpers from
 * PollingCommandFragment; mSlider, mModeRadioGroup and mDevice are also read by the delayed
 * command task and the response listeners.
 */
class ThermostatDetailFragment : PollingCommandFragment() {
    /**
     * Looked up by mDeviceID and looked up again after each successful control update; it can be
     * null for an unknown id, and the click and update handlers check it before use.
     */
    var mDevice: Device? = null

    /**
     * Delay in milliseconds between releasing a slider thumb and sending the setpoint; pressing a
     * thumb within this window cancels the pending send.
     */
    private val COMMAND_REQUEST_DELAY_MILLISECS:Long = 20
    /**
     * Created by delayedTimerEvent when missing, and cancelled and cleared by OnThumbDown and
     * onPause.
     */
    private var mDelayCommandTimer: Timer? = null

    /**
     * Decides the slider ranges, the Celsius-to-Fahrenheit display conversion and whether the
     * thumb gap is 400 or 200.
     */
    internal var mIsTemperatureF: Boolean = false
    /**
     * Set by newInstance and read again from the "device_id" argument in onCreateView, so a
     * fragment rebuilt through its no-arg constructor still finds its device.
     */
    private var mDeviceID: String = ""
    /**
     * 20 000 ms, the time after which showProgress clears the command-sent dialog by itself.
     */
    private val COMMAND_REQUEST_WAITING_MILLISECS:Long = 20 * 1000

    var mProgressTimer: Handler? = null

    /**
     * Lower thumb is the heat setpoint and upper thumb the cool setpoint, both in hundredths of a
     * degree on the displayed scale.
     */
    internal lateinit var mSlider: VerticalSeekbar_2Thumbs
    private lateinit var mTemperatureTextView: TextView
    internal lateinit var mModeRadioGroup: RadioGroup
    private lateinit var mFanRadioGroup: RadioGroup
    private lateinit var mScheduleRadioGroup: RadioGroup
    private lateinit var mRemoteRadioGroup: RadioGroup

    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View
    internal lateinit var mBindButton: ImageView

    companion object {
        /**
         * The id goes both into the field and into the arguments bundle; only the bundle survives
         * when the system recreates the fragment.
         */
        fun newInstance(deviceID: String): ThermostatDetailFragment {
            val fragment = ThermostatDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }

            return fragment
        }

        /** The Celsius setpoint the slider's [thumbValue] is sent as, and kept as. */
        private fun sentSetpoint(thumbValue: Float): Int = if (GlobalInfo.sTempertureFormat == "F") {
            // Used by the response listeners, so the Device stores a value rounded and converted
            // the same way the timer task sent it.
            ThermostatController.convertFtoC(ThermostatController.roundSetPoint(thumbValue))
        } else {
            ThermostatController.roundSetPoint(thumbValue)
        }
    }

    init {
        // Read once, at construction; the delayed task and sentSetpoint read
        // GlobalInfo.sTempertureFormat again on each call.
        mIsTemperatureF = if (GlobalInfo.sTempertureFormat == "F") true else false
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Falls back to the field when there are no arguments or no "device_id" entry.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        // Returns null for an id DevicesCenter does not know; later code checks mDevice before
        // most uses.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // This one listener is given to the initial DevicesCenter request, to the websocket
        // registration in onResume and to both error listeners' refresh requests.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {

            }

            // A control update clears the command-sent dialog, fetches the device again by id and
            // redraws every control from it.
            override fun onDataUpdatedSuccessfulForControl() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }

                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateAllViews()
            }

            // On failure only the dialog is cleared; the controls keep whatever the last click
            // wrote into mDevice.
            override fun onDataUpdatedFailed() {
                clearCommandSentDialog()
                if (mProgressTimer != null) {
                    mProgressTimer = null
                }
            }
        }

        // Requests device data with null params; results come back through mDevicesCenterListener.
        DevicesCenter.getInstace().requestDataUpdate(null, this,
                mDevicesCenterListener!!,
                false)

        val v = inflater!!.inflate(R.layout.fragment_thermostat_detail, container, false)

        mTemperatureTextView = v.findViewById<TextView>(R.id.temp_text_view)
        mPowerOffBlock = v.findViewById<View>(R.id.power_off_block)
        mDeviceDetailBlock = v.findViewById<View>(R.id.device_detail_blcok)

        mSlider = v.findViewById<VerticalSeekbar_2Thumbs>(R.id.seekBar)

        // Initial range for auto and away: 900–3200 means 9.00–32.00 °C. updateThumbsWithSetpoint
        // narrows the range for heat and cool.
        if (mIsTemperatureF) {
            mSlider.setMinValue(4900)
            mSlider.setMaxValue(8900)
        } else {
            mSlider.setMinValue(900)
            mSlider.setMaxValue(3200)
        }

        // Setting up the thumb listener and redrawing wait for the first global layout, when the
        // slider has been laid out; removing the listener first keeps later layout passes from
        // repeating this.
        mSlider.getViewTreeObserver().addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Ensure you call it only once :
                mSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                setupVerticalSeekbar()
                updateAllViews()
            }
        })

        mBindButton = v.findViewById(R.id.remote_binding)
        mBindButton.setOnClickListener {
            // Opens the remote binding screen for this device id; the button is visible only while
            // remote mode is on.
            startNewActivity(false, ThermostatBindingActivity.newIntent(this@ThermostatDetailFragment.context, mDeviceID))
        }

        // All four groups are bound before updateAllViews below, because it checks buttons in each
        // of them.
        mModeRadioGroup = v.findViewById(R.id.radio_group)
        setupModeRadioButtons(v)

        mFanRadioGroup =  v.findViewById<RadioGroup>(R.id.fan_radio_group)
        setupFanRadioButtons(v)

        mScheduleRadioGroup = v.findViewById(R.id.schedule_radio_group)
        setupScheduleRadioButtons(v)

        mRemoteRadioGroup = v.findViewById(R.id.remote_radio_group)
        setupRemoteRadioButtons(v)

        // Draws from the current mDevice; it runs again after the first layout and after each
        // control update.
        updateAllViews()

        return v
    }

    override fun onResume() {
        super.onResume()

        // Websocket "DEVICE_STATUS" pushes go to the same listener as DevicesCenter updates, keyed
        // by this class name so onPause can remove it.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()

        // Cancelling drops a setpoint send still waiting in its 20 ms window, so no command starts
        // after the fragment pauses.
        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.cancel()
            mDelayCommandTimer = null
        }

        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS",
                javaClass.toString())
    }

    private fun setupModeRadioButtons(parent: View) {
        val radioButtonListener: View.OnClickListener

        val radioButtonAuto: RadioButton
        val radioButtonHeat: RadioButton
        val radioButtonCool: RadioButton
        val radioButtonAway: RadioButton

        radioButtonAuto = parent.findViewById<RadioButton>(R.id.radio_auto)
        radioButtonHeat = parent.findViewById<RadioButton>(R.id.radio_heat)
        radioButtonCool = parent.findViewById<RadioButton>(R.id.radio_cool)
        radioButtonAway = parent.findViewById<RadioButton>(R.id.radio_away)

        // Type "100" devices offer only heat and cool; other types also get auto and away.
        if (mDevice?.getTypeID() == "100") {
            radioButtonAuto.setVisibility(View.GONE)
            radioButtonAway.setVisibility(View.GONE)
        } else {
            radioButtonAuto.setVisibility(View.VISIBLE)
            radioButtonAway.setVisibility(View.VISIBLE)
        }

        radioButtonListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    // Every control handler here calls doNotUpdate(1) on the device before
                    // changing its fields.
                    mDevice!!.doNotUpdate(1)

                    // Mode codes: auto "1", heat "4", cool "3" and away "240"; updateCurrentMode
                    // maps the same codes back to buttons.
                    val mode = if (view == radioButtonAuto) {
                        "1"
                    } else if (view == radioButtonHeat) {
                        "4"
                    } else if (view == radioButtonCool) {
                        "3"
                    } else {
                        "240"
                    }

                    mDevice!!.setThermoMode(mode)

                    // Before switching to auto, heat is kept at least 200 below cool in the stored
                    // Celsius values; for example cool 2300 and heat 2250 give heat 2100. Away
                    // applies the same rule to the away setpoints.
                    if (view == radioButtonAuto) {
                        var coolSetPoint:Float = mDevice!!.getThermoSetpointCool().toFloat()
                        var heatSetPoint:Float = mDevice!!.getThermoSetpointHeat().toFloat()

                        if (coolSetPoint - heatSetPoint < 200) {
                            heatSetPoint = coolSetPoint - 200
                            mDevice!!.setThermoSetpointHeat(heatSetPoint.toInt().toString())
                        }
                    } else if (view == radioButtonAway) {
                        var coolSetPoint:Float = mDevice!!.getThermoSetpointCoolAway().toFloat()
                        var heatSetPoint:Float = mDevice!!.getThermoSetpointHeatAway().toFloat()

                        if (coolSetPoint - heatSetPoint < 200) {
                            heatSetPoint = coolSetPoint - 200
                            mDevice!!.setThermoSetpointHeatAway(heatSetPoint.toInt().toString())
                        }
                    }

                    // The response listener only checks for a server error; the error listener
                    // refreshes this device and shows a dialog on timeout.
                    ThermostatController.doChangeMode(mode, this@ThermostatDetailFragment,
                            ModeResponseListener(this@ThermostatDetailFragment, true),
                            ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            true, mDevice!!)

                    // By the time onClick runs, the clicked RadioButton is already checked, so the
                    // slider is redrawn with the new mode's range and thumbs.
                    updateThumbsWithSetpoint()
                }
            }
        }

        radioButtonAuto.setOnClickListener(radioButtonListener)
        radioButtonHeat.setOnClickListener(radioButtonListener)
        radioButtonCool.setOnClickListener(radioButtonListener)
        radioButtonAway.setOnClickListener(radioButtonListener)
    }

    private fun setupFanRadioButtons(parent: View) {
        val radioButtonListener:View.OnClickListener
        val radioButtonAuto: AppCompatRadioButton
        val radioButtonOn: AppCompatRadioButton
        val fanBlock: RelativeLayout

        fanBlock = parent.findViewById(R.id.fan_control)
        // Type "100" hides the fan block and shows the remote block instead, in
        // setupRemoteRadioButtons.
        if (mDevice?.getTypeID() == "100") {
            fanBlock.visibility = View.GONE
        } else {
            fanBlock.visibility = View.VISIBLE
        }

        radioButtonAuto = parent.findViewById<AppCompatRadioButton>(R.id.radio_fan_auto)
        radioButtonOn = parent.findViewById<AppCompatRadioButton>(R.id.radio_fan_on)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonAuto)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)

        radioButtonListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)

                    // Fan codes: auto "0", on "1"; the same string is stored and then sent as an
                    // Int.
                    val mode = if (view == radioButtonAuto) {
                        "0"
                    } else {
                        "1"
                    }

                    mDevice!!.setThermoFanMode(mode)
                    ThermostatController.doSetFanMode(mode.toInt(), this@ThermostatDetailFragment,
                            ModeResponseListener(this@ThermostatDetailFragment, true),
                            ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            true, mDevice!!)
                }
            }
        }

        radioButtonAuto.setOnClickListener(radioButtonListener)
        radioButtonOn.setOnClickListener(radioButtonListener)
    }

    private fun setupScheduleRadioButtons(parent: View) {
        val radioButtonListener:View.OnClickListener
        val radioButtonRun: AppCompatRadioButton
        val radioButtonOff: AppCompatRadioButton

        radioButtonRun = parent.findViewById<AppCompatRadioButton>(R.id.radio_run)
        radioButtonOff = parent.findViewById<AppCompatRadioButton>(R.id.radio_off)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonRun)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        radioButtonListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)

                    // Schedule codes: run "1", off "0".
                    val mode = if (view == radioButtonRun) {
                        "1"
                    } else {
                        "0"
                    }

                    mDevice!!.setThermoScheduleSetting(mode)
                    ThermostatController.doSetScheduleMode(mode.toInt(), this@ThermostatDetailFragment,
                            ModeResponseListener(this@ThermostatDetailFragment, true),
                            ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            true, mDevice!!)
                }
            }
        }

        radioButtonRun.setOnClickListener(radioButtonListener)
        radioButtonOff.setOnClickListener(radioButtonListener)
    }

    private fun setupRemoteRadioButtons(parent: View) {
        val radioButtonListener:View.OnClickListener
        val radioButtonOn: AppCompatRadioButton
        val radioButtonOff: AppCompatRadioButton
        val remoteBlock: RelativeLayout

        remoteBlock = parent.findViewById(R.id.remote_control)
        // Only type "100" shows the remote block, the opposite of the mode and fan rules above.
        if (mDevice?.getTypeID() == "100") {
            remoteBlock.visibility = View.VISIBLE
        } else {
            remoteBlock.visibility = View.GONE
        }

        radioButtonOn = parent.findViewById<AppCompatRadioButton>(R.id.radio_remote_on)
        radioButtonOff = parent.findViewById<AppCompatRadioButton>(R.id.radio_remote_off)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOn)
        UIHelper.tintAppcomapRadioButtonForAPILess21(radioButtonOff)

        radioButtonListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)

                    // Bind button is visible while remote is on, as in updateRemoteMode.
                    val mode = if (view == radioButtonOn) {
                        mBindButton.visibility = View.VISIBLE
                        "1"
                    } else {
                        mBindButton.visibility = View.GONE
                        "0"
                    }

                    mDevice!!.setThermoRemote(mode)
                    ThermostatController.doSetRemoteMode(mode.toInt(), this@ThermostatDetailFragment,
                            ModeResponseListener(this@ThermostatDetailFragment, true),
                            ModeErrorListener(this@ThermostatDetailFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                            true, mDevice!!)
                }
            }
        }

        radioButtonOn.setOnClickListener(radioButtonListener)
        radioButtonOff.setOnClickListener(radioButtonListener)
    }

    private fun updateAllViews(){
        // The mode must be set before updateThumbsWithSetpoint, which picks the slider layout from
        // the checked mode button.
        updateCurrentMode()
        updateCurrentTemp()
        updateThumbsWithSetpoint()
        updateFanMode()
        updateScheduleMode()
        updateRemoteMode()
        // Power state decides whether the detail block or the power-off block is shown.
        mDevice?.let { checkDevicePower(it) }
    }

    private fun updateFanMode(){
        if (mDevice != null) {
            // Values other than "1" and "0" leave the group's selection unchanged.
            if (mDevice!!.getThermoFanMode() == "1") {
                mFanRadioGroup.check(R.id.radio_fan_on)
            } else if (mDevice!!.getThermoFanMode() == "0") {
                mFanRadioGroup.check(R.id.radio_fan_auto)
            }
        }
    }

    private fun updateScheduleMode(){
        if (mDevice != null) {
            // As with the fan, any value other than "1" or "0" leaves the selection as it was.
            if (mDevice!!.getThermoScheduleSetting() == "1") {
                mScheduleRadioGroup.check(R.id.radio_run)
            } else if (mDevice!!.getThermoScheduleSetting() == "0") {
                mScheduleRadioGroup.check(R.id.radio_off)
            }
        }
    }

    private fun updateRemoteMode(){
        if (mDevice != null) {
            // Non-"100" devices never touch the remote group; for "100", any value except "1"
            // counts as off.
            if (mDevice!!.getTypeID() == "100") {
                if (mDevice!!.getThermoRemote() == "1") {
                    mRemoteRadioGroup.check(R.id.radio_remote_on)
                    mBindButton.visibility = View.VISIBLE
                } else {
                    mRemoteRadioGroup.check(R.id.radio_remote_off)
                    mBindButton.visibility = View.GONE
                }
            }
        }
    }

    private fun updateCurrentMode(){
        if (mDevice != null) {
            val thermoMode = mDevice!!.getThermoMode()

            // A null or unknown mode leaves the selection unchanged; with no button checked,
            // updateThumbsWithSetpoint then draws nothing.
            if (thermoMode != null) {
                when (thermoMode) {
                    "1" -> mModeRadioGroup.check(R.id.radio_auto)
                    "3" -> mModeRadioGroup.check(R.id.radio_cool)
                    "4" -> mModeRadioGroup.check(R.id.radio_heat)
                    "240" -> mModeRadioGroup.check(R.id.radio_away)
                }
            }
        }
    }

    private fun updateCurrentTemp(){
        if (mDevice != null) {
            // Number formatting and the unit label are left to UIHelper.
            mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, mDevice!!.getTemperature(), resources)
        }
    }

    /**
     * Redraws the slider for the checked mode. In Fahrenheit each stored Celsius value becomes
     * 3200 + 9x/5; for example 2000 (20.00 °C) becomes 6800 (68.00 °F). Thumb labels show
     * roundSetPoint(value)/100 by Int division, so a rounded 2150 is labelled "21".
     */
    private fun updateThumbsWithSetpoint(){
        if (mDevice != null) {
            val checkedId = mModeRadioGroup.getCheckedRadioButtonId()

            // getCheckedRadioButtonId gives -1 when no button is checked, and then no branch runs.
            when (checkedId) {
                R.id.radio_auto -> {
                    var coolSetPoint:Float = mDevice!!.getThermoSetpointCool().toFloat()
                    var heatSetPoint:Float = mDevice!!.getThermoSetpointHeat().toFloat()

                    if (mIsTemperatureF) {
                        mSlider.setMinValue(4900)
                        mSlider.setMaxValue(8900)
                        coolSetPoint = 3200 + (9 * coolSetPoint)/5
                        heatSetPoint = 3200 + (9 * heatSetPoint)/5
                    } else {
                        mSlider.setMinValue(900)
                        mSlider.setMaxValue(3200)
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)
                    mSlider.setUpperThumbValue(coolSetPoint)
                    mSlider.setUpperThumbString(
                            (ThermostatController.roundSetPoint(coolSetPoint)/100).toString())


                    // The gap check works on displayed-scale values: if heat is less than 200
                    // below cool, it moves to cool minus 200 and is written back to the Device,
                    // passed through convertFtoC when in Fahrenheit.
                    if (coolSetPoint - heatSetPoint < 200) {
                        heatSetPoint = coolSetPoint - 200
                        mDevice!!.setThermoSetpointHeat((if (mIsTemperatureF) ThermostatController.convertFtoC(heatSetPoint.toInt()) else heatSetPoint.toInt()).toString())
                    }

                    mSlider.setLowerThumbValue(heatSetPoint)
                    mSlider.setLowerThumbString(
                            (ThermostatController.roundSetPoint(heatSetPoint)/100).toString())


                }
                R.id.radio_heat -> {
                    var heatSetPoint:Float = mDevice!!.getThermoSetpointHeat().toFloat()

                    // Heat mode: range 4900–8500 in Fahrenheit or 900–3000 in Celsius, with only
                    // the lower thumb shown.
                    if (mIsTemperatureF) {
                        mSlider.setMinValue(4900)
                        mSlider.setMaxValue(8500)

                        heatSetPoint = 3200 + (9 * heatSetPoint)/5

                    } else {
                        mSlider.setMinValue(900)
                        mSlider.setMaxValue(3000)
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(false)

                    mSlider.setLowerThumbValue(heatSetPoint)
                    mSlider.setLowerThumbString(
                            (ThermostatController.roundSetPoint(heatSetPoint)/100).toString())

                }
                R.id.radio_cool -> {
                    var coolSetPoint:Float = mDevice!!.getThermoSetpointCool().toFloat()

                    // Cool mode: range 5300–8900 in Fahrenheit or 1100–3200 in Celsius, with only
                    // the upper thumb shown.
                    if (mIsTemperatureF) {
                        mSlider.setMinValue(5300)
                        mSlider.setMaxValue(8900)

                        coolSetPoint = 3200 + (9 * coolSetPoint)/5
                    } else {
                        mSlider.setMinValue(1100)
                        mSlider.setMaxValue(3200)
                    }

                    mSlider.setShowLowerThumb(false)
                    mSlider.setShowUpperThumb(true)

                    mSlider.setUpperThumbValue(coolSetPoint)
                    mSlider.setUpperThumbString(
                            (ThermostatController.roundSetPoint(coolSetPoint)/100).toString())

                }
                // Away uses the away setpoints and the full range, without the gap adjustment that
                // auto applies.
                R.id.radio_away -> {
                    var coolSetPoint:Float = mDevice!!.getThermoSetpointCoolAway().toFloat()
                    var heatSetPoint:Float = mDevice!!.getThermoSetpointHeatAway().toFloat()

                    if (mIsTemperatureF) {
                        mSlider.setMinValue(4900)
                        mSlider.setMaxValue(8900)
                        coolSetPoint = 3200 + (9 * coolSetPoint)/5
                        heatSetPoint = 3200 + (9 * heatSetPoint)/5

                    } else {
                        mSlider.setMinValue(900)
                        mSlider.setMaxValue(3200)
                    }

                    mSlider.setShowLowerThumb(true)
                    mSlider.setShowUpperThumb(true)

                    mSlider.setLowerThumbValue(heatSetPoint)
                    mSlider.setLowerThumbString(
                            (ThermostatController.roundSetPoint(heatSetPoint)/100).toString())

                    mSlider.setUpperThumbValue(coolSetPoint)
                    mSlider.setUpperThumbString(
                            (ThermostatController.roundSetPoint(coolSetPoint)/100).toString())

                }
            }

        }
    }

    /**
     * Called by the delayed task after each setpoint send. It shows the command-sent dialog, adds
     * 2 to mDialogCount and posts a runnable that clears the dialog 20 s later; update callbacks
     * may clear it sooner.
     */
    fun showProgress() {
        showCommandSentDialog()
        mDialogCount += 2

        if (mProgressTimer != null) {
            mProgressTimer = null
        }
        // Main looper, so the clearing runnable runs on the UI thread even though showProgress is
        // called from the timer task's thread.
        mProgressTimer = Handler(Looper.getMainLooper())

        mProgressTimer!!.postDelayed(object : Runnable {
            override fun run() {
                clearCommandSentDialog()
                mProgressTimer = null
            }
        }, COMMAND_REQUEST_WAITING_MILLISECS)
    }

    private fun setupVerticalSeekbar() {
        mSlider.setOnThumbActionListener(object : VerticalSeekbar_2Thumbs.OnDoubleThumbActionInterface {

            // Pressing a thumb cancels any pending delayed send, so in a quick series of drags
            // only the last release sends.
            override fun OnThumbDown(thumbIndex: Int, thumbValue: Float) {
                if (mDelayCommandTimer != null) {
                    mDelayCommandTimer!!.cancel()
                    mDelayCommandTimer = null
                }
            }


            // Index 0 is the upper (cool) thumb; any other index is the lower (heat) thumb. In
            // auto and away the dragged thumb cannot come within 400 (Fahrenheit) or 200 (Celsius)
            // of the other. For example, in Celsius with heat at 2000, dragging cool to a rounded
            // 2100 pins cool at 2200 and returns before the label update below.
            override fun OnThumbMove(thumbIndex: Int, thumbValue: Float) {
                if (mIsTemperatureF) {
                    // The mode is read from mDevice here, not from the radio group.
                    if (mDevice!!.getThermoMode() == "1"
                            || mDevice!!.getThermoMode() == "240") {
                        if (thumbIndex == 0) {
                            var heatTemp = mSlider.getLowerThumbValue()

                            if (ThermostatController.roundSetPoint(thumbValue) -
                                    heatTemp < 400) {
                                mSlider.setUpperThumbValue( heatTemp + 400)
                                mSlider.setUpperThumbString(
                                        (ThermostatController.roundSetPoint(heatTemp + 400)/100).toString())
                                return
                            }
                        } else {
                            var coolTemp = mSlider.getUpperThumbValue()

                            if (coolTemp - ThermostatController.roundSetPoint(thumbValue)
                                    < 400) {
                                mSlider.setLowerThumbValue(coolTemp - 400)
                                mSlider.setLowerThumbString(
                                        (ThermostatController.roundSetPoint(coolTemp - 400)/100).toString())
                                return
                            }
                        }
                    }
                } else {
                    if (mDevice!!.getThermoMode() == "1"
                            ||  mDevice!!.getThermoMode() == "240") {
                        if (thumbIndex == 0) {
                            var heatTemp = mSlider.getLowerThumbValue()

                            if (ThermostatController.roundSetPoint(thumbValue) -
                                    heatTemp < 200) {
                                mSlider.setUpperThumbValue( heatTemp + 200)
                                mSlider.setUpperThumbString(
                                        (ThermostatController.roundSetPoint(heatTemp + 200)/100).toString())
                                return
                            }
                        } else {
                            var coolTemp = mSlider.getUpperThumbValue()

                            if (coolTemp - ThermostatController.roundSetPoint(thumbValue)
                                    < 200) {
                                mSlider.setLowerThumbValue(coolTemp - 200)
                                mSlider.setLowerThumbString(
                                        (ThermostatController.roundSetPoint(coolTemp - 200)/100).toString())
                                return
                            }
                        }
                    }
                }

                // With no gap conflict, only the dragged thumb's label is refreshed.
                if (thumbIndex == 0) {
                    mSlider.setUpperThumbString(
                            (ThermostatController.roundSetPoint(thumbValue)/100).toString())

                } else {
                    mSlider.setLowerThumbString(
                            (ThermostatController.roundSetPoint(thumbValue)/100).toString())

                }
            }

            // Release snaps the thumb to roundSetPoint(thumbValue) and schedules the send with the
            // raw thumbValue. Heat and cool modes send that value; auto and away send both thumb
            // positions instead.
            override fun OnThumbUp(thumbIndex: Int, thumbValue: Float) {
                var thvalue = ThermostatController.roundSetPoint(thumbValue).toFloat()

                if (thumbIndex == 0) {
                    mSlider.setUpperThumbValue(thvalue)
                } else {
                    mSlider.setLowerThumbValue(thvalue)
                }

                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    delayedTimerEvent(thumbValue)
                }
            }
        })
    }

    /**
     * One Timer is reused until it is cancelled; Timer(false) gives it a non-daemon thread.
     */
    private fun delayedTimerEvent(thumbValue: Float) {
        if (mDelayCommandTimer == null) {
            mDelayCommandTimer = Timer(false)
        }

        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.schedule(DelayedCommandTimerTask(this, thumbValue),
                    COMMAND_REQUEST_DELAY_MILLISECS)
        }
    }

    /**
     * Runs on the Timer's thread 20 ms after a thumb release. It holds the fragment weakly, so a
     * pending task does not keep the fragment alive, and it does nothing once the fragment is
     * gone, not added, or has no device.
     */
    private class DelayedCommandTimerTask(fragment: ThermostatDetailFragment, private val mThumbValue: Float) : TimerTask() {
        private val mThisWeakRef: WeakReference<ThermostatDetailFragment> =
                WeakReference(fragment)

        override fun run() {
            Looper.prepare()

            val fragment = mThisWeakRef.get()
            if (fragment != null && fragment.isAdded && fragment.mDevice != null) {
                var upperThumbValue = 0f
                var lowerThumbValue = 0f

                if (fragment.mDevice != null) {
                    fragment.mDevice!!.doNotUpdate(1)
                }

                upperThumbValue = fragment.mSlider.getUpperThumbValue()
                lowerThumbValue = fragment.mSlider.getLowerThumbValue()

                val checkedId = fragment.mModeRadioGroup.getCheckedRadioButtonId()

                // The mode comes from the button checked when the task runs: auto and away send
                // both thumbs, heat and cool send only the released value.
                when (checkedId) {
                    R.id.radio_auto, R.id.radio_away -> {
                        // Lower thumb is sent as heat and upper thumb as cool, each rounded and
                        // passed through convertFtoC when the global format is "F"; checkedId goes
                        // to the response listener so it knows which Device fields to store.
                        ThermostatController.doSetBothSetpoint(

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    ThermostatController.convertFtoC(ThermostatController.roundSetPoint(lowerThumbValue))
                                } else {
                                    ThermostatController.roundSetPoint(lowerThumbValue)
                                },

                                if (GlobalInfo.sTempertureFormat == "F") {
                                    ThermostatController.convertFtoC(ThermostatController.roundSetPoint(upperThumbValue))
                                } else {
                                    ThermostatController.roundSetPoint(upperThumbValue)
                                },

                                fragment!!,
                                RADIO_AUTO_AWAYResponseListener(fragment, true, checkedId),
                                RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                                false, fragment.mDevice!!)
                        // Each of the three sends is followed by the progress dialog.
                        fragment.showProgress()
                    }
                    R.id.radio_heat -> {
                        ThermostatController.doSetHeatSetpoint(
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))
                                } else {
                                    ThermostatController.roundSetPoint(mThumbValue)
                                },
                                fragment,
                                RADIO_HeatResponseListener(fragment, true, mThumbValue),
                                RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                                false, fragment.mDevice!!)
                        fragment.showProgress()
                    }
                    R.id.radio_cool -> {
                        ThermostatController.doSetCoolSetpoint(
                                if (GlobalInfo.sTempertureFormat == "F") {
                                    ThermostatController.convertFtoC(ThermostatController.roundSetPoint(mThumbValue))
                                } else {
                                    ThermostatController.roundSetPoint(mThumbValue)
                                },
                                fragment,
                                RADIO_CoolResponseListener(fragment, true, mThumbValue),
                                RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                                false, fragment.mDevice!!)
                        fragment.showProgress()
                    }
                }
            }
        }
    }

    /**
     * Callers pass a non-null device; the !! throws otherwise.
     */
    private fun checkDevicePower(device: Device?) {
        if (device!!.isSwitchedOn()) {
            mPowerOffBlock.visibility = View.GONE
            mDeviceDetailBlock.visibility = View.VISIBLE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    /**
     * Used for mode, fan, schedule and remote commands; it only checks the response for a server
     * error.
     */
    private class ModeResponseListener(outerclass: CommandFragment, mShowProgressDialog:Boolean)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * On any error it asks DevicesCenter to refresh this device id through mDevicesCenterListener,
     * so the controls can be redrawn from fresh data instead of the values the click handler wrote
     * locally.
     */
    internal class ModeErrorListener(outerclass: CommandFragment, mShowProgressDialog:Boolean, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The cast holds because every listener shown here is built with this fragment.
            val thisFragment = referencedFragment as ThermostatDetailFragment
            val params = JSONObject()

            try {
                params.put("deviceId", thisFragment.mDeviceID)
            } catch (e2: JSONException) {
                Helper.logExecptionStackTrace(e2)
            }

            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment,
                    thisFragment.mDevicesCenterListener!!,
                    false)

            // The dialog appears only when toString() equals the class name exactly;
            // Throwable.toString appends ": message" when a message is set, so a TimeoutError
            // carrying a message shows no dialog.
            var cause:String = volleyError.toString()
            if (cause.toString().equals("com.android.volley.TimeoutError")) {
                val alertDialogBuilder: AlertDialog.Builder =
                        AlertDialog.Builder(referencedFragment.context)

                alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)

                alertDialogBuilder.setPositiveButton(R.string.v2_ok, ThermostatDetailFragmentModeErrorListenerOnErrorExecuteClosure)
                alertDialogBuilder.setOnCancelListener(ThermostatDetailFragmentModeErrorListenerOnErrorExecuteClosure2)

                val dialog = alertDialogBuilder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                // The dialog is tracked in the inherited mDialogs list before being shown.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Reads the slider when the response arrives, not when the command was sent, so a thumb moved
     * in between changes what is stored; values pass through sentSetpoint before being written to
     * the fields that mCheckID selects.
     */
    private class RADIO_AUTO_AWAYResponseListener(outerclass: CommandFragment, mShowProgressDialog:Boolean,
                                                  private val mCheckID: Int)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            // Nothing is stored when the server reports an error or the fragment is no longer
            // added.
            if (result) {
                val fragment = referencedFragment as ThermostatDetailFragment

                if (fragment.isAdded) {
                    if (fragment.mDevice != null) {
                        var upperThumbValue = fragment.mSlider.getUpperThumbValue()
                        var lowerThumbValue = fragment.mSlider.getLowerThumbValue()
                        val coolSetPoint = sentSetpoint(upperThumbValue)
                        val heatSetPoint = sentSetpoint(lowerThumbValue)

                        // The timer task builds this listener only in its auto and away branch;
                        // auto writes the normal setpoints and away writes the away ones.
                        when (mCheckID) {
                            R.id.radio_auto -> {
                                fragment.mDevice!!.setThermoSetpointCool(coolSetPoint.toString())

                                fragment.mDevice!!.setThermoSetpointHeat(heatSetPoint.toString())
                            }
                            R.id.radio_heat -> {
                                fragment.mDevice!!.setThermoSetpointHeat(heatSetPoint.toString())
                            }
                            R.id.radio_cool -> {
                                fragment.mDevice!!.setThermoSetpointCool(coolSetPoint.toString())
                            }
                            R.id.radio_away -> {
                                fragment.mDevice!!.setThermoSetpointCoolAway(coolSetPoint.toString())

                                fragment.mDevice!!.setThermoSetpointHeatAway(heatSetPoint.toString())
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Once the server accepts the command, stores the released thumb value as the heat setpoint,
     * rounded and converted as it was sent.
     */
    private class RADIO_HeatResponseListener(outerclass: CommandFragment, mShowProgressDialog:Boolean,
                                             private val mThumbValue: Float)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            if (result) {
                val fragment = referencedFragment as ThermostatDetailFragment

                if (fragment.isAdded) {
                    if (fragment.mDevice != null) {
                        fragment.mDevice!!.setThermoSetpointHeat(sentSetpoint(mThumbValue).toString())
                    }
                }
            }
        }
    }

    /**
     * Same as the heat listener, but for the cool setpoint.
     */
    private class RADIO_CoolResponseListener(outerclass: CommandFragment, mShowProgressDialog:Boolean,
                                             private val mThumbValue: Float)
        : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            if (result) {
                val fragment = referencedFragment as ThermostatDetailFragment

                if (fragment.isAdded) {
                    if (fragment.mDevice != null) {
                        fragment.mDevice!!.setThermoSetpointCool(sentSetpoint(mThumbValue).toString())
                    }
                }
            }
        }
    }

    /**
     * Same refresh and timeout handling as ModeErrorListener, used for the setpoint commands sent
     * by the delayed task.
     */
    internal class RADIOErrorListener(outerclass: CommandFragment, mShowProgressDialog:Boolean, mCommandName: String)
        : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val thisFragment = referencedFragment as ThermostatDetailFragment
            val params = JSONObject()

            try {
                params.put("deviceId", thisFragment.mDeviceID)
            } catch (e2: JSONException) {
                Helper.logExecptionStackTrace(e2)
            }

            // Refreshes this device so the controls can be redrawn from fresh data after a failed
            // setpoint command.
            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment,
                    thisFragment.mDevicesCenterListener!!,
                    false)

            var cause:String = volleyError.toString()
            if (cause.toString().equals("com.android.volley.TimeoutError")) {
                val alertDialogBuilder: AlertDialog.Builder =
                        AlertDialog.Builder(referencedFragment.context)

                alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)

                alertDialogBuilder.setPositiveButton(R.string.v2_ok, ThermostatDetailFragmentRADIOErrorListenerOnErrorExecuteClosure)
                alertDialogBuilder.setOnCancelListener(ThermostatDetailFragmentRADIOErrorListenerOnErrorExecuteClosure2)

                val dialog = alertDialogBuilder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }
}
