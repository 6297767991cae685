/*
 * Builds one rule condition (an alarm mode, a temperature range, a lux range or a weekly time
 * window) and hands it back to the calling activity as an encoded string. onCreateView reads an
 * optional ParsedRuleCondition from the activity intent, binds the views and runs the init
 * methods, and each of these fills its widgets and preselects the stored values. Choosing a
 * condition type, or changing the area, decides which blocks are shown and rebuilds the device
 * list in mCurrentShownDeviceList. On save, getTimeValid checks the time window, and
 * produceConditionString then turns the selected widgets and selWeekList into a string such as
 * "a1.mode==2".
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.filterByArea
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

class EditConditionFragment : CommandFragment() {

    private val CONDITION_SPINNER_TEMPERATURE_RANGE_INDEX = 1
    private val CONDITION_SPINNER_LUX_RANGE_INDEX = 2
    private val CONDITION_SPINNER_TIME_PERIOD_INDEX = 3
    /**
     * Positions in the mode spinner. initModeTypeSpinner maps the stored modes "0", "1" and "2" to
     * these, and produceConditionString writes the selected position back as the mode, so each
     * position and its mode value must stay equal.
     */
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    /**
     * Bounds of the area loop in initAreaSpinner. An area number i is looked up in areaList at i -
     * 1.
     */
    private val AREA1 = 1
    private val AREA5 = 5
    private var CONDITION_SPINNER_MODE_INDEX = 0
    private var MODE_DISARM_INDEX = 0
    /**
     * Its selected item decides which blocks are visible and which branch produceConditionString
     * and getTimeValid take.
     */
    private lateinit var mConditionSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner //zone
    private lateinit var mModeSpinner: Spinner
    private lateinit var mTempLowerboundSpinner: Spinner
    private lateinit var mTempUpperboundSpinner: Spinner
    private lateinit var mLuxUpperboundSpinner: Spinner
    private lateinit var mLuxLowerboundSpinner: Spinner
    private lateinit var mStartTimeSpinner: View //不是spinner, 是个block content
    private lateinit var mEndTimeSpinner: View //不是spinner, 是个block content
    /**
     * Only one picker is visible at a time, shown by tapping its time block. Their hour and minute
     * are read directly on save, whether or not the picker was ever opened.
     */
    private lateinit var mStartTimePicker: TimePicker
    private lateinit var mEndTimePicker: TimePicker
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button

    /**
     * Optional sections that the condition spinner shows or hides.
     */
    private lateinit var mAreaSpinnerBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mModeSpinnerBlock: View
    private lateinit var mTemperatureSpinnerBlock: View
    private lateinit var mWeekDayBlock:View
    private lateinit var mTimeSpinnerBlock:View
    private lateinit var mLuxSpinnerBlock: View
    lateinit var mEveryday:ToggleButton
    private lateinit var mSunday:ToggleButton
    private lateinit var mMonday:ToggleButton
    private lateinit var mTuesday:ToggleButton
    private lateinit var mWednesday:ToggleButton
    private lateinit var mThursday:ToggleButton
    private lateinit var mFriday:ToggleButton
    private lateinit var mSaturday:ToggleButton

    /**
     * Selected weekday numbers. A size of 7 is treated as every day, both by the Everyday toggle
     * and by produceConditionString. Otherwise the entries are written one term each, in list
     * order.
     */
    val selWeekList :ArrayList<Int> = ArrayList<Int>()

    /**
     * Every optional block, hidden all at once before the chosen condition shows its own. The two
     * pickers are included, so changing the condition also closes an open picker.
     */
    private val mSpinnerBlocks: ArrayList<View> = ArrayList()
    /**
     * Devices shown in the device spinner. Positions of mDeviceSpinner index straight into this
     * list, so it must always be replaced together with that spinner's adapter.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()

    /**
     * Assigned at the top of onCreateView, before any init method reads it.
     */
    private lateinit var mCondition: ParsedRuleCondition

    companion object {
        fun newInstance(): EditConditionFragment {
            return EditConditionFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The safe cast yields null when the extra is absent or of another type. An empty
        // condition is then used, and every init method falls back to its first entry.
        val cond = requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA) as? ParsedRuleCondition
        mCondition = cond ?: ParsedRuleCondition(mEmptyRuleCondition = true)

        val view = inflater.inflate(R.layout.fragment_edit_condition, container, false)
        mConditionSpinner = view.findViewById(R.id.condition_spinner)
        mAreaSpinner = view.findViewById(R.id.area_spinner)
        mDeviceSpinner = view.findViewById(R.id.device_spinner)
        mModeSpinner = view.findViewById(R.id.mode_spinner)
        mTempLowerboundSpinner = view.findViewById(R.id.temp_lowerbound_spinner)
        mTempUpperboundSpinner = view.findViewById(R.id.temp_upperbound_spinner)
        mLuxUpperboundSpinner = view.findViewById(R.id.lux_upperbound_spinner)
        mLuxLowerboundSpinner = view.findViewById(R.id.lux_lowerbound_spinner)
        mStartTimeSpinner = view.findViewById(R.id.time_lowerbound_spinner)
        mEndTimeSpinner = view.findViewById(R.id.time_upperbound_spinner)
        mStartTimePicker = view.findViewById(R.id.start_timePicker)
        mEndTimePicker = view.findViewById(R.id.end_timePicker)
        mSaveButton = view.findViewById(R.id.save_button)
        mCancelButton = view.findViewById(R.id.cancel_button)

        mAreaSpinnerBlock = view.findViewById(R.id.area_spinner_block)
        mDeviceSpinnerBlock = view.findViewById(R.id.device_spinner_block)
        mModeSpinnerBlock = view.findViewById(R.id.mode_spinner_block)
        mTemperatureSpinnerBlock = view.findViewById(R.id.temperature_spinner_block)
        mWeekDayBlock = view.findViewById(R.id.week_date_block)
        mTimeSpinnerBlock = view.findViewById(R.id.time_spinner_block)
        mLuxSpinnerBlock = view.findViewById(R.id.lux_spinner_block)
        mEveryday = view.findViewById(R.id.everyday)
        mSunday = view.findViewById(R.id.week_0)
        mMonday = view.findViewById(R.id.week_1)
        mTuesday = view.findViewById(R.id.week_2)
        mWednesday = view.findViewById(R.id.week_3)
        mThursday = view.findViewById(R.id.week_4)
        mFriday = view.findViewById(R.id.week_5)
        mSaturday = view.findViewById(R.id.week_6)


        mSpinnerBlocks.add(mAreaSpinnerBlock)
        mSpinnerBlocks.add(mDeviceSpinnerBlock)
        mSpinnerBlocks.add(mModeSpinnerBlock)
        mSpinnerBlocks.add(mTemperatureSpinnerBlock)
        mSpinnerBlocks.add(mWeekDayBlock)
        mSpinnerBlocks.add(mTimeSpinnerBlock)
        mSpinnerBlocks.add(mLuxSpinnerBlock)
        mSpinnerBlocks.add(mStartTimePicker)
        mSpinnerBlocks.add(mEndTimePicker)


        // Order matters: mCondition and all views must be bound first, and the area spinner must
        // be filled before a device list can be built, because setDeviceSpinnerWithDevicesList
        // returns early while no area is selected.
        initConditionSpinner()
        initAreaSpinner()
        initModeTypeSpinner()
        initTemperatureSpinner()
        initLuxRangeSpinner()
        initWeekDateTypeSpinner()
        initTimeSpinner()

        // Save runs in a fixed order. An invalid time window shows a dialog and keeps the screen
        // open. A valid window with no producible string, such as a time period with no weekday
        // chosen or no device selected, ends with RESULT_CANCELED. Only a non-null string ends
        // with RESULT_OK.
        mSaveButton.setOnClickListener {
            val result = Intent()
            val conditon = produceConditionString()
            var isValid = getTimeValid()

            if(isValid) {
                if (conditon != null) {
                    result.putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, conditon)
                    requireActivity().setResult(Activity.RESULT_OK, result)
                    finishCurrentActivity()
                } else {
                    requireActivity().setResult(Activity.RESULT_CANCELED, result)
                    finishCurrentActivity()
                }
            }else{
                val dialogBuilder = AlertDialog.Builder(context)
                dialogBuilder.setTitle("")
                dialogBuilder.setMessage(R.string.v2_mg_ha_rule_time_period)
                dialogBuilder.setPositiveButton(R.string.v2_ok, EditConditionFragmentOnCreateViewClosure1x1)
                val dialog = dialogBuilder.create()
                mDialogs.add(dialog)
                dialog.show()
            }
        }

        mCancelButton.setOnClickListener(EditConditionFragmentOnCreateViewClosure2(this))

        return view
    }

    private fun initConditionSpinner() {
        val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_text, Conditions.conditions)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mConditionSpinner.adapter = spinnerAdapter
        mConditionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Blocks are hidden first so nothing from the previous choice stays visible. For
                // temperature and lux, only the area block is shown here; the device and range
                // blocks appear only when setDeviceSpinnerWithDevicesList finds matching devices
                // in the selected area.
                mSpinnerBlocks.forEach { it.visibility = View.GONE }
                val catSelect = spinnerAdapter.getItem(position) as String
                if (catSelect == Conditions.MODE) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    mModeSpinnerBlock.visibility = View.VISIBLE

                } else if (catSelect == Conditions.LUX_LEVEL_RANGE) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()

                } else if (catSelect == Conditions.TEMPERATURE_RANGE) {
                    mAreaSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()

                } else if (catSelect == Conditions.TIME_PERIOD) {
                    // The pickers stay hidden until the user taps the start or end time block.
                    mWeekDayBlock.visibility = View.VISIBLE
                    mTimeSpinnerBlock.visibility = View.VISIBLE
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Maps the parser's condition type to a spinner entry. All nine schedule types share the
        // Time period entry, and an unknown type selects position 0.
        if (!mCondition.mEmptyRuleCondition) {
            val conditionPosition = when (mCondition.type) {
                RuleConditionParser.MODE_CHANGE -> {
                    spinnerAdapter.getPosition(Conditions.MODE)
                }
                RuleConditionParser.TEMPERATURE_RANGE -> {
                    spinnerAdapter.getPosition(Conditions.TEMPERATURE_RANGE)
                }
                RuleConditionParser.LUX_RANGE -> {
                    spinnerAdapter.getPosition(Conditions.LUX_LEVEL_RANGE)
                }
                RuleConditionParser.SCHEDULE_ONCE,
                RuleConditionParser.SCHEDULE_EVERYMONTH,
                RuleConditionParser.SCHEDULE_EVERYWEEK,
                RuleConditionParser.SCHEDULE_EVERYDAY,
                RuleConditionParser.SCHEDULE_EVERYHOUR,
                RuleConditionParser.SCHEDULE_EVERY30MINS,
                RuleConditionParser.SCHEDULE_EVERY20MINS,
                RuleConditionParser.SCHEDULE_EVERY15MINS,
                RuleConditionParser.SCHEDULE_EVERY10MINS -> {
                    spinnerAdapter.getPosition(Conditions.TIME_PERIOD)
                }
                else -> 0
            }
            mConditionSpinner.setSelection(conditionPosition)
        } else {
            mConditionSpinner.setSelection(0)
        }
    }




    /**
     * Lists only the areas 1 to 5 that hold at least one device. For example, if devices exist
     * only in areas 2 and 4, the spinner holds two entries at positions 0 and 1. If no area has
     * devices, no adapter is set, and readers of selectedItem then hit their null check.
     */
    private fun initAreaSpinner() {
        var composedArray = ArrayList<String>()
        var areaList = arrayOf(
                getString(R.string.v2_area) + " 1"
                , getString(R.string.v2_area) + " 2"
                , getString(R.string.v2_area) + " 3"
                , getString(R.string.v2_area) + " 4"
                , getString(R.string.v2_area) + " 5")
        for (i in AREA1..AREA5) {
            val areaDeviceList = DevicesCenter.getInstace().devices.filterByArea(i.toString())
            if (areaDeviceList.isNotEmpty()) {
                composedArray.add(areaList[i - 1])
            }
        }

        if (composedArray.isNotEmpty()) {
            val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_text, composedArray)
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = spinnerAdapter
            // Changing the area rebuilds the device list for the current condition type.
            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
        if (!mCondition.mEmptyRuleCondition) {
            // getOrElse yields "" when the stored area's index falls outside areaList. That string
            // is never in composedArray, so indexOf returns -1 and the first area is selected
            // instead. The same happens for an area that has no devices.
            val index = composedArray.indexOf(areaList.getOrElse(mCondition.mArea.toAreaIndex()) { "" })
            mAreaSpinner.setSelection(if (index >= 0) index else 0)
        } else {
            mAreaSpinner.setSelection(0)
        }
    }



    /**
     * Any stored mode other than "0", "1" or "2" falls back to the disarm position.
     */
    private fun initModeTypeSpinner() {
        val spinnerAdapter = ArrayAdapter.createFromResource(context, R.array.trigger_mode_spinner, R.layout.spinner_text)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mModeSpinner.adapter = spinnerAdapter

        if (!mCondition.mEmptyRuleCondition) {
            val modeIndex = when (mCondition.mMode) {
                "0" -> MODE_DISARM_INDEX
                "1" -> MODE_FULLARM_INDEX
                "2" -> MODE_HOME_INDEX
                else -> MODE_DISARM_INDEX
            }
            mModeSpinner.setSelection(modeIndex)
        } else {
            mModeSpinner.setSelection(0)
        }
    }


    /**
     * The labels and temperatureValues are built from the same range, so spinner position i
     * matches temperatureValues[i]. That is 91 entries in Fahrenheit (14 to 104) or 51 in Celsius
     * (-10 to 40). Stored bounds are matched as text against these values. In Celsius, a stored
     * "2100" is entry 31, the label for 21.
     */
    private fun initTemperatureSpinner() {

        val temperature = when {
            GlobalInfo.sTempertureFormat == "F" -> {
                (14..104).map { "$it" + getString(R.string.v2_degree_f) }
            }
            else -> {
                (-10..40).map { it.toString() + getString(R.string.v2_degree_c) }
            }
        }

        val mTempLowerboundList = ArrayAdapter(context, R.layout.spinner_text, temperature)
        mTempLowerboundList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val mTempUpperboundList = ArrayAdapter(context, R.layout.spinner_text, temperature)
        mTempUpperboundList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        mTempLowerboundSpinner.adapter = mTempLowerboundList
        mTempUpperboundSpinner.adapter = mTempUpperboundList

        // Values are in hundredths of a degree, matching what toTemperatureValue writes on save.
        // Fahrenheit values go through convertFtoC, so a stored bound must equal that output
        // exactly to be found.
        val temperatureValues = when {
            GlobalInfo.sTempertureFormat == "F" -> {
                (14..104).map { ThermostatController.convertFtoC(it * 100).toString() }
            }
            else -> {
                (-10..40).map { "${it * 100}" }
            }
        }
        if (!mCondition.mEmptyRuleCondition && mCondition.mTemperatureRangeMin != "") {
            val temperatureMinIndex = temperatureValues.indexOf(mCondition.mTemperatureRangeMin)
            mTempLowerboundSpinner.setSelection(temperatureValues.indexOf(mCondition.mTemperatureRangeMin))
        } else {
            mTempLowerboundSpinner.setSelection(0)
        }
        if (!mCondition.mEmptyRuleCondition && mCondition.mTemperatureRangeMax != "") {
            val temperatureMaxIndex = temperatureValues.indexOf(mCondition.mTemperatureRangeMax)
            mTempUpperboundSpinner.setSelection(temperatureValues.indexOf(mCondition.mTemperatureRangeMax))
        } else {
            mTempUpperboundSpinner.setSelection(0)
        }
    }

    /**
     * The seventeen levels 0 to 16 are both labels and stored values, so a stored "5" selects
     * position 5.
     */
    private fun initLuxRangeSpinner() {
        val mLuxRange = (0..16).map { it.toString() }
        val mLuxLowerboundList = ArrayAdapter(context, R.layout.spinner_text, mLuxRange)
        mLuxLowerboundList.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        val mLuxUpperboundList = ArrayAdapter(context, R.layout.spinner_text, mLuxRange)
        mLuxUpperboundList.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mLuxLowerboundSpinner.adapter = mLuxLowerboundList
        mLuxUpperboundSpinner.adapter = mLuxUpperboundList

        if (!mCondition.mEmptyRuleCondition && mCondition.mLuxRangeMin != "") {
            mLuxLowerboundSpinner.setSelection(mLuxRange.indexOf(mCondition.mLuxRangeMin))
        } else {
            mLuxLowerboundSpinner.setSelection(0)
        }
        if (!mCondition.mEmptyRuleCondition && mCondition.mLuxRangeMax != "") {
            mLuxUpperboundSpinner.setSelection(mLuxRange.indexOf(mCondition.mLuxRangeMax))
        } else {
            mLuxUpperboundSpinner.setSelection(0)
        }
    }

    /**
     * The week list runs from index 0 (Sunday) to 6 (Saturday), matching the ids week_0 to week_6,
     * and that index is how stored weekdays are found.
     */
    private fun initWeekDateTypeSpinner(){

        mWeekDayBlock.visibility = View.VISIBLE

        val week = arrayListOf(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday)

        // Turning Everyday on checks all seven days. Turning it off clears them only when
        // selWeekList already holds all seven.
        mEveryday.setOnCheckedChangeListener{ _, isChecked->
            if(isChecked){
                week.forEach { it.isChecked = isChecked }
            }else{
                if(selWeekList.size == 7){
                    week.forEach { it.isChecked = false }
                }
            }
        }

        week.forEach {
            // Each day's listener is built with its own button, this fragment and the whole week
            // list.
            it.setOnCheckedChangeListener(EditConditionFragmentInitWeekDateTypeSpinnerInlinedForEachLambda1(it, this, week))
        }

        // Each stored weekday string becomes an index into week, so "1" means Monday. performClick
        // toggles the button as a tap would, so the day's change listener runs.
        if(!mCondition.mEmptyRuleCondition && mCondition.mScheduleEveryWeekDays.isNotEmpty()){
            for(i in mCondition.mScheduleEveryWeekDays){
                var be : ToggleButton = week[i.toInt()]
                be.performClick()
            }
        }else{
            // An everyday schedule with no stored weekdays checks all seven buttons, which fires
            // each button's change listener.
            if(mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY)
                week.forEach { it.isChecked = true }
        }


    }

    private fun initTimeSpinner(){
        // INVISIBLE, rather than GONE, keeps the hidden picker's space in the layout, so switching
        // between the two pickers does not shift it.
        mStartTimeSpinner.setOnClickListener{
            mStartTimePicker.setVisibility(View.VISIBLE)
            mEndTimePicker.setVisibility(View.INVISIBLE)
        }
        mEndTimeSpinner.setOnClickListener{
            mStartTimePicker.setVisibility(View.INVISIBLE)
            mEndTimePicker.setVisibility(View.VISIBLE)
        }

        mStartTimePicker.setIs24HourView(true)
        // Stored times are split on ':' into hour and minute, so "07:30" sets 7 and 30.
        if(!mCondition.mEmptyRuleCondition && mCondition.mScheduleTimeStart != ""){
            var str = mCondition.mScheduleTimeStart.split(":")
            mStartTimePicker.hour = str[0].toInt()
            mStartTimePicker.minute = str[1].toInt()
        }
        // The label starts from the picker's current time, whether that is the stored time or the
        // picker's own initial time, and the listener below keeps it in sync afterwards.
        mStartTimeSpinner.findViewById<TextView>(R.id.time_content).text = "${timeFix(mStartTimePicker.hour)+":"+timeFix(mStartTimePicker.minute)}"

        mStartTimePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            mStartTimeSpinner.findViewById<TextView>(R.id.time_content).text = "${timeFix(hourOfDay)+":"+timeFix(minute)}"
        }


        // The end picker mirrors the start picker but writes to its own label view,
        // time_upperbound_content.
        mEndTimePicker.setIs24HourView(true)
        if(!mCondition.mEmptyRuleCondition && mCondition.mScheduleTimeEnd != ""){
            var str = mCondition.mScheduleTimeEnd.split(":")
            mEndTimePicker.hour = str[0].toInt()
            mEndTimePicker.minute = str[1].toInt()
        }

        mEndTimeSpinner.findViewById<TextView>(R.id.time_upperbound_content).text = "${timeFix(mEndTimePicker.hour)+":"+timeFix(mEndTimePicker.minute)}"

        mEndTimePicker.setOnTimeChangedListener { _, hourOfDay, minute ->
            mEndTimeSpinner.findViewById<TextView>(R.id.time_upperbound_content).text = "${timeFix(hourOfDay)+":"+timeFix(minute)}"
        }

    }

    /**
     * Pads to two digits, so 7 becomes "07" and 12 stays "12". This keeps every built time four
     * digits long, for example 08:05 becomes "0805".
     */
    private fun timeFix(c:Int): String{
        return if(c>=10) c.toString() else "0$c"
    }

    /**
     * Returns early when no area is selected. Temperature and lux each have their own list of
     * device types; for other conditions haDevices stays empty, so the device and range blocks
     * stay hidden.
     */
    private fun setDeviceSpinnerWithDevicesList() {

        val area = (mAreaSpinner.selectedItem as String? ?: return).toAreaValue()
        val catSelect = mConditionSpinner.selectedItem
        var haDevices:ArrayList<Device> = ArrayList()
        if(catSelect == Conditions.TEMPERATURE_RANGE){
            haDevices = ArrayList(DevicesCenter.getInstace().devices.filter {
                (it.type == "device_type.room_sensor"
                        || it.type == "device_type.temperature_sensor"
                        || it.type == "device_type.thermostat"
                        || it.type == "device_type.radiator"
                        || it.type == "device_type.taiseia_hvac"
                        || it.type == "device_type.lmht")
             })
        }else if(catSelect == Conditions.LUX_LEVEL_RANGE){
            haDevices = ArrayList(DevicesCenter.getInstace().devices.filter {
                (it.type == "device_type.light_meter"
                        || it.type == "device_type.lmht"
                        || it.type == "device_type.lmht")
             })
        }
        // Clearing and hiding happen before any early return, so a stale device list or range
        // block never survives a switch of area or condition.
        mCurrentShownDeviceList.clear()
        mDeviceSpinnerBlock.visibility = View.GONE
        mTemperatureSpinnerBlock.visibility = View.GONE
        mLuxSpinnerBlock.visibility = View.GONE
        if (haDevices.isEmpty()) {
            return
        } else {
            // Devices are matched when their area string equals the selected area value written as
            // text.
            mCurrentShownDeviceList = ArrayList(haDevices.filter { it.area == area.toString() })
            if (mCurrentShownDeviceList.isEmpty()) {
                return
            }
            mDeviceSpinnerBlock.visibility = View.VISIBLE


            if(catSelect == Conditions.TEMPERATURE_RANGE){
                mTemperatureSpinnerBlock.visibility = View.VISIBLE
            }else if(catSelect == Conditions.LUX_LEVEL_RANGE){
                mLuxSpinnerBlock.visibility = View.VISIBLE
            }

            val deviceSpinnerContent: ArrayList<String> = mCurrentShownDeviceList.toAreaZoneDescriptionList()
            val spinnerAdapter = DeviceListSpinnerAdapter(context,
                    R.layout.device_list_row_action_spinner, deviceSpinnerContent)
            spinnerAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            spinnerAdapter.setDevices(mCurrentShownDeviceList)
            mDeviceSpinner.adapter = spinnerAdapter

            // findDeviceIndex locates the stored area and zone inside the rebuilt list.
            if (!mCondition.mEmptyRuleCondition) {
                mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea, mCondition.mZone))
            } else {
                mDeviceSpinner.setSelection(0)
            }
        }
    }


    /**
     * Returns null when nothing can be produced. Examples: area 1 in Home mode gives "a1.mode==2".
     * Celsius 18 to 25 on zone z gives "a1z<z>.temp>=1800&&a1z<z>.temp<=2500". Lux 3 to 9 gives
     * the raw levels the same way.
     */
    private fun produceConditionString(): String? {

        var string :String? = null

        val condition = mConditionSpinner.selectedItem
        if (condition == Conditions.MODE) {
            val area = (mAreaSpinner.selectedItem as String? ?: return null).toAreaValue()
            val mode = mModeSpinner.selectedItemPosition.toString()
            string = "a$area.mode==$mode"
        } else if (condition == Conditions.TEMPERATURE_RANGE) {
            val count = mCurrentShownDeviceList.size;
            // The position must lie inside mCurrentShownDeviceList, and -1 means nothing is
            // selected. In either failing case the string stays null.
            if(count > mDeviceSpinner.selectedItemPosition){
                if(mDeviceSpinner.selectedItemPosition!=-1){
                    val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                    val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    val zone = device.zone
                    string = "a${area}z${zone}.temp>=${mTempLowerboundSpinner.selectedItem.toString().toTemperatureValue()}" +
                            "&&" +
                            "a${area}z${zone}.temp<=${mTempUpperboundSpinner.selectedItem.toString().toTemperatureValue()}"
                }
            }
        } else if (condition == Conditions.LUX_LEVEL_RANGE) {
            val count = mCurrentShownDeviceList.size;
            if(count > mDeviceSpinner.selectedItemPosition){
                if(mDeviceSpinner.selectedItemPosition!=-1){
                    val area = (mAreaSpinner.selectedItem as String).toAreaValue()
                    val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                    val zone = device.zone
                    string = "a${area}z${zone}.lux>=${mLuxLowerboundSpinner.selectedItem}" +
                            "&&" +
                            "a${area}z${zone}.lux<=${mLuxUpperboundSpinner.selectedItem}"
                }
            }

        } else if(condition == Conditions.TIME_PERIOD){
            // All seven days give "HHMM_0800_1730" for 08:00 to 17:30. The days [1, 3] give
            // "(WHHMM_10800_11730||WHHMM_30800_31730)", each time prefixed by its day number. An
            // empty selWeekList leaves the result null.
            var weekStr = ""
            val startTime = (timeFix(mStartTimePicker.hour)+":"+timeFix(mStartTimePicker.minute)).toTimeValue()
            val endTime = (timeFix(mEndTimePicker.hour)+":"+timeFix(mEndTimePicker.minute)).toTimeValue()

            if(selWeekList.size == 7){
                string = "HHMM_$startTime"+"_"+"$endTime"
            }else if(selWeekList.isNotEmpty()){
                for (i in 0 until selWeekList.size) {
                    if(i == selWeekList.size -1)
                        weekStr += "WHHMM_" + "${selWeekList[i]}$startTime" + "_" + "${selWeekList[i]}$endTime"
                    else
                        weekStr += "WHHMM_" + "${selWeekList[i]}$startTime" + "_" + "${selWeekList[i]}$endTime" + "||"
                }
                string = "($weekStr)"
            }
        }

        return string
    }

    //10:01 -> 1001
    private fun String.toTimeValue(): String {
        return this.replace(":", "")
    }

    /**
     * Strips the unit suffix from a spinner label and appends "00", so the Celsius label for 21
     * becomes "2100". Fahrenheit labels go through the same convertFtoC call as temperatureValues,
     * so saved values can be found again when the condition is reopened.
     */
    private fun String.toTemperatureValue(): String {
        if (GlobalInfo.sTempertureFormat == "F") {
            return ThermostatController.convertFtoC((this.replace(getString(R.string.v2_degree_f), "") + "00").toInt()).toString()
        } else {
            return this.replace(getString(R.string.v2_degree_c), "") + "00"
        }

    }

    /**
     * Only time periods are checked, comparing the times as HHMM integers; start must be strictly
     * earlier. 08:00 to 17:30 (800 < 1730) passes. 22:00 to 06:00 (2200 >= 600) and two equal
     * times both fail. Every other condition type passes.
     */
    private fun getTimeValid():Boolean{
        val condition = mConditionSpinner.selectedItem
        if (condition == Conditions.TIME_PERIOD){
            val startTime = (timeFix(mStartTimePicker.hour)+":"+timeFix(mStartTimePicker.minute)).toTimeValue()
            val endTime = (timeFix(mEndTimePicker.hour)+":"+timeFix(mEndTimePicker.minute)).toTimeValue()
            if(startTime.toInt() >= endTime.toInt())
                return false
        }
        return true
    }
}
