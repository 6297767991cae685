/*
 * Lets the user pick and edit one trigger condition for an automation rule, then hands it back to
 * the host activity as a condition string. onCreateView reads the ParsedRuleCondition from the
 * activity intent, binds the views and runs the init methods; each one fills one control and, when
 * the condition is not empty, selects the stored value. Choosing a trigger type hides the
 * condition blocks, shows the ones that type needs and calls the matching init method.
 * Device-based types go through setDeviceSpinnerWithDevicesList, which filters devices by type and
 * by the selected area into mCurrentShownDeviceList. The schedule controls write strTime,
 * mSelectedDate, selWeekList and mSelDayOfMonth as the user edits them. On save, isValid checks
 * the input and produceTriggerString reads the selections and that shared state back into a
 * string; the activity then finishes with RESULT_OK, or with RESULT_CANCELED when no string could
 * be built.
 */
package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAlarmString
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Fragment whose views are all bound in onCreateView, so the lateinit view fields are unset until
 * then and no init method may run earlier. The screen is closed through finishCurrentActivity
 * after a result is set.
 */
class EditTriggerFragment : CommandFragment() {
    /**
     * Save validates, builds and returns the trigger string. Cancel is wired to a separate
     * listener object that is handed this fragment.
     */
    private lateinit var mSaveButton: Button;
    private lateinit var mCancelButton: Button;

    //Trigger Type
    private lateinit var mTriggerTypeSpinner: Spinner
    /**
     * Lists only the areas that contain at least one device. Its selected label is turned back
     * into an area value whenever a device list or a trigger string is built.
     */
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mModeSpinner: Spinner

    /**
     * Its entries line up one-to-one with mCurrentShownDeviceList, so a selected position indexes
     * that list directly.
     */
    private lateinit var mDeviceSpinner: Spinner

    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mScheduleSpinner: Spinner
    private lateinit var mMonthDateSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    /**
     * Not a Spinner but a clickable view whose lux_content text shows the value of
     * mLuxnumberPicker.
     */
    private lateinit var mLuxSpinner: View

    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mAQSSpinner: Spinner
    /**
     * Holds the durations for the open-for-a-while and close-for-a-while triggers. Its position is
     * turned into a number through the fixed tables in getSwitchOnTimeIndex and
     * produceTriggerString.
     */
    private lateinit var mDCforaWhileactionSpinner: Spinner
    /**
     * Three entries: region 1, region 2 and any. The position plus one becomes the motion region
     * number in the trigger string.
     */
    private lateinit var mRegionSpinner: Spinner
    /**
     * initLuxSpinner sets its range to 0..16, and its integer value is written unchanged into lux
     * triggers.
     */
    private lateinit var mLuxnumberPicker: NumberPicker

    /**
     * Area numbers walked by initAreaSpinner. Each also serves as a one-based index into the area
     * label array, so area 3 uses label index 2.
     */
    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5

    /**
     * Positions in the plain mode spinner. Stored mode "0" selects 0, "1" selects 1 and anything
     * else selects 2. produceTriggerString writes the selected position straight back as the mode
     * number, so position 2 yields ".mode==2".
     */
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    /**
     * Positions in the exit/entry mode spinner. MODE_EXIT_ARM_INDEX (0) stands for mode "1" and
     * MODE_EXIT_HOME_INDEX (1) for mode "2", both when restoring and when saving.
     */
    private val MODE_EXIT_HOME_INDEX = 1
    private var MODE_DISARM_INDEX = 0
    private var MODE_EXIT_ARM_INDEX = 0

    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_EXIT = 1
    private val TRIGGER_SPINNER_INDEX_MODE_CHANGE_ENTRY = 2
    private val TRIGGER_SPINNER_INDEX_DC_OPEN = 3
    private val TRIGGER_SPINNER_INDEX_DC_CLOSE = 4
    private val TRIGGER_SPINNER_INDEX_MOTION = 5
    private val TRIGGER_SPINNER_INDEX_NO_MOTION = 6
    private val TRIGGER_SPINNER_INDEX_SCENE_BUTTON = 7
    private val TRIGGER_SPINNER_INDEX_TRIGGER_ALARM = 8
    private val TRIGGER_SPINNER_INDEX_SCHEDULE = 9
    private val TRIGGER_SPINNER_INDEX_TEMP_ABOVE = 10
    private val TRIGGER_SPINNER_INDEX_TEMP_BELOW = 11
    private val TRIGGER_SPINNER_INDEX_HUMID_ABOVE = 12
    private val TRIGGER_SPINNER_INDEX_HUMID_BELOW = 13
    private val TRIGGER_SPINNER_INDEX_POWER_CONSUMPTION = 14

    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_INDEX = 15
    private val TRIGGER_SPINNER_INDEX_AIR_QUALITY_CO2 = 16
    private val TRIGGER_SPINNER_INDEX_LUX_ABOVE = 17
    private val TRIGGER_SPINNER_INDEX_LUX_BELOW = 18

    private val TRIGGER_SPINNER_INDEX_DIDO_OPEN = 19
    private val TRIGGER_SPINNER_INDEX_DIDO_CLOSE = 20

    private val TRIGGER_SPINNER_INDEX_DIO52_DI_OPEN = 21
    private val TRIGGER_SPINNER_INDEX_DIO52_DI_CLOSE = 22
	private val TRIGGER_SPINNER_INDEX_VDP_BUTTON_PRESSED = 23
	
	private var TRIGGER_SPINNER_INDEX_MODE_CHANGE = 0

    /**
     * Positions in the air quality spinner, shared by the index trigger and the CO2 trigger. Good,
     * fair and poor each become fixed thresholds in produceTriggerString.
     */
    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_FAIR = 1
    private val AIR_QUALITY_POOR = 2

    /**
     * Positions in the schedule spinner, in the order initScheduleTypeSpinner adds its entries.
     * Positions 3 to 7 exist only when the flavor and version checks there add the interval
     * entries.
     */
    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_HOUR_INDEX = 3
    private val SCHEDULE_EVERY_30MINS_INDEX = 4
    private val SCHEDULE_EVERY_20MINS_INDEX = 5
    private val SCHEDULE_EVERY_15MINS_INDEX = 6
    private val SCHEDULE_EVERY_10MINS_INDEX = 7

    /**
     * Positions in the scene button spinner. Stored "1" to "3" map to 0 to 2 and any other value
     * maps to 3; the trigger string uses the position plus one.
     */
    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 1
    private val SCENE_BUTTON_3_INDEX = 2
    private val SCENE_BUTTON_4_INDEX = 3

    /**
     * isValid checks this limit against the number as typed, before produceTriggerString
     * multiplies it by 10. Typing 6900 passes and produces ">=69000".
     */
    private val POWER_CONSUMPTION_MAXIMUM = 6900

    /**
     * Container views shown or hidden per trigger type. Hiding a block hides the controls inside
     * it, but their selections stay set.
     */
    private lateinit var mAreaBlock: View
    private lateinit var mModeBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mScheduleBlock: View
    /**
     * Internal rather than private, so other code in the same module can reach it.
     */
    internal lateinit var mDateBlock: View
    private lateinit var mTimeBlock: View
    private lateinit var mWeekDayBlock: View
    private lateinit var mTemperatureBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mPowerBlock: View
    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mMonthDateBlock: View
    private lateinit var mAQSBlock: View
    private lateinit var mRegionBlock: View
    private lateinit var mDCforaWhileactionBlock: View
    private lateinit var mAlarmBlock: View
    private lateinit var mLuxBlock: View
    private lateinit var mLuxnumberPickerBlock: View
    /**
     * Not a Spinner but a view holding the time_content text, which shows mTimePicker's value as
     * "HH:MM".
     */
    private lateinit var mTimeSpinner: View

    /**
     * Master toggle for the week. Checking it checks all seven day buttons; unchecking it clears
     * them only when selWeekList holds all seven.
     */
    internal lateinit var mEveryday: ToggleButton
    /**
     * Sunday comes first. initWeekDateTypeSpinner collects these buttons in order, so a stored
     * weekday index 0..6 picks its button directly.
     */
    private lateinit var mSunday: ToggleButton
    private lateinit var mMonday: ToggleButton
    private lateinit var mTuesday: ToggleButton
    private lateinit var mWednesday: ToggleButton
    private lateinit var mThursday: ToggleButton
    private lateinit var mFriday: ToggleButton
    private lateinit var mSaturday: ToggleButton

    /**
     * Always used in 24-hour mode. Its hour and minute feed strTime.
     */
    private lateinit var mTimePicker: TimePicker

    /**
     * Assigned in onCreateView before any init method runs. When the intent carries no condition
     * it is a placeholder with mEmptyRuleCondition set, and the restore paths check that flag
     * before reading its fields.
     */
    private lateinit var mCondition: ParsedRuleCondition

    /**
     * Schedule time as four digits HHMM; for example 7:05 becomes "0705". It starts as "0000" and
     * is rewritten by initTimeTypeSpinner and by the time picker listener.
     */
    private var strTime: String = "0000"
    /**
     * Selected weekdays, read by produceTriggerString and by the everyday toggle. Seven entries
     * mean every day, fewer entries produce one WHHMM term each, and none produces no trigger.
     */
    internal val selWeekList = ArrayList<Int>()
    /**
     * Date of a once-only schedule, held in the display format chosen in showDateBlock.
     * produceTriggerString parses it back to yyyy/MM/dd.
     */
    internal var mSelectedDate: String = ""
    /** 存放每個月幾號，n = 1..31   */
    private var mSelDayOfMonth: String = "1"
    /**
     * Devices currently offered in mDeviceSpinner, in spinner order.
     * setDeviceSpinnerWithDevicesList rebuilds it, and the spinner position indexes it when a
     * trigger is built.
     */
    private var mCurrentShownDeviceList = ArrayList<Device>()
    private var mDeviceType: String = ""

    companion object {

        /**
         * Takes no arguments, because the condition to edit is read from the host activity's
         * intent in onCreateView rather than from fragment arguments.
         */
        fun newInstance(): EditTriggerFragment {

            val fragment = EditTriggerFragment()

            return fragment
        }
    }

    /**
     * Binds the views, then runs the init methods, which rely on mCondition already being set. The
     * area spinner must hold its adapter before any device list is built, because building one
     * reads the selected area label.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // The safe cast yields null when the extra is missing or has another type, and the next
        // line turns null into an empty placeholder condition.
        val condition =requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)as? ParsedRuleCondition
        mCondition=condition?:ParsedRuleCondition(mEmptyRuleCondition = true)

        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view.
        val v = inflater.inflate(R.layout.fragment_rule_trigger, container, false)

        mTriggerTypeSpinner = v.findViewById(R.id.trigger_type_spinner)

        mAreaSpinner=v.findViewById(R.id.area_spinner)
        mModeSpinner=v.findViewById(R.id.mode_spinner)
        mPowerEditText=v.findViewById(R.id.power_edit_text)

        mRegionSpinner=v.findViewById(R.id.region_spinner)
        mTemperatureSpinner=v.findViewById(R.id.temperature_spinner)
        mAQSSpinner=v.findViewById(R.id.aqs_spinner)
        mHumiditySpinner=v.findViewById(R.id.humidity_spinner)

        mDeviceSpinner=v.findViewById(R.id.device_spinner)
        mScheduleSpinner=v.findViewById(R.id.schedule_spinner)


        mTimeSpinner=v.findViewById(R.id.time_spinner)
        mTimePicker=v.findViewById(R.id.timePicker)


        mMonthDateSpinner=v.findViewById(R.id.month_date_spinner)


        mSceneButtonSpinner=v.findViewById(R.id.scene_button_spinner)

        mAlarmSpinner=v.findViewById(R.id.alarm_spinner)
        mLuxSpinner=v.findViewById(R.id.lux_spinner)
        mLuxnumberPicker=v.findViewById(R.id.lux_numberpicker)
        mLuxnumberPickerBlock=v.findViewById(R.id.lux_numberpicker_block)
        mDCforaWhileactionSpinner=v.findViewById(R.id.action_spinner)
        mDCforaWhileactionBlock=v.findViewById(R.id.action_spinner_block)
        mAreaBlock=v.findViewById(R.id.area_spinner_block)
        mTemperatureBlock=v.findViewById(R.id.temperature_spinner_block)
        mAQSBlock =v.findViewById(R.id.aqs_spinner_block)
        mDeviceSpinnerBlock=v.findViewById(R.id.device_spinner_block)
        mModeBlock=v.findViewById(R.id.mode_spinner_block)
        mPowerBlock=v.findViewById(R.id.power_spinner_block)
        mRegionBlock=v.findViewById(R.id.region_spinner_block)
        mHumidityBlock =v.findViewById(R.id.humidity_spinner_block)
        mScheduleBlock=v.findViewById(R.id.schedule_spinner_block)

        mDateBlock=v.findViewById(R.id.date_block)
        mTimeBlock=v.findViewById(R.id.time_spinner_block)
        mMonthDateBlock=v.findViewById(R.id.month_date_spinner_block)
        mWeekDayBlock=v.findViewById(R.id.week_date_block)
        mSceneButtonSpinnerBlock=v.findViewById(R.id.scene_button_spinner_block)
        mAlarmBlock=v.findViewById(R.id.alarm_spinner_block)
        mLuxBlock=v.findViewById(R.id.lux_spinner_block)
        mEveryday=v.findViewById(R.id.everyday)
        mSunday=v.findViewById(R.id.week_0)
        mMonday=v.findViewById(R.id.week_1)
        mTuesday=v.findViewById(R.id.week_2)
        mWednesday=v.findViewById(R.id.week_3)
        mThursday=v.findViewById(R.id.week_4)
        mFriday=v.findViewById(R.id.week_5)
        mSaturday=v.findViewById(R.id.week_6)

        mSaveButton = v.findViewById(R.id.save_button)
        mCancelButton = v.findViewById(com.garlenex.homeportal.us.R.id.cancel_button)

        // All of these except initDateSelection read mCondition, which is why it is assigned above
        // first.
        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()

        // Cancel is handled by a separate listener object constructed with this fragment.
        mCancelButton.setOnClickListener(EditTriggerFragmentOnCreateViewClosure(this))

        // When isValid fails nothing else happens, since isValid has already shown a toast. A
        // built string goes back under EDIT_CONDITION_RESULT_EXTRA with RESULT_OK. A null string
        // closes the screen with RESULT_CANCELED and an empty Intent; this happens, for example,
        // when the area spinner has no selection or a device-based type has no valid device
        // chosen.
        mSaveButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                if (isValid()) {
                    UIHelper.hideSoftKeyboard(requireActivity())
                    val trigger = produceTriggerString()
                    if (trigger != null) {
                        val data = Intent()
                        data.putExtra(RuleDetailFragment.EDIT_CONDITION_RESULT_EXTRA, trigger)
                        requireActivity().setResult(Activity.RESULT_OK, data)

                        finishCurrentActivity()
                    } else {
                        requireActivity().setResult(Activity.RESULT_CANCELED, Intent())
                        finishCurrentActivity()
                    }
                }
            }
        })



        return v
    }

    // Builds the trigger-type spinner, shows the condition blocks for the chosen trigger,
    // and selects the entry matching the stored rule condition.
    private fun initTriggerTypeSpinner() {
        // Adapter over the Triggers labels. The code identifies the selection by comparing the
        // selected label string. Restoring uses getPosition, which returns -1 for a label not in
        // the list.
        val adapter = ArrayAdapter(context, R.layout.spinner_text, android.R.id.text1, Triggers.triggers)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Runs each time the type changes, including the restored selection. It hides the
            // condition blocks, shows the ones the new type needs and calls the matching init
            // method, which rebuilds that block's control and reapplies the stored value.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                // Resetting first stops blocks from the previous type from staying on screen. The
                // for-a-while duration block is handled by setDeviceSpinnerWithDevicesList, which
                // hides it along with the other device-dependent blocks.
                mModeBlock.visibility = View.GONE
                mScheduleBlock.visibility = View.GONE
                mDateBlock.visibility = View.GONE
                mAreaBlock.visibility = View.GONE
                mTimeBlock.visibility = View.GONE
                mTimePicker.visibility = View.GONE
                mDeviceSpinnerBlock.visibility = View.GONE
                mMonthDateBlock.visibility = View.GONE
                mWeekDayBlock.visibility = View.GONE
                mSceneButtonSpinnerBlock.visibility = View.GONE
                mAlarmBlock.visibility = View.GONE
                mTemperatureBlock.visibility = View.GONE
                mAQSBlock.visibility = View.GONE
                mHumidityBlock.visibility = View.GONE
                mPowerBlock.visibility = View.GONE
                mRegionBlock.visibility = View.GONE
                mLuxBlock.visibility = View.GONE
                mLuxnumberPicker.visibility = View.GONE
                mLuxnumberPickerBlock.visibility = View.GONE

                val selectedTrigger = adapter.getItem(position)
                if (selectedTrigger == Triggers.MODE_CHANGE || selectedTrigger == Triggers.MODE_CHANGE_EXIT || selectedTrigger == Triggers.MODE_CHANGE_ENTRY) {
                    mModeBlock.visibility = View.VISIBLE
                    mAreaBlock.visibility = View.VISIBLE
                    mModeBlock.visibility = View.VISIBLE
                    // Rebuilds the mode adapter on every change, because plain mode changes and
                    // exit/entry use different arrays and index mappings.
                    initModeSpinner(selectedTrigger)
                } else if (selectedTrigger == Triggers.DC_OPEN || selectedTrigger == Triggers.DC_CLOSE ||
                    selectedTrigger == Triggers.NO_MOTION  || selectedTrigger == Triggers.DIDO_OPEN ||  selectedTrigger == Triggers.DIDO_CLOSE
                    || selectedTrigger == Triggers.DIO52_DI_OPEN ||  selectedTrigger == Triggers.DIO52_DI_CLOSE) {
                    // The visibility set here is provisional. setDeviceSpinnerWithDevicesList
                    // hides the device and value blocks again and shows them only when the
                    // selected area has matching devices.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.DC_OPEN_For_Awhile || selectedTrigger == Triggers.DC_CLOSE_For_Awhile){
                    // Shows the device list plus the duration spinner.
                    // initDCforAwhileTimePeriodSpinner reselects the stored duration from
                    // mDCforAwhaleTimePeriod.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initDCforAwhileTimePeriodSpinner()
                }
                else if (selectedTrigger == Triggers.AIR_QUALITY_INDEX || selectedTrigger == Triggers.AIR_QUALITY_CO2) {
                    // Both air quality types share one band spinner, so initAQSSpinner receives
                    // the type to know which stored field to read.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mAQSBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initAQSSpinner(selectedTrigger)
                } else if (selectedTrigger == Triggers.SCENE_BUTTON || selectedTrigger == Triggers.VDP_BUTTON_PRESSED) {
                    // Scene buttons and VDP button presses share this branch. Once
                    // setDeviceSpinnerWithDevicesList finds devices, it shows the scene button
                    // block again only for SCENE_BUTTON.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.TRIGGER_ALARM) {
                    // Alarm triggers need only an area and an alarm type, with no device, so
                    // setDeviceSpinnerWithDevicesList is not called.
                    mAreaBlock.visibility = View.VISIBLE
                    mAlarmBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.TEMP_ABOVE || selectedTrigger == Triggers.TEMP_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mTemperatureBlock.visibility = View.VISIBLE
                    initTemperatureSpinner(selectedTrigger)
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.HUMIDITY_ABOVE || selectedTrigger == Triggers.HUMIDITY_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mHumidityBlock.visibility = View.VISIBLE
                    initHumiditySpinner(selectedTrigger)
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.POWER_CONSUMPTION) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mPowerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.SCHEDULE) {
                    // Schedules use neither area nor device. The schedule spinner's own listener
                    // decides which date, time, week or month blocks appear.
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW) {
                    // The device list is built first. Then initLuxSpinner reads the stored lux
                    // bound for the chosen direction.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinner.visibility = View.VISIBLE
                    mLuxBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initLuxSpinner(selectedTrigger)
                }else if (selectedTrigger == Triggers.MOTION) {
                    // Motion shows the region block here. Once the device spinner's listener runs,
                    // the block stays visible only for an ipcam device when the flavor enables
                    // motion detection.
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mRegionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initRegionSpinner()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // init Spinner with shown data
        if (!mCondition.mEmptyRuleCondition) {
            var item = 0
            // Maps the parsed condition type to the matching adapter position. Types with no
            // branch leave item at 0, which selects the first entry.
            when (mCondition.type) {
                RuleConditionParser.MODE_CHANGE -> {
                    item = adapter.getPosition(Triggers.MODE_CHANGE)
                }
                RuleConditionParser.MODE_CHANGE_EXIT -> {
                    item = adapter.getPosition(Triggers.MODE_CHANGE_EXIT)
                }
                RuleConditionParser.MODE_START_ENTRY -> {
                    item = adapter.getPosition(Triggers.MODE_CHANGE_ENTRY)
                }
                // One open type covers door contacts and the dido50 and dio52_di inputs, so the
                // device at the stored area and zone decides which label is shown. A missing
                // device (null) falls through to DC_OPEN.
                RuleConditionParser.DC_OPEN -> {
                    val device : Device? = DevicesCenter.getInstace().getDeviceByAreaZone(
                        mCondition.mArea, mCondition.mZone)
                    if (device?.type == "device_type.dido50") {
                        item = adapter.getPosition(Triggers.DIDO_OPEN)
                    }else if (device?.type == "device_type.dio52_di") {
                        item = adapter.getPosition(Triggers.DIO52_DI_OPEN)
                    }
                    else {
                        item = adapter.getPosition(Triggers.DC_OPEN)
                    }

                }
                RuleConditionParser.DC_CLOSE -> {
                    val device : Device? = DevicesCenter.getInstace().getDeviceByAreaZone(
                        mCondition.mArea, mCondition.mZone)
                    if (device?.type == "device_type.dido50") {
                        item = adapter.getPosition(Triggers.DIDO_CLOSE)
                    }else if (device?.type == "device_type.dio52_di") {
                        item = adapter.getPosition(Triggers.DIO52_DI_CLOSE)
                    }
                    else {
                        item = adapter.getPosition(Triggers.DC_CLOSE)
                    }

                }
                RuleConditionParser.DC_OPEN_FOR_AWHILE -> {
                    item = adapter.getPosition(Triggers.DC_OPEN_For_Awhile)
                }
                RuleConditionParser.DC_CLOSE_FOR_AWHILE -> {
                    item = adapter.getPosition(Triggers.DC_CLOSE_For_Awhile)
                }
                RuleConditionParser.MOTION_RESTORED -> {
                    item = adapter.getPosition(Triggers.NO_MOTION)
                }
                RuleConditionParser.MOTION_DETECTED -> {
                    item = adapter.getPosition(Triggers.MOTION)
                }
                RuleConditionParser.TRIGGER_ALARM -> {
                    item = adapter.getPosition(Triggers.TRIGGER_ALARM)
                }
                // Same lookup for button presses. A device of type vdp selects VDP_BUTTON_PRESSED;
                // anything else, including no device, selects SCENE_BUTTON.
                RuleConditionParser.SCENE_PRESSED -> {
                    val device : Device? = DevicesCenter.getInstace().getDeviceByAreaZone(
                        mCondition.mArea, mCondition.mZone)
                    if (device?.type == "device_type.vdp") {
                        item = adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                    }else {
                        item = adapter.getPosition(Triggers.SCENE_BUTTON)
                    }

                }
                // The plain and the fair variant of each air quality type map to one entry.
                // initAQSSpinner picks the band from the stored threshold.
                RuleConditionParser.AIR_QUALITY_INDEX, RuleConditionParser.AIR_QUALITY_INDEX_FAIR -> {
                    item = adapter.getPosition(Triggers.AIR_QUALITY_INDEX)
                }
                RuleConditionParser.AIR_QUALITY_CO2, RuleConditionParser.AIR_QUALITY_CO2_FAIR -> {
                    item = adapter.getPosition(Triggers.AIR_QUALITY_CO2)
                }
                // Every schedule type, EVERYDAY included, maps to the single schedule entry.
                // initScheduleTypeSpinner chooses the sub-type from mCondition.type.
                RuleConditionParser.SCHEDULE_ONCE, RuleConditionParser.SCHEDULE_EVERYMONTH, RuleConditionParser.SCHEDULE_EVERYWEEK, RuleConditionParser.SCHEDULE_EVERYDAY, RuleConditionParser.SCHEDULE_EVERYHOUR, RuleConditionParser.SCHEDULE_EVERY30MINS, RuleConditionParser.SCHEDULE_EVERY20MINS, RuleConditionParser.SCHEDULE_EVERY15MINS, RuleConditionParser.SCHEDULE_EVERY10MINS -> {
                    item = adapter.getPosition(Triggers.SCHEDULE)
                }
                RuleConditionParser.TEMPERATURE_ABOVE -> {
                    item = adapter.getPosition(Triggers.TEMP_ABOVE)
                }
                RuleConditionParser.TEMPERATURE_BELOW -> {
                    item = adapter.getPosition(Triggers.TEMP_BELOW)
                }
                RuleConditionParser.HUMIDITY_ABOVE -> {
                    item = adapter.getPosition(Triggers.HUMIDITY_ABOVE)
                }
                RuleConditionParser.HUMIDITY_BELOW -> {
                    item = adapter.getPosition(Triggers.HUMIDITY_BELOW)
                }
                RuleConditionParser.POWER_CONSUMPTION_ABOVE -> {
                    item = adapter.getPosition(Triggers.POWER_CONSUMPTION)
                }
                RuleConditionParser.LUX_ABOVE -> {
                    item = adapter.getPosition(Triggers.LUX_ABOVE)
                }
                RuleConditionParser.LUX_BELOW -> {
                    item = adapter.getPosition(Triggers.LUX_BELOW)
                }
            }
            // Setting the selection fires the listener above, which builds the blocks for the
            // restored type.
            mTriggerTypeSpinner.setSelection(item)
        } else {
            mTriggerTypeSpinner.setSelection(0)
        }
    }

    /**
     * Builds the labels Area 1..Area 5 but keeps only areas with at least one device, so a spinner
     * position is not the area number. With devices only in areas 1 and 3, the spinner holds two
     * entries and position 1 means area 3. For this reason the selection is restored by label, not
     * by position.
     */
    private fun initAreaSpinner() {

        val areaArray = ArrayList<String>()
        val spinnerArray: Array<String>

        spinnerArray = arrayOf(getString(R.string.v2_area) + " 1", getString(R.string.v2_area) + " 2",
            getString(R.string.v2_area) + " 3", getString(R.string.v2_area) + " 4", getString(R.string.v2_area) + " 5")

        // Only list areas that contain devices
        for (index in AREA1..AREA5) {

            // Queried with the area number as text, the same string form that is compared with
            // Device.area when devices are filtered.
            val deviceListOneArea = DevicesCenter.getInstace().getDevicesByArea(index.toString())
            if (deviceListOneArea.size > 0) {
                areaArray.add(spinnerArray[index - 1])
            }
        }

        // When no area has devices, no adapter is set and the spinner's selectedItem is null. The
        // mode and alarm branches of produceTriggerString then return null.
        if (areaArray.size > 0) {
            val areaAdapter = ArrayAdapter(context!!, R.layout.spinner_text, areaArray)
            areaAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = areaAdapter

            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // Update rule data to UI
        if (!mCondition.mEmptyRuleCondition) {
            // The value from toAreaIndex indexes spinnerArray. getOrElse turns an out-of-range
            // index into "", which indexOf cannot find, so the -1 result falls back to position 0.
            val index = areaArray.indexOf(spinnerArray.getOrElse(toAreaIndex(mCondition.mArea)) { "" })
            mAreaSpinner.setSelection(if (index >= 0) index else 0)
        } else {
            mAreaSpinner.setSelection(0)
        }
    }

    /**
     * The default argument lets onCreateView build the plain mode adapter; the trigger type
     * listener calls it again with the chosen type to switch arrays. Any choice other than the
     * three mode labels changes nothing.
     */
    private fun initModeSpinner(choice : String = Triggers.MODE_CHANGE) {

        if( choice == Triggers.MODE_CHANGE ) {
            val modeAdapter = ArrayAdapter.createFromResource(context!!, R.array.trigger_mode_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.adapter = modeAdapter

            if (!mCondition.mEmptyRuleCondition) {
                val index: Int
                // Stored "0" and "1" select positions 0 and 1. Any other value, such as "2",
                // selects position 2.
                when (mCondition.mMode) {
                    "0" -> index = MODE_DISARM_INDEX
                    "1" -> index = MODE_FULLARM_INDEX
                    else -> index = MODE_HOME_INDEX
                }

                mModeSpinner.setSelection(index)
            } else {
                mModeSpinner.setSelection(0)
            }
        }
        else if (choice == Triggers.MODE_CHANGE_EXIT || choice == Triggers.MODE_CHANGE_ENTRY) {
            // Exit and entry share one array with two positions.
            val modeAdapter = ArrayAdapter.createFromResource(context!!, R.array.trigger_mode_exit_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.adapter = modeAdapter

            if (!mCondition.mEmptyRuleCondition) {
                val index: Int
                // Stored "1" selects the arm position 0. Any other stored mode selects position 1,
                // which produceTriggerString writes back as mode "2".
                when (mCondition.mMode) {
                    "1" -> index = MODE_EXIT_ARM_INDEX
                    else -> index = MODE_EXIT_HOME_INDEX
                }

                mModeSpinner.setSelection(index)
            } else {
                mModeSpinner.setSelection(0)
            }
        }
    }

    /**
     * The entry order must match the SCHEDULE_* position constants, because both the listener and
     * produceTriggerString switch on the raw position.
     */
    private fun initScheduleTypeSpinner() {

        val scheduleArray = ArrayList<String>()

        scheduleArray.add(getString(R.string.v2_schedule_once))
        scheduleArray.add(getString(R.string.v2_schedule_weekly))
        scheduleArray.add(getString(R.string.v2_schedule_monthly))

        // The five interval entries are added only when the flavor shows hourly schedules. When
        // sXML_Version is 2, the flavor must also show tag groups. Otherwise the spinner has three
        // entries.
        if (FlavorFactory.getFlavorInstance().isShowScheduleHourly) {

            if ( GlobalInfo.sXML_Version == 2 ) {
                if (FlavorFactory.getFlavorInstance().isShowTagGroup) {
                    scheduleArray.add(getString(R.string.v2_schedule_hourly))
                    scheduleArray.add(getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute))
                    scheduleArray.add(getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute))
                    scheduleArray.add(getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute))
                    scheduleArray.add(getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute))
                }
            } else {
                scheduleArray.add(getString(R.string.v2_schedule_hourly))
                scheduleArray.add(getString(R.string.v2_schedule_every) + " 30 " + getString(R.string.v2_minute))
                scheduleArray.add(getString(R.string.v2_schedule_every) + " 20 " + getString(R.string.v2_minute))
                scheduleArray.add(getString(R.string.v2_schedule_every) + " 15 " + getString(R.string.v2_minute))
                scheduleArray.add(getString(R.string.v2_schedule_every) + " 10 " + getString(R.string.v2_minute))
            }
        }

        // Built from the list above, so the adapter's size changes with the flags checked there.
        val scheduleAdapter = ArrayAdapter(context!!, R.layout.spinner_text, scheduleArray)
        scheduleAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mScheduleSpinner.adapter = scheduleAdapter
        mScheduleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Hides the date, time, month and week blocks, then shows the ones the chosen schedule
            // needs. Interval schedules need none, because their trigger strings use fixed minute
            // lists over the whole day.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

                mDateBlock.setVisibility(View.GONE)
                mTimeBlock.setVisibility(View.GONE)
                mTimePicker.setVisibility(View.GONE)

                mMonthDateBlock.setVisibility(View.GONE)
                mWeekDayBlock.setVisibility(View.GONE)

                // Once needs a date and a time, weekly needs weekdays and a time, and monthly
                // needs a day of the month and a time.
                when (position) {
                    SCHEDULE_ONCE_INDEX -> {
                        // Once
                        showDateBlock()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        // Every Week
                        initWeekDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        // Every Month
                        initMonthDateTypeSpinner()
                        initTimeTypeSpinner()
                    }
                    SCHEDULE_EVERY_HOUR_INDEX -> {
                        // Hourly
                    }
                    SCHEDULE_EVERY_30MINS_INDEX -> {
                        // Every 30 mins
                    }
                    SCHEDULE_EVERY_20MINS_INDEX -> {
                        // Every 20 mins
                    }
                    SCHEDULE_EVERY_15MINS_INDEX -> {
                        // Every 15 mins
                    }
                    SCHEDULE_EVERY_10MINS_INDEX -> {
                        // Every 10 mins
                    }
                }
            }

            // With nothing selected, all date and time controls stay hidden.
            override fun onNothingSelected(parent: AdapterView<*>) {
                mDateBlock.setVisibility(View.GONE)
                mTimeBlock.setVisibility(View.GONE)
                mTimePicker.setVisibility(View.GONE)

                mMonthDateBlock.setVisibility(View.GONE)
                mWeekDayBlock.setVisibility(View.GONE)
            }
        }

        // Update rule data to UI
        if (!mCondition.mEmptyRuleCondition) {
            // Turns the stored schedule type into a position. SCHEDULE_EVERYDAY and any unknown
            // type land on the weekly position, where initWeekDateTypeSpinner checks all days for
            // EVERYDAY.
            val index: Int
            when (mCondition.type) {
                RuleConditionParser.SCHEDULE_ONCE -> index = SCHEDULE_ONCE_INDEX
                RuleConditionParser.SCHEDULE_EVERYMONTH -> index = SCHEDULE_EVERY_MONTH_INDEX
                RuleConditionParser.SCHEDULE_EVERYWEEK -> index = SCHEDULE_EVERY_WEEK_INDEX
                RuleConditionParser.SCHEDULE_EVERYHOUR -> index = SCHEDULE_EVERY_HOUR_INDEX
                RuleConditionParser.SCHEDULE_EVERY30MINS -> index = SCHEDULE_EVERY_30MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY20MINS -> index = SCHEDULE_EVERY_20MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY15MINS -> index = SCHEDULE_EVERY_15MINS_INDEX
                RuleConditionParser.SCHEDULE_EVERY10MINS -> index = SCHEDULE_EVERY_10MINS_INDEX
                else -> index = SCHEDULE_EVERY_WEEK_INDEX
            }

            mScheduleSpinner.setSelection(index)
        } else {
            mModeSpinner.setSelection(0)
        }
    }

    /**
     * Shows the once-schedule date and sets mSelectedDate in the display format picked by
     * mDateFormat: 0 gives yyyy/MM/dd, 1 gives dd/MM/yyyy, 2 gives MM/dd/yyyy and anything else
     * gives yyyy/MM/dd. A stored date is parsed as yyyy/MM/dd and reformatted; without one,
     * today's date is used. produceTriggerString does the reverse conversion, so the two format
     * tables must stay in step.
     */
    private fun showDateBlock() {
        mDateBlock.setVisibility(View.VISIBLE)

        val calendar = Calendar.getInstance()
        var dateFormat = SimpleDateFormat("yyyy/MM/dd")

        val dateTxt = mDateBlock.findViewById<View>(R.id.schedule_date) as TextView
        when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> dateFormat = SimpleDateFormat("yyyy/MM/dd")
            1 -> dateFormat = SimpleDateFormat("dd/MM/yyyy")
            2 -> dateFormat = SimpleDateFormat("MM/dd/yyyy")
        }

        // Use the rule's date if it has one, otherwise today
        if (!mCondition.mEmptyRuleCondition) {

            if (mCondition.mScheduleOnceDate != "") {
                val sdf = SimpleDateFormat("yyyy/MM/dd")

                // SimpleDateFormat.parse throws ParseException when the stored text does not begin
                // with a date in yyyy/MM/dd form.
                val date: Date = sdf.parse(mCondition.mScheduleOnceDate)
                mSelectedDate = dateFormat.format(date)

                dateTxt.text = mSelectedDate
            } else {
                // Get today date
                mSelectedDate = dateFormat.format(calendar.time)
                dateTxt.text = mSelectedDate
            }
        } else {
            // Get today date
            mSelectedDate = dateFormat.format(calendar.time)
            dateTxt.text = mSelectedDate
        }
    }

    /**
     * The click handler is a separate object given this fragment. mDateBlock and mSelectedDate are
     * internal, so code outside the class in this module can reach them.
     */
    private fun initDateSelection() {
        mDateBlock.setOnClickListener(EditTriggerFragmentInitDateSelectionClosure(this))
    }

    /**
     * Shows the time picker in 24-hour form, fills it from the stored "H:M" start time, and copies
     * the value into time_content and strTime. For example, stored "7:5" sets 7 and 5, shows
     * "07:05" and stores "0705". Without a stored time, the picker keeps the time it already
     * shows. Each call registers a new listener, which replaces the previous one.
     */
    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE
        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)
        //init time list
        if (!mCondition.mEmptyRuleCondition) {
            // parseInt throws NumberFormatException when either part is not a number. A string
            // without a colon fails on the missing second part.
            if (mCondition.mScheduleTimeStart != "") {
                val startTime = mCondition.mScheduleTimeStart.split(":")
                mTimePicker.hour = Integer.parseInt(startTime[0])
                mTimePicker.minute = Integer.parseInt(startTime[1])
            }
        }
        mTimeSpinner.findViewById<TextView>(R.id.time_content).text = "${timeFix(mTimePicker.hour)}:${timeFix(mTimePicker.minute)}"
        strTime = "${timeFix(mTimePicker.hour)}${timeFix(mTimePicker.minute)}"
        mTimePicker.setOnTimeChangedListener(object: TimePicker.OnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
                mTimeSpinner.findViewById<TextView>(R.id.time_content).text = "${timeFix(hourOfDay)}:${timeFix(minute)}"
                strTime = "${timeFix(hourOfDay)}${timeFix(minute)}"
            }
        })

    }


    /**
     * Each label pairs the entry of periods_numbs with the unit at the same index of
     * action_switch_on_periods. The count comes from the unit array, so periods_numbs must be at
     * least as long. Positions must line up with the 20-entry tables in getSwitchOnTimeIndex and
     * produceTriggerString.
     */
    private fun initDCforAwhileTimePeriodSpinner() {
        val periods = Array<String>(resources.getStringArray(R.array.action_switch_on_periods).count(),
                {i ->
                    "${resources.getIntArray(R.array.periods_numbs)[i]} ${resources.getStringArray(R.array.action_switch_on_periods)[i]}"})
        val adapter = ArrayAdapter<String>(context, R.layout.spinner_text, periods)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mDCforaWhileactionSpinner.adapter = adapter
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mDCforAwhaleTimePeriod != "") {
                val swtichOnTime = mCondition.mDCforAwhaleTimePeriod
                mDCforaWhileactionSpinner.setSelection(getSwitchOnTimeIndex(swtichOnTime))
                return
            }
        }
        mDCforaWhileactionSpinner.setSelection(0)
    }

    /**
     * Turns a stored duration into its spinner position, the reverse of the position table in
     * produceTriggerString. For example, "120" gives 11, which is written back as ">=120". Any
     * value not listed gives 0.
     */
    private fun getSwitchOnTimeIndex(time:String):Int{
        return when(time){
            "5"->0
            "10"->1
            "20"->2
            "30"->3
            "40"->4
            "50"->5
            "60"->6
            "70"->7
            "80"->8
            "90"->9
            "100"->10
            "120"->11
            "180"->12
            "240"->13
            "300"->14
            "600"->15
            "900"->16
            "1200"->17
            "1500"->18
            "1800"->19
            else->0
        }
    }

    /**
     * Day-of-month picker in which position n stands for day n+1, kept in mSelDayOfMonth. A stored
     * "15" selects position 14; its listener stores "15" again, which produces "day==15". A stored
     * value that is not a number selects the first day.
     */
    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(context,
                R.array.month_date_type_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE
        mMonthDateSpinner.adapter = adapter
        mMonthDateSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                mSelDayOfMonth = "${position + 1}"
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // The stored value is parsed and shifted down by one. Only NumberFormatException is
        // caught.
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryMonthDate != "") {
                try {
                    mMonthDateSpinner.setSelection(Integer.parseInt(mCondition.mScheduleEveryMonthDate) - 1)
                } catch (e: NumberFormatException) {
                    mMonthDateSpinner.setSelection(0)
                }
                return
            }

        }
        mMonthDateSpinner.setSelection(0)

    }

    /**
     * Shows the weekday toggles with Sunday at index 0. The everyday toggle checks all days; when
     * it is unchecked while fewer than seven days are in selWeekList, the day buttons are left as
     * they are. Restoring clicks each stored day index, and since performClick toggles, a day
     * listed twice ends up unchecked. SCHEDULE_EVERYDAY with no stored days checks all seven.
     */
    private fun initWeekDateTypeSpinner() {
        mWeekDayBlock.visibility = View.VISIBLE
        val dayButtons = arrayListOf<ToggleButton>(mSunday, mMonday, mTuesday, mWednesday, mThursday, mFriday, mSaturday)
        mEveryday.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                dayButtons.forEach { it.isChecked = isChecked }
            else
                if (selWeekList.size == 7)
                    dayButtons.forEach { it.isChecked = false }
        }
        // Each day button gets a listener object holding that button, this fragment and the full
        // button list.
        dayButtons.forEach {
            it.setOnCheckedChangeListener(EditTriggerFragmentInitWeekDateTypeSpinnerInlinedForEachLambda1(it, this, dayButtons))
        }
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryWeekDays.size > 0) {
                mCondition.mScheduleEveryWeekDays.forEach {
                    // Stored indices must be 0..6. parseInt throws on text that is not a number,
                    // and an index past 6 throws IndexOutOfBoundsException.
                    dayButtons[Integer.parseInt(it)].performClick()
                }
                return
            }
        }
        //init by rule type
        if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            // Setting isChecked fires each button's change listener whenever its state actually
            // changes.
            dayButtons.forEach { it.isChecked = true }
        }
    }

    // select scene button dropdown spinner
    private fun initSceneButtonsSpinner(){
        // The flavor supplies the button labels, and their order must match the SCENE_BUTTON_*
        // positions.
        var sceneButtons = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
        var sceneButtonsAdapter: ArrayAdapter<String> = ArrayAdapter<String>(context, R.layout.spinner_text,
            sceneButtons)
        sceneButtonsAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneButtonSpinner.adapter = sceneButtonsAdapter
        if(!mCondition.mEmptyRuleCondition){
            // Stored "1" to "3" select positions 0 to 2. Any other value, "4" or unexpected text,
            // selects position 3.
            when(mCondition.mSceneButtonPressed){
                "1" -> mSceneButtonSpinner.setSelection(SCENE_BUTTON_1_INDEX)
                "2" -> mSceneButtonSpinner.setSelection(SCENE_BUTTON_2_INDEX)
                "3" -> mSceneButtonSpinner.setSelection(SCENE_BUTTON_3_INDEX)
                else -> mSceneButtonSpinner.setSelection(SCENE_BUTTON_4_INDEX)
            }
        }else{
            mSceneButtonSpinner.setSelection(0)
        }
    }


    /**
     * The flavor picks one of three alarm label arrays. Restoring turns the stored alarm code into
     * its label and looks that up; a label missing from the chosen array gives -1. Saving reverses
     * the mapping through toTriggerAlarmValue.
     */
    private fun initAlarmSpinner(){
        var alarmSpinner_ADAPTER: ArrayAdapter<CharSequence>

        alarmSpinner_ADAPTER = ArrayAdapter.createFromResource(context,
                when{
                    FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom() -> R.array.alarm_type_spinner_secom
                    FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_SSAM() -> R.array.alarm_type_spinner_ssam
                    else -> R.array.alarm_type_spinner
                },
                R.layout.spinner_text
        )
        alarmSpinner_ADAPTER.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAlarmSpinner.adapter = alarmSpinner_ADAPTER
        if(!mCondition.mEmptyRuleCondition){
            // toAlarmString supplies the label text that getPosition searches for.
            mAlarmSpinner.setSelection(alarmSpinner_ADAPTER.getPosition(toAlarmString(mCondition.mAlarm)))
        }else{
            mAlarmSpinner.setSelection(0)
        }
    }

    /**
     * One three-position band spinner for both air quality types. A stored index "50" or CO2 "800"
     * selects good; "100" or "1000" selects poor. An empty value, or an empty condition, selects
     * fair. Any other non-empty value makes no setSelection call.
     */
    private fun initAQSSpinner(type: String){

        var AQSSpinner_ADAPTER: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(context,
                R.array.trigger_quality_spinner,
                R.layout.spinner_text)
        AQSSpinner_ADAPTER.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAQSSpinner.adapter = AQSSpinner_ADAPTER

        if(type == Triggers.AIR_QUALITY_INDEX){
            if(!mCondition.mEmptyRuleCondition){
                if (mCondition.mAirQualityIndex != "") {
                    when (mCondition.mAirQualityIndex) {
                        "50" -> mAQSSpinner.setSelection(0)
                        "100" -> mAQSSpinner.setSelection(2)
                    }
                }else{
                    mAQSSpinner.setSelection(1)
                }
            }else{
                mAQSSpinner.setSelection(1)
            }
        }else if(type == Triggers.AIR_QUALITY_CO2){
            if(!mCondition.mEmptyRuleCondition){
                if (mCondition.mAirQualityCO2 != "") {
                    when (mCondition.mAirQualityCO2) {
                        "800" -> mAQSSpinner.setSelection(0)
                        "1000" -> mAQSSpinner.setSelection(2)
                    }
                }else{
                    mAQSSpinner.setSelection(1)
                }
            }else{
                mAQSSpinner.setSelection(1)
            }
        }

    }

    /**
     * Celsius offers 51 entries from -10 to 40, and Fahrenheit 91 entries from 14 to 104; each
     * label carries the degree suffix. temperatureArr2 holds the saved form at the same index.
     * Restoring looks up the stored min or max in temperatureArr2, and no match gives -1.
     */
    private fun initTemperatureSpinner(type: String){
        // The size and the label arithmetic depend on GlobalInfo.sTempertureFormat: index i shows
        // 14+i in Fahrenheit and -10+i in Celsius, so Celsius index 35 shows 25.
        var temperatureArr: Array<String?> = if(GlobalInfo.sTempertureFormat == "F") arrayOfNulls(91) else arrayOfNulls(51)
        (temperatureArr.indices).forEach {
            temperatureArr[it] = if (GlobalInfo.sTempertureFormat == "F") (14 + it).toString() + getString(R.string.v2_degree_f) else (-10 + it).toString() + getString(R.string.v2_degree_c)
        }

        var temperatureSpinnerAdapter: ArrayAdapter<String> = ArrayAdapter<String>(context, R.layout.spinner_text, temperatureArr)
        temperatureSpinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTemperatureSpinner.adapter = temperatureSpinnerAdapter


        // Holds the value as saved at the same indices as temperatureArr. Celsius stores the value
        // times 100, so 25 becomes "2500". Fahrenheit passes 100 times the value through
        // convertFtoC. toTriggerTemperatureValue computes the same string from a label, which is
        // what lets a saved value be found again.
        var temperatureArr2: Array<String?> = if(GlobalInfo.sTempertureFormat == "F") arrayOfNulls(91) else arrayOfNulls(51)
        (temperatureArr2.indices).forEach {
            temperatureArr2[it] = if (GlobalInfo.sTempertureFormat == "F") (ThermostatController.convertFtoC(100 * (14 + it))).toString() else (((-10 + it) * 100)).toString()
        }

        if(type == Triggers.TEMP_ABOVE){
            if(!mCondition.mEmptyRuleCondition){
                if(mCondition.mTemperatureRangeMin != ""){
                    // indexOf compares whole strings exactly, so "2500" matches but "25" does not.
                    var index: Int = temperatureArr2.indexOf(mCondition.mTemperatureRangeMin)
                    mTemperatureSpinner.setSelection(index)
                }else{
                    mTemperatureSpinner.setSelection(0)
                }
            }else{
                mTemperatureSpinner.setSelection(0)
            }
        }

        else if(type == Triggers.TEMP_BELOW){
            if(!mCondition.mEmptyRuleCondition){
                if(mCondition.mTemperatureRangeMax != ""){
                    var index: Int = temperatureArr2.indexOf(mCondition.mTemperatureRangeMax)
                    mTemperatureSpinner.setSelection(index)
                }else{
                    mTemperatureSpinner.setSelection(0)
                }
            }else{
                mTemperatureSpinner.setSelection(0)
            }
        }

    }

    // Fills the lux, humidity, power and region controls from the current rule condition.
    private fun initLuxSpinner(type: String) {
        // run only scopes the local value, and the block runs right away. displayedValues is
        // cleared before the range is set, so the picker shows plain numbers 0..16. With wrapping
        // off, NumberPicker clamps a stored value outside that range.
        run {
            // Tapping the lux field reveals the number picker.
            mLuxSpinner.setOnClickListener {
                mLuxnumberPicker.visibility = View.VISIBLE
                mLuxnumberPickerBlock.visibility = View.VISIBLE
            }

            val luxnumber = mLuxSpinner.findViewById<TextView>(R.id.lux_content)

            mLuxnumberPicker.displayedValues = null
            mLuxnumberPicker.minValue = 0
            mLuxnumberPicker.maxValue = 16
            mLuxnumberPicker.wrapSelectorWheel = false

            // Lux above reads mLuxRangeMin and lux below reads mLuxRangeMax. An empty condition or
            // an empty field starts at 0. Integer.valueOf throws NumberFormatException for stored
            // text that is not a number.
            when (type) {
                Triggers.LUX_ABOVE -> {
                    if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMin == "") {
                        mLuxnumberPicker.value = 0
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    } else {
                        mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMin)
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    }
                }

                Triggers.LUX_BELOW -> {
                    if (mCondition.mEmptyRuleCondition || mCondition.mLuxRangeMax == "") {
                        mLuxnumberPicker.value = 0
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    } else {
                        mLuxnumberPicker.value = Integer.valueOf(mCondition.mLuxRangeMax)
                        luxnumber.text = mLuxnumberPicker.value.toString()
                    }
                }
            }
            // A separate listener object receives the lux_content view.
            mLuxnumberPicker.setOnValueChangedListener(EditTriggerFragmentInitLuxSpinnerClosure2(luxnumber))
        }
    }

    /**
     * Offers 0 to 100 in steps of 5, 21 entries in all. Restoring looks up the stored value in the
     * plain number list: "45" selects position 9, and a value off the 5-step grid, such as "37",
     * gives -1.
     */
    private fun initHumiditySpinner(type: String) {
        val humidity: MutableList<String> = ArrayList()
        for (i in 0..100 step 5) {
            humidity.add(i.toString())
        }
        // Labels add "%" to each number at the same position; produceTriggerString removes it
        // again.
        val intervals = Array(humidity.size) { i -> "${humidity[i]}%" }
        val spinnerAdapter = ArrayAdapter(
            context, R.layout.spinner_text, intervals
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mHumiditySpinner.adapter = spinnerAdapter
        when (type) {
            Triggers.HUMIDITY_ABOVE -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMin == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    val humiditys = humidity.toTypedArray<String>()
                    mHumiditySpinner.setSelection(humiditys.indexOf(mCondition.mHumidityRangeMin))
                }
            }

            Triggers.HUMIDITY_BELOW -> {
                if (mCondition.mEmptyRuleCondition || mCondition.mHumidityRangeMax == "") {
                    mHumiditySpinner.setSelection(0)
                } else {
                    val humiditys = humidity.toTypedArray<String>()
                    mHumiditySpinner.setSelection(humiditys.indexOf(mCondition.mHumidityRangeMax))
                }
            }
        }
    }

    /**
     * Shows the stored minimum divided by 10, because produceTriggerString multiplies the typed
     * number by 10. Integer division drops the remainder, so "1234" shows 123 and is saved back as
     * 1230. Stored text that is not a number throws NumberFormatException.
     */
    private fun initPowerEditText() = mPowerEditText.setText(
        if (mCondition.mEmptyRuleCondition || mCondition.mPowerConsumptionRangeMin == "") ""
        else (mCondition.mPowerConsumptionRangeMin.toInt() / 10).toString()
    )

    /**
     * A stored region n selects position n-1. "Any" at position 2 becomes btnPos 3 in
     * produceTriggerString, which then writes a motion trigger with no region.
     */
    private fun initRegionSpinner() {
        val intervals = Array(3) { i ->
            when (i) {
                0 -> getString(R.string.v2_cm_region) + " 1"
                1 -> "${resources.getString(R.string.v2_cm_region)} 2"
                2 -> getString(R.string.v2_de_parameter_any)
                else -> ""
            }
        }
        val regionAdapter = ArrayAdapter(
            context, R.layout.spinner_text, intervals
        )
        regionAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mRegionSpinner.adapter = regionAdapter
        if (mCondition.mEmptyRuleCondition || mCondition.mMotionRegion == "") {
            mRegionSpinner.setSelection(0)
        } else {
            // A stored region "2" selects position 1.
            mRegionSpinner.setSelection(Integer.valueOf(mCondition.mMotionRegion) - 1)
        }
    }

    // Filters the devices suitable for the selected trigger type and area, shows
    // the matching condition blocks, and fills and selects the device spinner.
    private fun setDeviceSpinnerWithDevicesList() {
        // The selected label decides which device types qualify.
        val selectedTrigger = mTriggerTypeSpinner.selectedItem
        // run returns the list produced by the when below.
        val currentTriggerDevices = run {
            val haDevices = DevicesCenter.getInstace().getDevices()
            when {
                // Each trigger type accepts a fixed set of device type strings, and the when takes
                // the first matching branch. Types without devices, such as mode, alarm and
                // schedule, fall through to the empty list at the end.
                selectedTrigger == Triggers.DC_OPEN || selectedTrigger == Triggers.DC_CLOSE
                        || selectedTrigger == Triggers.DC_OPEN_For_Awhile || selectedTrigger == Triggers.DC_CLOSE_For_Awhile -> {
                    haDevices.filter { it.type == "device_type.door_contact" }
                }
                selectedTrigger == Triggers.AIR_QUALITY_CO2 -> {
                    haDevices.filter {
                        it.type == "device_type.aqs" || it.type == "device_type.co2_detector"
                    }
                }
                selectedTrigger == Triggers.AIR_QUALITY_INDEX -> {
                    haDevices.filter {
                        it.type == "device_type.aqs"
                    }
                }
                selectedTrigger == Triggers.MOTION -> {
                    haDevices.filter {
                        when {
                            // The flavor checks are tried in order, and the first true one decides
                            // the set of motion devices. Only the motion-detection flavor adds
                            // ipcam, which produceTriggerString handles with region numbers.
                            FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice() -> {
                                it.type in listOf( "device_type.pir","device_type.svgs","device_type.glass",
                                    "device_type.ir_camera","device_type.ir_camcoder","device_type.out_view")
                            }
                            FlavorFactory.getFlavorInstance().isEnableMotionDetected() -> {
                                it.type in listOf("device_type.pir","device_type.svgs","device_type.glass","device_type.ipcam")
                            }
                            else -> {
                                it.type in listOf("device_type.pir","device_type.svgs","device_type.glass")
                            }
                        }
                    }
                }
                selectedTrigger == Triggers.NO_MOTION -> {
                    haDevices.filter {
                        it.type == "device_type.pir"
                    }
                }
                selectedTrigger == Triggers.SCENE_BUTTON -> {
                    haDevices.filter {
                        it.type == "device_type.wss"
                    }
                }
                selectedTrigger == Triggers.VDP_BUTTON_PRESSED -> {
                    haDevices.filter {
                        it.type == "device_type.vdp"
                    }
                }
                selectedTrigger == Triggers.TEMP_ABOVE || selectedTrigger == Triggers.TEMP_BELOW -> {
                    haDevices.filter { it.type in listOf("device_type.temperature_sensor", "device_type.room_sensor", "device_type.radiator", "device_type.thermostat", "device_type.taiseia_hvac", "device_type.lmht") }
                }
                selectedTrigger == Triggers.HUMIDITY_ABOVE || selectedTrigger == Triggers.HUMIDITY_BELOW -> {
                    haDevices.filter { it.type  in listOf("device_type.room_sensor", "device_type.lmht") }
                }
                selectedTrigger == Triggers.POWER_CONSUMPTION -> {
                    haDevices.filter { it.type in listOf("device_type.power_meter", "device_type.power_switch_meter", "device_type.dimmer_meter") }
                }
                selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW -> {
                    haDevices.filter { it.type == "device_type.light_meter" || it.type == "device_type.lmht"}
                }
                selectedTrigger == Triggers.DIDO_OPEN || selectedTrigger == Triggers.DIDO_CLOSE -> {
                    haDevices.filter { it.type == "device_type.dido50" }
                }
                selectedTrigger == Triggers.DIO52_DI_OPEN || selectedTrigger == Triggers.DIO52_DI_CLOSE -> {
                    // Collects the inputs that pass the pairing check below.
                    var d = ArrayList<Device>()
                    var dev = haDevices.filter {
                        it.type == "device_type.dio52_di"
                    }

                    // keep only inputs whose paired output (same sid prefix) is in mode "2"
                    for (item in dev){
                        // dropLast(2) removes the last two characters of the input's sid. Outputs
                        // whose sid starts with that prefix count as its pair, so an input
                        // "XY0301" pairs with outputs starting "XY03".
                        var sid = item.sid.dropLast(2)

                        // The device list is fetched inside the loop, once per input. Only the
                        // mode of the first matching output is checked, and an input with no
                        // matching output is skipped.
                        var mList = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                        var result = mList.filter { it.type == "device_type.dio52_do" && it.sid.startsWith(sid) }

                        // An input is accepted only when its paired output is in mode "2".
                        if (result.firstOrNull()?.getDIO52Mode() == "2")
                            d.add(item)
                    }
                    d
                 }
                else -> {
                    arrayListOf<Device>()
                }
            }
        }

        // Cleared before reassignment. When the filter finds no devices, the list stays empty, and
        // produceTriggerString's size check then rejects any device-based trigger.
        mCurrentShownDeviceList.clear()

        // The device-dependent blocks are hidden again and shown below only when the area has
        // matching devices. With none, the blocks hidden here stay hidden.
        mDeviceSpinnerBlock.visibility = View.GONE
        mSceneButtonSpinnerBlock.visibility = View.GONE
        mTemperatureBlock.visibility = View.GONE
        mHumidityBlock.visibility = View.GONE
        mPowerBlock.visibility = View.GONE
        mRegionBlock.visibility = View.GONE
        mLuxBlock.visibility = View.GONE
        mAQSBlock.visibility = View.GONE
        mDCforaWhileactionBlock.visibility = View.GONE
        // When no device of a suitable type exists at all, nothing more is done.
        if (currentTriggerDevices.isNotEmpty()) {
            // The selected area label is turned back into an area number and compared as text with
            // Device.area.
            val areaType = mAreaSpinner.selectedItem as String
            val area = toAreaValue(areaType)
            mCurrentShownDeviceList = ArrayList(currentTriggerDevices.filter {
                it.area == area.toString()
            })

            // The chosen area may hold none of the matching devices, which leaves the device block
            // hidden.
            if(mCurrentShownDeviceList.isNotEmpty()){
                mDeviceSpinnerBlock.visibility = View.VISIBLE

                // Only SCENE_BUTTON shows the scene button block again. VDP_BUTTON_PRESSED does
                // not, and its trigger string always uses button 1.
                if (selectedTrigger == Triggers.SCENE_BUTTON) {
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.TEMP_ABOVE || selectedTrigger == Triggers.TEMP_BELOW) {
                    mTemperatureBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.HUMIDITY_ABOVE || selectedTrigger == Triggers.HUMIDITY_BELOW) {
                    mHumidityBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.POWER_CONSUMPTION) {
                    mPowerBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW) {
                    mLuxBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.AIR_QUALITY_INDEX ||
                        selectedTrigger == Triggers.AIR_QUALITY_CO2 ) {
                    mAQSBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.MOTION ) {
                    mRegionBlock.visibility = View.VISIBLE
                } else if (selectedTrigger == Triggers.DC_OPEN_For_Awhile ||
                        selectedTrigger == Triggers.DC_CLOSE_For_Awhile){
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                }

                // The labels come from the same list in the same order, and setDevices gives the
                // adapter the devices themselves, so position i stays tied to
                // mCurrentShownDeviceList[i].
                val devicesStringArray = mCurrentShownDeviceList.toAreaZoneDescriptionList()
                val adapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, devicesStringArray)
                adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                adapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner.adapter = adapter

                // findDeviceIndex finds the stored area and zone in the filtered list, and its
                // result is passed to setSelection unchanged.
                if(!mCondition.mEmptyRuleCondition){
                    mDeviceSpinner.setSelection(findDeviceIndex(mCurrentShownDeviceList, mCondition.mArea, mCondition.mZone))
                }else{
                    mDeviceSpinner.setSelection(0)
                }

                // region
                mDeviceSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

                    // For the motion trigger with motion detection enabled by the flavor, an ipcam
                    // device shows the region block. The stored region is restored only when the
                    // selected device is the one the condition names; otherwise region 1 is
                    // selected. Any other device hides the block.
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        if(mTriggerTypeSpinner.selectedItem == Triggers.MOTION &&
                                FlavorFactory.getFlavorInstance().isEnableMotionDetected() &&
                                mCurrentShownDeviceList[position].type == "device_type.ipcam"){
                            mRegionBlock.visibility = View.VISIBLE

                            // Computed even for an empty condition; the check below uses it only
                            // when the condition is not empty and has a stored region.
                            val isSettingDevice = (position == findDeviceIndex(mCurrentShownDeviceList, mCondition.mArea, mCondition.mZone))
                            if(!mCondition.mEmptyRuleCondition && mCondition.mMotionRegion != "" && isSettingDevice){
                                mRegionSpinner.setSelection(Integer.parseInt(mCondition.mMotionRegion) - 1)
                            }else{
                                mRegionSpinner.setSelection(0)
                            }
                        }else{
                            mRegionBlock.visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                // endregion
            }


        }
    }

    // Builds the trigger condition string from the selected trigger type and the values of
    // the spinners and picker that belong to it.
    private fun produceTriggerString(): String? {
        // Stays null when the type matches no branch or a device-based type has no valid device
        // selection. The save handler then returns RESULT_CANCELED.
        var trigger: String? = null
        var sel = mTriggerTypeSpinner.selectedItem

        if (sel == Triggers.MODE_CHANGE) {
            // The safe cast with return null stops here when the area spinner has no selection.
            // With area value 1 and mode position 2, the result is "a1.mode==2".
            var area = toAreaValue(mAreaSpinner.selectedItem as? String ?: return null).toString()
            var mode = mModeSpinner.selectedItemPosition.toString()
            trigger = "a" + area + ".mode==" + mode
        }
        else if (sel == Triggers.MODE_CHANGE_EXIT) {
            // Position MODE_EXIT_ARM_INDEX writes mode 1 and any other position writes mode 2,
            // repeated in the exit clause. Area 1 with arm gives "a1.mode==1&&a1.exit==1".
            var area = toAreaValue(mAreaSpinner.selectedItem as? String ?: return null).toString()
            var mode = "1"
            if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX)
                mode = "1"
            else
                mode = "2"
            trigger = "a" + area + ".mode==" + mode + "&&a" + area + ".exit==" + mode
        }
        else if (sel == Triggers.MODE_CHANGE_ENTRY) {
            // Same as exit but with an entry clause. Area 2 with home gives
            // "a2.mode==2&&a2.entry==2".
            var area = toAreaValue(mAreaSpinner.selectedItem as? String ?: return null).toString()
            var mode = "1"
            if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX)
                mode = "1"
            else
                mode = "2"
            trigger = "a" + area + ".mode==" + mode + "&&a" + area + ".entry==" + mode
        }
        else if (sel == Triggers.DC_OPEN || sel == Triggers.DIDO_OPEN || sel == Triggers.DIO52_DI_OPEN) {
            // selectedItemPosition is -1 when nothing is selected, and the position must fall
            // inside mCurrentShownDeviceList. If either check fails, trigger stays null.
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The three open types share one format; area 1, zone 5 gives "a1z5.open".
                trigger = "a" + area + "z" + zone + ".open"
            }
        }
        else if (sel == Triggers.DC_OPEN_For_Awhile) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // Positions 0..19 map to thresholds from 5 to 1800, the same table
                // getSwitchOnTimeIndex reverses. Position 11 gives "{a1z5.open}>=120". Any other
                // position gives an empty string.
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=5"

                    }

                    1 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=10"

                    }
                    2 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=20"

                    }

                    3 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=30"

                    }

                    4 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=40"

                    }

                    5 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=50"

                    }
                    6 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=60"

                    }
                    7 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=70"

                    }
                    8 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=80"

                    }
                    9 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=90"

                    }
                    10 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=100"

                    }
                    11 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=120"

                    }
                    12 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=180"
                    }
                    13 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=240"
                    }
                    14 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=300"
                    }
                    15 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=600"
                    }
                    16 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=900"
                    }
                    17 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1200"
                    }
                    18 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1500"

                    }
                    19 -> {
                        trigger = "{a" + area + "z" + zone + ".open}>=1800"

                    }
                    else -> {
                        trigger = ""
                    }
                }
            }
        }
        else if (sel == Triggers.DC_CLOSE || sel == Triggers.DIDO_CLOSE || sel == Triggers.DIO52_DI_CLOSE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                trigger = "a" + area + "z" + zone + ".close"
            }
        }
        else if (sel == Triggers.DC_CLOSE_For_Awhile) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                // The same position table in close form; position 0 gives "{a1z5.close}>=5".
                when (mDCforaWhileactionSpinner.selectedItemPosition) {
                    0 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=5"

                    }

                    1 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=10"

                    }
                    2 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=20"

                    }

                    3 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=30"

                    }

                    4 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=40"

                    }

                    5 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=50"

                    }
                    6 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=60"

                    }
                    7 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=70"

                    }
                    8 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=80"

                    }
                    9 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=90"

                    }
                    10 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=100"

                    }
                    11 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=120"

                    }
                    12 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=180"
                    }
                    13 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=240"
                    }
                    14 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=300"
                    }
                    15 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=600"
                    }
                    16 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=900"
                    }
                    17 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1200"
                    }
                    18 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1500"

                    }
                    19 -> {
                        trigger = "{a" + area + "z" + zone + ".close}>=1800"

                    }
                    else -> {
                        trigger = ""
                    }
                }
            }
        }
        else if (sel == Triggers.MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // Looks the device up again by area and zone, so the suffix can be chosen by its
                // type.
                var dev = DevicesCenter.getInstace().getDeviceByAreaZone(area.toString(), zone)
                // Types svgs and glass use ".trigger". For ipcam, the region position plus one is
                // written when it is 1 or 2; position 2 ("any") gives 3 and falls back to plain
                // ".motion". Region 2 on area 1, zone 4 gives "a1z4.motion==2".
                if (dev.type == "device_type.svgs" || dev.type == "device_type.glass") {
                    trigger = "a" + area + "z" + zone + ".trigger"
                }
                else if (dev.type == "device_type.ipcam") {
                    var btnPos = mRegionSpinner.selectedItemPosition + 1
                    if (btnPos <= 2)
                        trigger = "a" + area + "z" + zone + ".motion" + "==" + btnPos.toString()
                    else
                        trigger = "a" + area + "z" + zone + ".motion"
                }
                else {
                    trigger = "a" + area + "z" + zone + ".motion"
                }
            }
        }
        else if (sel == Triggers.NO_MOTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone

                trigger = "a" + area + "z" + zone + ".no_motion"
            }
        }
        else if (sel == Triggers.SCENE_BUTTON) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The position plus one, so position 0 gives "a1z2.button==1".
                var button = mSceneButtonSpinner.selectedItemPosition + 1
                trigger = "a" + area + "z" + zone + ".button" + "==" + button
            }
        }
        else if (sel == Triggers.VDP_BUTTON_PRESSED) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                trigger = "a" + area + "z" + zone + ".button==1"
            }
        }
        else if (sel == Triggers.TRIGGER_ALARM) {
            var area = toAreaValue(mAreaSpinner.selectedItem as? String ?: return null).toString()
            // The alarm label is turned back into its number. "0" is written with ">" and every
            // other number with "==", giving "a1.alarm>0" or, for example, "a1.alarm==4".
            var value = (mAlarmSpinner.selectedItem as String).toTriggerAlarmValue()
            var op = "=="
            if (value == "0")
                op = ">"
            trigger = "a" + area + ".alarm" + op + value
        }
        else if (sel == Triggers.TEMP_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The label becomes the saved form through toTriggerTemperatureValue; "25" with
                // the Celsius suffix gives ">=2500".
                var temString = (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()
                trigger = "a" + area + "z" + zone + ".temp" + ">=" + temString
            }
        }
        else if (sel == Triggers.AIR_QUALITY_INDEX) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // Bands: good is "<=50", fair is ">50" and "<=100" joined by "&&", and poor is
                // ">100". Any other position falls back to good.
                when (mAQSSpinner.selectedItemPosition) {
                    AIR_QUALITY_GOOD -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi<=50"
                    }
                    AIR_QUALITY_FAIR -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi>50&&a" + area + "z" + zone + ".pm2_5_aqi<=100"
                    }
                    AIR_QUALITY_POOR -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi>100"
                    }
                    else -> {
                        trigger = "a" + area + "z" + zone + ".pm2_5_aqi<=50"
                    }
                }
            }
        }
        else if (sel == Triggers.AIR_QUALITY_CO2) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The same banding with the CO2 thresholds 800 and 1000.
                when (mAQSSpinner.selectedItemPosition) {
                    AIR_QUALITY_GOOD -> {
                        trigger = "a" + area + "z" + zone + ".co2<=800"
                    }
                    AIR_QUALITY_FAIR -> {
                        trigger = "a" + area + "z" + zone + ".co2>800&&a" + area + "z" + zone + ".co2<=1000"
                    }
                    AIR_QUALITY_POOR -> {
                        trigger = "a" + area + "z" + zone + ".co2>1000"
                    }
                    else -> {
                        trigger = "a" + area + "z" + zone + ".co2<=800"
                    }
                }
            }
        }
        else if (sel == Triggers.TEMP_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var temString = (mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()

                trigger = "a" + area + "z" + zone + ".temp" + "<=" + temString
            }
        }
        else if (sel == Triggers.HUMIDITY_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // Removes "%" from the label, so "45%" gives "a1z3.humi>=45".
                var value = (mHumiditySpinner.selectedItem as String).replace("%", "")
                trigger = "a" + area + "z" + zone + ".humi" + ">=" + value
            }
        }
        else if (sel == Triggers.LUX_ABOVE) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The picker's integer is written directly; value 7 gives "a1z3.lux>=7".
                var value = mLuxnumberPicker.value.toString().replace("level ", "")
                trigger = "a" + area + "z" + zone + ".lux" + ">=" + value
            }
        }
        else if (sel == Triggers.LUX_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = mLuxnumberPicker.value.toString().replace("level ", "")
                trigger = "a" + area + "z" + zone + ".lux" + "<=" + value
            }
        }
        else if (sel == Triggers.HUMIDITY_BELOW) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                var value = (mHumiditySpinner.selectedItem as String).replace("%", "")
                trigger = "a" + area + "z" + zone + ".humi" + "<=" + value
            }
        }
        else if (sel == Triggers.POWER_CONSUMPTION) {
            if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition && mDeviceSpinner.selectedItemPosition != -1) {
                var area = toAreaValue(mAreaSpinner.selectedItem as String).toString()
                var zone = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition].zone
                // The typed value times 10, so "150" gives ">=1500". isValid rejects a blank field
                // before this runs.
                var powervalue = mPowerEditText.text.toString().toInt()*10
                trigger = "a" + area + "z" + zone + ".power" + ">=" + powervalue
            }
        }
        else if (sel == Triggers.SCHEDULE) {
            // mSelectedDate is in the display format. Formats 1 and 2 are parsed and rewritten as
            // yyyy/MM/dd, and anything else is taken as already in that form. Removing the slashes
            // then leaves eight digits, yyyyMMdd.
            var formatedDate = mSelectedDate
            when (GlobalInfo.sUserInfo.mDateFormat) {
                2 -> {
                    var sdf = SimpleDateFormat("MM/dd/yyyy")
                    var dt: Date = sdf.parse(mSelectedDate)
                    var sdf_temp = SimpleDateFormat("yyyy/MM/dd")
                    formatedDate = sdf_temp.format(dt)
                }
                1 -> {
                    var sdf = SimpleDateFormat("dd/MM/yyyy")
                    var dt: Date = sdf.parse(mSelectedDate)
                    var sdf_temp = SimpleDateFormat("yyyy/MM/dd")
                    formatedDate = sdf_temp.format(dt)
                }
                else -> {
                    formatedDate = mSelectedDate
                }
            }
            formatedDate = formatedDate.replace("/","")
            var pos = mScheduleSpinner.selectedItemPosition
            // Once: the same date and the same time serve as both ends of each range, as in
            // "YYYYMMDD_d_d&&HHMM_0705_0705", where d is the eight-digit date.
            if (pos == SCHEDULE_ONCE_INDEX) {
                trigger = "YYYYMMDD_" + formatedDate + "_" + formatedDate + "&&HHMM_" + strTime + "_" + strTime
            } else if (pos == SCHEDULE_EVERY_MONTH_INDEX) {
                // Monthly: the day number plus the time, for example "day==15&&HHMM_0705_0705".
                trigger = "day==" + mSelDayOfMonth + "&&HHMM_" + strTime + "_" + strTime
            } else if (pos == SCHEDULE_EVERY_WEEK_INDEX) {
                // Weekly: all seven days collapse into a plain daily time range. Otherwise there
                // is one WHHMM term per selected day, with the day value placed before the time;
                // the terms are joined with "||" and wrapped in parentheses. Entries 1 and 3 at
                // "0705" give "(WHHMM_10705_10705||WHHMM_30705_30705)". With no selected days,
                // trigger stays null.
                if (selWeekList.size == 7) {
                    trigger = "HHMM_" + strTime + "_" + strTime
                } else if (selWeekList.isNotEmpty()) {
                    // The last term gets no "||", so the joined string has no trailing separator.
                    var temp = ""
                    for (i in selWeekList.indices) {
                        if (i == selWeekList.size - 1)
                            temp += "WHHMM_" + selWeekList[i] + strTime +  "_" + selWeekList[i] + strTime
                        else
                            temp += "WHHMM_" + selWeekList[i] + strTime +  "_" + selWeekList[i] + strTime + "||"
                    }
                    trigger = "(" + temp + ")"
                }
            }
            else if (pos == SCHEDULE_EVERY_HOUR_INDEX) {
                // Interval schedules ignore the date and time. Each lists the minutes to fire on,
                // within the whole-day range 0000 to 2359.
                trigger = "min==0&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_30MINS_INDEX) {
                trigger = "(min==0||min==30)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_20MINS_INDEX) {
                trigger = "(min==0||min==20||min==40)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_15MINS_INDEX) {
                trigger = "(min==0||min==15||min==30||min==45)&&HHMM_0000_2359"
            }
            else if (pos == SCHEDULE_EVERY_10MINS_INDEX) {
                trigger = "(min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359"
            }
        }
        else
            trigger = null
        return trigger
    }

    /**
     * Member extension that turns an alarm label back into its number by comparing it with
     * application string resources. The first matching label wins, and a label that matches none
     * gives "0", the same number as the "any" label.
     */
    fun String.toTriggerAlarmValue(): String {
        return when (this) {
            MyApplication.instance.resources.getString(R.string.v2_alarm_any) -> "0"
            MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry) -> "4"
            MyApplication.instance.resources.getString(R.string.v2_cid_1130) -> "5"
            MyApplication.instance.resources.getString(R.string.v2_cid_1111) -> "6"
            MyApplication.instance.resources.getString(R.string.v2_cid_1100) -> "7"
            MyApplication.instance.resources.getString(R.string.v2_cid_1154) -> "8"
            MyApplication.instance.resources.getString(R.string.v2_cid_1122) -> "9"
            MyApplication.instance.resources.getString(R.string.v2_cid_1120) -> "10"
            MyApplication.instance.resources.getString(R.string.v2_cid_1101) -> "11"
            MyApplication.instance.resources.getString(R.string.v2_cid_1110) -> "12"
            MyApplication.instance.resources.getString(R.string.v2_cid_1162) -> "13"
            MyApplication.instance.resources.getString(R.string.v2_cid_1136) -> "14"
            MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet) -> "15"
            MyApplication.instance.resources.getString(R.string.v2_cid_1158) -> "16"
            MyApplication.instance.resources.getString(R.string.v2_cid_1159) -> "17"
            MyApplication.instance.resources.getString(R.string.v2_cid_1170) -> "23"
            MyApplication.instance.resources.getString(R.string.v2_cid_1171) -> "24"
            MyApplication.instance.resources.getString(R.string.v2_cid_1172) -> "25"
            MyApplication.instance.resources.getString(R.string.v2_cid_1151) -> "18"
            MyApplication.instance.resources.getString(R.string.v2_cid_1114) -> "19"
            MyApplication.instance.resources.getString(R.string.v2_cid_1760) -> "90"
            MyApplication.instance.resources.getString(R.string.v2_cid_1761) -> "91"
            MyApplication.instance.resources.getString(R.string.v2_cid_1762) -> "92"
            MyApplication.instance.resources.getString(R.string.v2_cid_1763) -> "93"
            MyApplication.instance.resources.getString(R.string.v2_cid_1753) -> "99"

            else -> "0"

        }
    }

    // Strips the degree unit and appends "00"; Fahrenheit input is converted to Celsius.
    fun String.toTriggerTemperatureValue(unit : String = "celcius"): String {

        var value: String = ""

        if (GlobalInfo.sTempertureFormat == "F") {
            // Fahrenheit removes the suffix, appends "00" and converts, the same steps used to
            // build temperatureArr2, so restored and saved values agree. toInt throws if anything
            // other than digits and a sign remains.
            value = ThermostatController.convertFtoC((this.replace(getString(R.string.v2_degree_f),"")  +  "00").toInt()).toString()
        } else {
            // Celsius: "-5" with the suffix becomes "-500".
            value = this.replace(MyApplication.instance.resources.getString(R.string.v2_degree_c), "") + "00"
        }

        return value
    }

    /**
     * Private wrappers that forward to the helper extension functions, so the calls above read as
     * plain function calls on their arguments.
     */
    private fun toAreaValue(area: String) = area.toAreaValue()
    private fun toAreaIndex(area: String) = area.toAreaIndex()
    private fun toAlarmString(alarm: String) = alarm.toAlarmString()
    private fun findDeviceIndex(devices: ArrayList<Device>, area: String, zone: String) = devices.findDeviceIndex(area, zone)

    /**
     * Pads to two digits: 5 gives "05", and 12 stays "12".
     */
    private fun timeFix(c: Int): String {
        return if (c >= 10) c.toString() else ("0" + c.toString())
    }

    /**
     * Only the power trigger is checked. A blank field, or a typed number above
     * POWER_CONSUMPTION_MAXIMUM, shows a toast and returns false, which keeps the screen open.
     * Every other type passes.
     */
    private fun isValid(): Boolean {
        if (mTriggerTypeSpinner.selectedItem == Triggers.POWER_CONSUMPTION) {
            if (mPowerEditText.text.isBlank()) {
                UIHelper.showToast(getString(R.string.v2_mg_required_cannot_be_blank))
                return false
            } else {
                // Compares the number as typed, before produceTriggerString multiplies it by 10.
                if (mPowerEditText.text.toString().toInt() > POWER_CONSUMPTION_MAXIMUM) {
                    UIHelper.showToast(getString(R.string.v2_mg_invalid_power_consumption_value))
                    return false
                }
            }
        }
        return true
    }
}
