package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class EditTriggerFragment : CommandFragment() {

    private var strTime : String? = null
    private lateinit var mTimeBlock : View
    private lateinit var mTimePicker : TimePicker
    internal lateinit var mTimeSpinner : View

    private lateinit var mSunday : ToggleButton
    private lateinit var mMonday : ToggleButton
    private lateinit var mTuesday : ToggleButton
    private lateinit var mWednesday : ToggleButton
    private lateinit var mThursday : ToggleButton
    private lateinit var mFriday : ToggleButton
    private lateinit var mSaturday : ToggleButton
    internal lateinit var mEveryday : ToggleButton
    private lateinit var mWeekDayBlock : View
    internal val selWeekList = ArrayList<Int>()
    private lateinit var mDCforaWhileactionSpinner : Spinner

    private lateinit var mMonthDateBlock : View
    private lateinit var mMonthDateSpinner : Spinner
    /** 存放每個月幾號，n = 1..31   */
    private var mSelDayOfMonth: String? = null

    internal lateinit var mDateBlock : View
    internal lateinit var mCondition: ParsedRuleCondition

    private fun initDateSelection() {
        mDateBlock.setOnClickListener(EditTriggerFragmentInitDateSelectionClosure(this))
    }

    private fun initTimeTypeSpinner() {
        mTimeBlock.visibility = View.VISIBLE
        mTimePicker.visibility = View.VISIBLE
        mTimePicker.setIs24HourView(true)
        //init time list
        if (!mCondition.mEmptyRuleCondition) {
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

    private fun initMonthDateTypeSpinner() {
        val adapter = ArrayAdapter.createFromResource(context,
                R.array.month_date_type_spinner, R.layout.spinner_text)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mMonthDateBlock.visibility = View.VISIBLE
        mMonthDateSpinner.adapter = adapter
        mMonthDateSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                mSelDayOfMonth = "${position + 1}"
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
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
        dayButtons.forEach {
            it.setOnCheckedChangeListener(EditTriggerFragmentInitWeekDateTypeSpinnerInlinedForEachLambda1(it, this, dayButtons))
        }
        if (!mCondition.mEmptyRuleCondition) {
            if (mCondition.mScheduleEveryWeekDays.size > 0) {
                mCondition.mScheduleEveryWeekDays.forEach {
                    dayButtons[Integer.parseInt(it)].performClick()
                }
                return
            }
        }
        //init by rule type
        if (mCondition.type == RuleConditionParser.SCHEDULE_EVERYDAY) {
            dayButtons.forEach { it.isChecked = true }
        }
    }

}
