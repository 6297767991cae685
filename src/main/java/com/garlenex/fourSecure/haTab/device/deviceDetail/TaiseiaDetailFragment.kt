/*
 * Shows and edits a device's operating mode, temperature setpoint and fan speed, and keeps one
 * stored setting row per mode. onCreateView finds the device by its id, loads the stored row for
 * the device's current mode through initSetting, wires the mode tabs, slider and fan buttons, and
 * draws everything through updateAllViews. User edits write into both the Device object and the
 * stored TaiseiaSetting row. Network commands go out from the apply button and from
 * DelayedCommandTimerTask. Data-center refreshes and websocket DEVICE_STATUS events, registered
 * between onResume and onPause, redraw only room temperature and energy, and the nested Volley
 * listeners copy command results back into the device.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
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
import com.garlenex.fourSecure.haTab.device.TaiseiaController
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaDatabaseHandler
import com.garlenex.fourSecure.haTab.device.deviceDetail.TaiseiaDB.TaiseiaSetting
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class TaiseiaDetailFragment : PollingCommandFragment() {

    /**
     * Mode codes matching the strings "0" to "4" that the device's mode getter returns and the
     * mode click listener writes; mCurTaiseiaMode always holds one of them.
     */
    private var COOL_MODE = 0
    private val DRY_MODE = 1
    private val FAN_MODE = 2
    private val AUTO_MODE = 3
    private val HEAT_MODE = 4

    /**
     * Delay, two seconds, between delayedTimerEvent scheduling a DelayedCommandTimerTask and that
     * task running.
     */
    private val COMMAND_REQUEST_DELAY_MILLISECS = 2000L

    /**
     * Key for every device lookup and every stored-setting query.
     */
    private var mDeviceID = ""

    /**
     * Second slider shown in place of mTempSlider in fan and auto mode; onCreateView makes its
     * thumb fully transparent, so only the track shows.
     */
    private lateinit var mTempDisableSlider: SeekBar
    /**
     * Set to null in onPause and looked up again in onResume and on each data refresh; the null
     * checks around it guard the paused state. Not private, so the nested listener and task
     * classes can reach it.
     */
    var mDevice: Device? = null

    private lateinit var mTempSlider: SeekBar

    private lateinit var mRadioGroup: RadioGroup
    private lateinit var mFanTextview: TextView
    private lateinit var mAutoTextview: TextView
    private lateinit var mHeatTextview: TextView
    private lateinit var mCoolTextview: TextView
    private lateinit var mDryTextview: TextView

    /**
     * Mode last drawn by updateCurrentMode. The mode click listener compares against it to ignore
     * taps on the active mode, and updateFan and the timer task branch on it.
     */
    private var mCurTaiseiaMode: Int = 0

    /**
     * Fan speed 0 to 4 last picked through the fan radio group.
     */
    private var mCurFanspeed: Int = 0

    private lateinit var mNowTemperatureTextView: TextView
    private lateinit var mTemperatureTextView: TextView
    private var mFanTextView: TextView? = null
    private lateinit var mEnergyTitleTextView: TextView
    private lateinit var mEnergyTextView: TextView
    private lateinit var mEnergyUnitTextView: TextView

    private lateinit var mFanAutoBtn: RadioButton
    private lateinit var mFanOneBtn: RadioButton
    private lateinit var mFanTwoBtn: RadioButton
    private lateinit var mFanThreeBtn: RadioButton
    private lateinit var mFanFourBtn: RadioButton
    private lateinit var mApplyBtn: Button

    /**
     * Created on first use by delayedTimerEvent, then cancelled and dropped in onPause, which
     * discards any task still pending.
     */
    private var mDelayCommandTimer: Timer? = null

    private lateinit var mTaiseiaSettingDB: TaiseiaDatabaseHandler
    /**
     * Row for the device's current mode, loaded by initSetting. The slider, fan buttons,
     * updateSetPoint, updateFan, the apply button and RADIO_ResponseListener all dereference it
     * with !!, so initSetting must have run first.
     */
    private var mTaiseiaSettingData: TaiseiaSetting? = null

    /**
     * Order matters here: the database handler must exist before initSetting, the listener must be
     * assigned before requestDataUpdate is given it, and initSetting must run before
     * updateAllViews because updateSetPoint and updateFan read mTaiseiaSettingData.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mTaiseiaSettingDB = TaiseiaDatabaseHandler(context)

        // The argument wins over the field, so the id survives fragment recreation, when the field
        // is back to its empty default.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        val layoutToLoad = R.layout.fragment_taiseia_detail
        // Refreshes redraw only room temperature and energy, and leave the mode, setpoint and fan
        // controls as the user set them.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateCurrentTemp()
                updateEnergy()
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        // Requests fresh device data, with the listener above as the callback.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        // Inflate the layout for this fragment
        val v = inflater.inflate(layoutToLoad, container, false)

        setupModeRadioButtons(v)
        mTemperatureTextView = v.findViewById(R.id.temp_seekBar_value) as TextView
        mNowTemperatureTextView = v.findViewById(R.id.now_temp_text_view) as TextView

        mTempSlider = v.findViewById(R.id.temp_seekBar) as SeekBar
        mTempDisableSlider = v.findViewById(R.id.temp_seekBar_disable) as SeekBar
        mTempDisableSlider.thumb.alpha = 0
        mTemperatureTextView = v.findViewById(R.id.temp_seekBar_value) as TextView
        mFanAutoBtn = v.findViewById(R.id.fan_auto_btn) as RadioButton
        mFanOneBtn = v.findViewById(R.id.fan_one_btn) as RadioButton
        mFanTwoBtn = v.findViewById(R.id.fan_two_btn) as RadioButton
        mFanThreeBtn = v.findViewById(R.id.fan_three_btn) as RadioButton
        mFanFourBtn = v.findViewById(R.id.fan_four_btn) as RadioButton
        mApplyBtn = v.findViewById(R.id.apply_button) as Button

        mRadioGroup = v.findViewById(R.id.fan_speed_group) as RadioGroup

        mEnergyTextView = v.findViewById(R.id.energy_text_view) as TextView
        mEnergyTitleTextView = v.findViewById(R.id.energy_title) as TextView
        mEnergyUnitTextView = v.findViewById(R.id.engergy_unit_text_view) as TextView
        mEnergyTitleTextView.text = getString(R.string.v2_de_power_meter_total_usage)
        mEnergyUnitTextView.text = getString(R.string.v2_kilo_watt_hour)

        // With no device, no setting row is loaded, and the update methods below skip their bodies
        // because each one tests mDevice first.
        if (mDevice != null) {
            initSetting(mDevice!!.getTaiseiaMode())
        }

        setupSeekbar()
        updateAllViews()
        setupApplyButtons()

        // Attached only after updateAllViews, so the first programmatic check in updateFan does
        // not fire it. Later redraws do fire it, and the fan speed is then written back to the
        // device and the store.
        mRadioGroup.setOnCheckedChangeListener(mToggleListener)

        return v
    }

    /**
     * Fetches the device again because onPause set it to null.
     */
    override fun onResume() {
        super.onResume()
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Registered under this class's name so that onPause removes the same entry; DEVICE_STATUS
        // pushes reuse the data-center listener.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    /**
     * Stops pending delayed commands and websocket updates, and drops the device, so the mDevice
     * null checks in handlers that run later skip their work.
     */
    override fun onPause() {
        super.onPause()
        if (mDelayCommandTimer != null) {
            mDelayCommandTimer!!.cancel()
            mDelayCommandTimer = null
        }

        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())

        mDevice = null
    }

    /**
     * The button gets no listener if the device was missing at creation. A click sends the
     * device's current mode with the setpoint and fan speed stored for that mode, and hands the
     * device's current temperature to the response listener.
     */
    private fun setupApplyButtons(){

        if (mDevice != null) {

            mApplyBtn.setOnClickListener { view ->

                TaiseiaController.doSetSetPointAndFanSpeed(mDevice!!.getTaiseiaMode(), mTaiseiaSettingData!!.setpoint.toInt(), mTaiseiaSettingData!!.fanspeed.toInt(), this@TaiseiaDetailFragment,
                        RADIO_ResponseListener(this@TaiseiaDetailFragment, true, mDevice!!.getTaiseiaTemp().toInt()),
                        RADIOErrorListener(this@TaiseiaDetailFragment, true, HomePortalCommands.DEVICE_TAISEIA),
                        true, mDevice!!)

            }
        }
    }

    private fun setupSeekbar() {
        mTempSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every progress change is saved at once into the row for the current mode; progress 9
            // becomes setpoint "25", kept as a string.
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // slider progress is counted from 16 degrees
                val temp = i + 16
                mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, "" + temp, resources)
                mTaiseiaSettingData!!.setpoint = "" + temp
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                }
            }

            // On release, the device temperature is set to match the slider and all views are
            // redrawn. No command is sent here; the apply button sends it.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)

                    val temp = seekBar.progress + 16
                    mDevice!!.setTaiseiaTemp(temp.toString())
                    updateAllViews()
                }
            }
        })
    }

    /**
     * Each fan button writes its code, "0" to "4", to the device, copies it into the stored row
     * for the current mode and saves it, so every mode keeps its own fan choice. This also fires
     * when updateFan checks a button in code.
     */
    private val mToggleListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        when (checkedId) {
            R.id.fan_auto_btn -> {

                mDevice!!.setTaiseiaFan("0")
                mTaiseiaSettingData!!.fanspeed = mDevice!!.getTaiseiaFan()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 0
            }
            R.id.fan_one_btn -> {
                mDevice!!.setTaiseiaFan("1")
                mTaiseiaSettingData!!.fanspeed = mDevice!!.getTaiseiaFan()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 1
            }
            R.id.fan_two_btn -> {
                mDevice!!.setTaiseiaFan("2")
                mTaiseiaSettingData!!.fanspeed = mDevice!!.getTaiseiaFan()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 2
            }
            R.id.fan_three_btn -> {
                mDevice!!.setTaiseiaFan("3")
                mTaiseiaSettingData!!.fanspeed = mDevice!!.getTaiseiaFan()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 3
            }
            R.id.fan_four_btn -> {
                mDevice!!.setTaiseiaFan("4")
                mTaiseiaSettingData!!.fanspeed = mDevice!!.getTaiseiaFan()
                mTaiseiaSettingDB.updateTaiseiaSetting(mTaiseiaSettingData!!)
                mCurFanspeed = 4
            }
        }
    }

    /**
     * One listener serves all five mode views and tells them apart by identity; a view matching
     * none of the first four falls through to heat, "4".
     */
    private fun setupModeRadioButtons(parent: View) {
        mCoolTextview = parent.findViewById(R.id.cool_text_view)
        mDryTextview = parent.findViewById(R.id.dry_text_view)
        mFanTextview = parent.findViewById(R.id.fan_text_view)
        mAutoTextview = parent.findViewById(R.id.auto_text_view)
        mHeatTextview = parent.findViewById(R.id.heat_text_view)

        val onClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (mDevice != null) {
                    mDevice!!.doNotUpdate(1)
                    val mode: String

                    mode = if (view === mCoolTextview) {
                        "0"
                    } else if (view === mDryTextview) {
                        "1"
                    } else if (view === mFanTextview) {
                        "2"
                    } else if (view === mAutoTextview) {
                        "3"
                    } else {
                        "4"
                    }

                    // A tap on the active mode does nothing. Otherwise the device mode changes,
                    // that mode's stored setpoint and fan speed are loaded, and the views redraw.
                    // The new mode is sent only when apply is pressed.
                    if (mode.toInt() != mCurTaiseiaMode) {
                        mDevice!!.setTaiseiaMode(mode)
                        initSetting(mode)
                        updateAllViews()
                    }

                }
            }
        }

        mCoolTextview.setOnClickListener(onClickListener)
        mDryTextview.setOnClickListener(onClickListener)
        mFanTextview.setOnClickListener(onClickListener)
        mAutoTextview.setOnClickListener(onClickListener)
        mHeatTextview.setOnClickListener(onClickListener)
    }

    /**
     * updateCurrentMode must run before updateFan, because updateFan branches on the
     * mCurTaiseiaMode value it sets.
     */
    private fun updateAllViews() {
        updateCurrentMode()
        updateCurrentTemp()
        updateSetPoint()
        updateFan()
        updateEnergy()
    }

    /**
     * Highlights and disables the active mode tab, and shows only the controls that mode allows.
     * Cool and heat get the live slider and all five fan buttons. Dry gets the live slider with
     * speeds one and two. Fan gets the inactive slider with speeds one to four. Auto gets the
     * inactive slider with auto, one and two. An unknown mode string changes nothing, including
     * mCurTaiseiaMode.
     */
    private fun updateCurrentMode() {
        if (mDevice != null) {
            when (mDevice!!.getTaiseiaMode()) {
                "0" -> {
                    mCoolTextview.isSelected = true
                    mDryTextview.isSelected = false
                    mFanTextview.isSelected = false
                    mAutoTextview.isSelected = false
                    mHeatTextview.isSelected = false

                    mCoolTextview.isEnabled = false
                    mDryTextview.isEnabled = true
                    mFanTextview.isEnabled = true
                    mAutoTextview.isEnabled = true
                    mHeatTextview.isEnabled = true

                    mTempSlider.isEnabled = true
                    mTempSlider.visibility = View.VISIBLE
                    mTempDisableSlider.visibility = View.GONE
                    mTemperatureTextView.visibility = View.VISIBLE
                    mFanAutoBtn.isEnabled = true
                    mFanOneBtn.isEnabled = true
                    mFanTwoBtn.isEnabled = true
                    mFanThreeBtn.isEnabled = true
                    mFanFourBtn.isEnabled = true

                    mCurTaiseiaMode = COOL_MODE

                    mFanAutoBtn.visibility = View.VISIBLE
                    mFanThreeBtn.visibility = View.VISIBLE
                    mFanFourBtn.visibility = View.VISIBLE
                }

                "1" -> {
                    mCoolTextview.isSelected = false
                    mDryTextview.isSelected = true
                    mFanTextview.isSelected = false
                    mAutoTextview.isSelected = false
                    mHeatTextview.isSelected = false

                    mCoolTextview.isEnabled = true
                    mDryTextview.isEnabled = false
                    mFanTextview.isEnabled = true
                    mAutoTextview.isEnabled = true
                    mHeatTextview.isEnabled = true

                    mTempSlider.isEnabled = true
                    mTempSlider.visibility = View.VISIBLE
                    mTempDisableSlider.visibility = View.GONE
                    mTemperatureTextView.visibility = View.VISIBLE
                    mFanAutoBtn.isEnabled = false
                    mFanOneBtn.isEnabled = true
                    mFanTwoBtn.isEnabled = true
                    mFanThreeBtn.isEnabled = false
                    mFanFourBtn.isEnabled = false

                    mCurTaiseiaMode = DRY_MODE

                    // INVISIBLE rather than GONE keeps the space of the hidden fan buttons, so the
                    // buttons that remain stay in place.
                    mFanAutoBtn.visibility = View.INVISIBLE
                    mFanThreeBtn.visibility = View.INVISIBLE
                    mFanFourBtn.visibility = View.INVISIBLE
                }

                "2" -> {
                    mCoolTextview.isSelected = false
                    mDryTextview.isSelected = false
                    mFanTextview.isSelected = true
                    mAutoTextview.isSelected = false
                    mHeatTextview.isSelected = false

                    mCoolTextview.isEnabled = true
                    mDryTextview.isEnabled = true
                    mFanTextview.isEnabled = false
                    mAutoTextview.isEnabled = true
                    mHeatTextview.isEnabled = true

                    mTempSlider.isEnabled = false
                    mTempSlider.visibility = View.GONE
                    mTempDisableSlider.visibility = View.VISIBLE
                    mTemperatureTextView.visibility = View.GONE
                    mFanAutoBtn.isEnabled = false
                    mFanOneBtn.isEnabled = true
                    mFanTwoBtn.isEnabled = true
                    mFanThreeBtn.isEnabled = true
                    mFanFourBtn.isEnabled = true

                    mCurTaiseiaMode = FAN_MODE

                    mFanAutoBtn.visibility = View.INVISIBLE
                    mFanThreeBtn.visibility = View.VISIBLE
                    mFanFourBtn.visibility = View.VISIBLE
                }

                "3" -> {
                    mCoolTextview.isSelected = false
                    mDryTextview.isSelected = false
                    mFanTextview.isSelected = false
                    mAutoTextview.isSelected = true
                    mHeatTextview.isSelected = false

                    mCoolTextview.isEnabled = true
                    mDryTextview.isEnabled = true
                    mFanTextview.isEnabled = true
                    mAutoTextview.isEnabled = false
                    mHeatTextview.isEnabled = true

                    mTempSlider.isEnabled = false
                    mTempSlider.visibility = View.GONE
                    mTempDisableSlider.visibility = View.VISIBLE
                    mTemperatureTextView.visibility = View.VISIBLE
                    mFanAutoBtn.isEnabled = true
                    mFanOneBtn.isEnabled = true
                    mFanTwoBtn.isEnabled = true
                    mFanThreeBtn.isEnabled = false
                    mFanFourBtn.isEnabled = false

                    mCurTaiseiaMode = AUTO_MODE

                    mFanAutoBtn.visibility = View.VISIBLE
                    mFanThreeBtn.visibility = View.INVISIBLE
                    mFanFourBtn.visibility = View.INVISIBLE
                }

                "4" -> {
                    mCoolTextview.isSelected = false
                    mDryTextview.isSelected = false
                    mFanTextview.isSelected = false
                    mAutoTextview.isSelected = false
                    mHeatTextview.isSelected = true

                    mCoolTextview.isEnabled = true
                    mDryTextview.isEnabled = true
                    mFanTextview.isEnabled = true
                    mAutoTextview.isEnabled = true
                    mHeatTextview.isEnabled = false

                    mTempSlider.isEnabled = true
                    mTempSlider.visibility = View.VISIBLE
                    mTempDisableSlider.visibility = View.GONE
                    mTemperatureTextView.visibility = View.VISIBLE
                    mFanAutoBtn.isEnabled = true
                    mFanOneBtn.isEnabled = true
                    mFanTwoBtn.isEnabled = true
                    mFanThreeBtn.isEnabled = true
                    mFanFourBtn.isEnabled = true

                    mCurTaiseiaMode = HEAT_MODE

                    mFanAutoBtn.visibility = View.VISIBLE
                    mFanThreeBtn.visibility = View.VISIBLE
                    mFanFourBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Room temperature comes from the device and not from the stored row, so data refreshes can
     * update it.
     */
    private fun updateCurrentTemp() {
        if (mDevice != null) {
            mNowTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, mDevice!!.getTaiseiaRoomTemp(), resources)
        }
    }

    /**
     * Auto mode shows a fixed label instead of a number. Other modes take the stored setpoint, cap
     * it at 32 and floor it at 0, and set the slider progress to setpoint minus 16; a stored "25"
     * gives progress 9, and the label shows 25 in the current unit.
     */
    private fun updateSetPoint() {
        if (mDevice != null) {
            if (mDevice!!.getTaiseiaMode() == "3") {
                mTemperatureTextView.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)
            } else {
                mTemperatureTextView.text = getString(R.string.v2_ha_taiseia_hvac_auto_setpoint)

                var setpoint = mTaiseiaSettingData!!.setpoint.toInt()
                if (setpoint >= 32)
                    setpoint = 32
                if (setpoint <= 0)
                    setpoint = 0
                mTempSlider.progress = setpoint - 16

                mTemperatureTextView.text = UIHelper.getDegreeWithCurrentMeasurementUnit(mDevice!!, setpoint.toString(), resources)
            }

        }
    }

    /**
     * Checks the button for the stored fan speed only when that speed is allowed in the current
     * mode: 0 to 4 in cool and heat, 0 to 2 in auto, 1 to 2 in dry, and 1 to 4 in fan. For
     * example, a stored "3" in dry mode checks nothing, so the button checked before stays
     * checked.
     */
    private fun updateFan() {
        if (mDevice != null) {
            val setpoint = mTaiseiaSettingData!!.fanspeed.toInt()

            val btns = arrayOf<RadioButton>(mFanAutoBtn, mFanOneBtn, mFanTwoBtn, mFanThreeBtn, mFanFourBtn)
            if (mCurTaiseiaMode == COOL_MODE || mCurTaiseiaMode == HEAT_MODE) {

                when (setpoint) {
                    0 -> btns[0].isChecked = true
                    1 -> btns[1].isChecked = true
                    2 -> btns[2].isChecked = true
                    3 -> btns[3].isChecked = true
                    4 -> btns[4].isChecked = true
                }
                mFanAutoBtn.isEnabled = true
            }
            if (mCurTaiseiaMode == AUTO_MODE) {
                when (setpoint) {
                    0 -> btns[0].isChecked = true
                    1 -> btns[1].isChecked = true
                    2 -> btns[2].isChecked = true
                }
                mFanAutoBtn.isEnabled = true
            }
            if (mCurTaiseiaMode == DRY_MODE) {
                when (setpoint) {
                    1 -> btns[1].isChecked = true
                    2 -> btns[2].isChecked = true
                }
                mFanAutoBtn.isEnabled = false
            }
            if (mCurTaiseiaMode == FAN_MODE) {
                when (setpoint) {
                    1 -> btns[1].isChecked = true
                    2 -> btns[2].isChecked = true
                    3 -> btns[3].isChecked = true
                    4 -> btns[4].isChecked = true
                }
                mFanAutoBtn.isEnabled = false
            }

        }
    }

    private fun updateEnergy() {
        if (mDevice != null) {
            // Shows energy with one decimal place, so "12.345" shows as 12.3; the title and unit
            // labels are set once in onCreateView.
            mEnergyTextView.text = String.format("%.1f", mDevice!!.getTaiseiaEnergy().toFloat())
        }
    }

    /**
     * Creates one non-daemon timer on first use and reuses it. Each call adds another single run
     * two seconds later and does not replace a task already pending.
     */
    private fun delayedTimerEvent(thumbValue: Float) {
        if (mDelayCommandTimer == null) {
            mDelayCommandTimer = Timer(false)
        }
        mDelayCommandTimer?.schedule(DelayedCommandTimerTask(this, thumbValue), COMMAND_REQUEST_DELAY_MILLISECS)
    }

    /**
     * Holds the fragment weakly so a pending task does not keep it alive, and returns if the
     * fragment is gone or no longer added. It runs on the timer's own thread, not the main thread.
     * It reads the setpoint from the slider, so progress 9 sends 25, and sends it only outside fan
     * and auto modes.
     */
    private class DelayedCommandTimerTask(fragment: TaiseiaDetailFragment, private val mThumbValue: Float) : TimerTask() {
        private val mThisWeakRef: WeakReference<TaiseiaDetailFragment> = WeakReference(fragment)

        override fun run() {

            val fragment = mThisWeakRef.get()
            if (fragment != null && fragment.isAdded) {
                if (fragment.mDevice != null) {
                    fragment.mDevice!!.doNotUpdate(1)

                    val tempValue = fragment.mTempSlider.progress + 16

                    if (fragment.mCurTaiseiaMode == fragment.DRY_MODE) {

                    }
                    else if (fragment.mCurTaiseiaMode == fragment.FAN_MODE) {

                    }
                    if (fragment.mCurTaiseiaMode == fragment.FAN_MODE || fragment.mCurTaiseiaMode == fragment.AUTO_MODE) {

                    }
                    else {
                        TaiseiaController.doSetSetpoint(tempValue, fragment,
                                RADIO_ResponseListener(fragment, true, tempValue),
                                RADIOErrorListener(fragment, true, HomePortalCommands.DEVICE_TAISEIA),
                                true, fragment.mDevice!!)
                    }
                }
            }
        }
    }

    /**
     * Looks up the stored row keyed by GlobalInfo.sMacID, GlobalInfo.sUserID, the device id and
     * the mode. If nothing is found, it creates default rows for all five modes "0" to "4" and
     * reads the requested one back. If that read also finds nothing, the last row created, for
     * mode "4", is kept.
     */
    private fun initSetting(mode: String){
        mTaiseiaSettingData = mTaiseiaSettingDB.getTaiseiaSetting(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceID, mode)
        if (mTaiseiaSettingData == null) {
            for(i in 0..4) {
                mTaiseiaSettingData = TaiseiaSetting(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceID, i.toString())
                mTaiseiaSettingDB.addSetting(mTaiseiaSettingData!!)
            }
            mTaiseiaSettingData = mTaiseiaSettingDB.getTaiseiaSetting(GlobalInfo.sMacID, GlobalInfo.sUserID, mDeviceID, mode) ?: mTaiseiaSettingData
        }
    }

    companion object {

        /**
         * Stores the id both in the field and in the arguments bundle; onCreateView prefers the
         * bundle.
         */
        fun newInstance(deviceID: String): TaiseiaDetailFragment {

            val fragment = TaiseiaDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }

            return fragment
        }
    }

    /**
     * Passes the response to CommandFragment.checkCommandResponseAndShowServerErrorToast and does
     * nothing else with it.
     */
    private class ModeResponseListener(outerclass: CommandFragment, mShowProgressDialog: kotlin.Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * On any error, requests a data update for this device id, whose result redraws room
     * temperature and energy through mDevicesCenterListener. On a Volley timeout it also shows a
     * cancelable timeout dialog and records it in mDialogs.
     */
    private class ModeErrorListener(outerclass: CommandFragment, mShowProgressDialog: kotlin.Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TaiseiaDetailFragment
            val params = JSONObject()

            try {
                params.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment, fragment.mDevicesCenterListener!!, false)

            // A TimeoutError with no message prints as its bare class name, which is the text this
            // comparison matches.
            if (volleyError.toString()?.toString() == "com.android.volley.TimeoutError") {
                val builder = android.support.v7.app.AlertDialog.Builder((referencedFragment as TaiseiaDetailFragment).context )
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, id -> })
                builder.setOnCancelListener { }
                val alert = builder.create()
                alert.setCancelable(true)
                alert.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alert)
                alert.show()
            }
        }
    }

    /**
     * Acts only when the response passes the server check and the fragment is still added with a
     * device. It copies energy, power, mode, fan speed and room temperature from the response's
     * data object into the device, then redraws room temperature and energy.
     */
    private class RADIO_ResponseListener(outerclass: CommandFragment, mShowProgressDialog: kotlin.Boolean, private val mThumbValue : Int) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment = referencedFragment as TaiseiaDetailFragment
                if (fragment.isAdded) {
                    if (fragment.mDevice != null) {
                        val data = responseJsonObject.getJSONObject("data")

                        fragment.mDevice!!.setTaiseiaEnergy(data.getString("energy_used"))
                        fragment.mDevice!!.setTaiseiaPower(data.getString("power"))
                        fragment.mDevice!!.setTaiseiaMode(data.getString("mode"))
                        fragment.mDevice!!.setTaiseiaFan(data.getString("fan_speed"))
                        // The response temperature is applied only outside dry and fan modes, and
                        // a value above 32 is replaced by 25.
                        if (fragment.mDevice!!.getTaiseiaMode() != "1" && fragment.mDevice!!.getTaiseiaMode() != "2") {
                            if (data.getString("temperature").toInt() > 32)
                                fragment.mDevice!!.setTaiseiaTemp("25")
                            else
                                fragment.mDevice!!.setTaiseiaTemp(data.getString("temperature"))
                        }
                        // The stored fan speed and setpoint for the current mode are written next
                        // and replace the values just taken from the response, so the device ends
                        // up holding the user's stored choice.
                        fragment.mDevice!!.setTaiseiaFan(fragment.mTaiseiaSettingData!!.fanspeed)
                        fragment.mDevice!!.setTaiseiaTemp(fragment.mTaiseiaSettingData!!.setpoint)
                        fragment.mDevice!!.setTaiseiaRoomTemp(data.getString("room_temperature"))

                        fragment.updateCurrentTemp()
                        fragment.updateEnergy()
                    }
                }
            }
        }
    }

    /**
     * Handles errors the same way as ModeErrorListener: it requests a data update for this device
     * and, on a timeout, shows the cancelable timeout dialog.
     */
    private class RADIOErrorListener(outerclass: CommandFragment, mShowProgressDialog: kotlin.Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TaiseiaDetailFragment
            val params = JSONObject()

            try {
                params.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            DevicesCenter.getInstace().requestDataUpdate(params, referencedFragment, fragment.mDevicesCenterListener!!, false)

            if (volleyError.toString()?.toString() == "com.android.volley.TimeoutError") {
                val builder = android.support.v7.app.AlertDialog.Builder((referencedFragment as TaiseiaDetailFragment).context )
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener { dialog, id -> })
                builder.setOnCancelListener { }
                val alert = builder.create()
                alert.setCancelable(true)
                alert.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(alert)
                alert.show()
            }
        }
    }
}
