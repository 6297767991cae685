package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.toAreaIndex
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class EditTriggerFragment : CommandFragment() {

    // Area
    private val AREA1 = 1
    private val AREA5 = 5

    // Mode Index
    private var MODE_DISARM_INDEX = 0
    private val MODE_FULLARM_INDEX = 1
    private val MODE_HOME_INDEX = 2
    private var MODE_EXIT_ARM_INDEX = 0
    private val MODE_EXIT_HOME_INDEX = 1

    // Schedule Index
    private var SCHEDULE_ONCE_INDEX = 0
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_HOUR_INDEX = 3
    private val SCHEDULE_EVERY_30MINS_INDEX = 4
    private val SCHEDULE_EVERY_20MINS_INDEX = 5
    private val SCHEDULE_EVERY_15MINS_INDEX = 6
    private val SCHEDULE_EVERY_10MINS_INDEX = 7

    // UI
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mScheduleSpinner: Spinner
    internal lateinit var mDateBlock: View

    internal lateinit var mSelectedDate: String

    // Rule
    private lateinit var mCondition: ParsedRuleCondition

    private fun initAreaSpinner() {

        val areaArray = ArrayList<String>()
        val spinnerArray: Array<String>

        spinnerArray = arrayOf(getString(R.string.v2_area) + " 1", getString(R.string.v2_area) + " 2",
            getString(R.string.v2_area) + " 3", getString(R.string.v2_area) + " 4", getString(R.string.v2_area) + " 5")

        // Only list areas that contain devices
        for (index in AREA1..AREA5) {

            val deviceListOneArea = DevicesCenter.getInstace().getDevicesByArea(index.toString())
            if (deviceListOneArea.size > 0) {
                areaArray.add(spinnerArray[index - 1])
            }
        }

        if (areaArray.size > 0) {
            val areaAdapter = ArrayAdapter(context!!, R.layout.spinner_text, areaArray)
            areaAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mAreaSpinner.adapter = areaAdapter

            mAreaSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    setDeviceSpinnerWithDevicesList()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }

        // Update rule data to UI
        if (!mCondition.mEmptyRuleCondition) {
            val index = toAreaIndex(mCondition.mArea)
            mAreaSpinner.setSelection(index)
        } else {
            mAreaSpinner.setSelection(0)
        }
    }

    private fun initModeSpinner(choice : String = Triggers.MODE_CHANGE) {

        if( choice == Triggers.MODE_CHANGE ) {
            val modeAdapter = ArrayAdapter.createFromResource(context!!, R.array.trigger_mode_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.adapter = modeAdapter

            if (!mCondition.mEmptyRuleCondition) {
                val index: Int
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
            val modeAdapter = ArrayAdapter.createFromResource(context!!, R.array.trigger_mode_exit_spinner, R.layout.spinner_text)
            modeAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
            mModeSpinner.adapter = modeAdapter

            if (!mCondition.mEmptyRuleCondition) {
                val index: Int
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

    private fun initScheduleTypeSpinner() {

        val scheduleArray = ArrayList<String>()

        scheduleArray.add(getString(R.string.v2_schedule_once))
        scheduleArray.add(getString(R.string.v2_schedule_weekly))
        scheduleArray.add(getString(R.string.v2_schedule_monthly))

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

        val scheduleAdapter = ArrayAdapter(context!!, R.layout.spinner_text, scheduleArray)
        scheduleAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mScheduleSpinner.adapter = scheduleAdapter
        mScheduleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                mDateBlock.setVisibility(View.GONE)
                mTimeBlock.setVisibility(View.GONE)
                mTimePicker.setVisibility(View.GONE)

                mMonthDateBlock.setVisibility(View.GONE)
                mWeekDayBlock.setVisibility(View.GONE)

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

}
