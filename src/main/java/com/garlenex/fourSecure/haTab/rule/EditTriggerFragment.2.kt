package com.garlenex.fourSecure.haTab.rule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TimePicker
import android.widget.ToggleButton
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper

class EditTriggerFragment : CommandFragment() {
    //--location trigger--
    internal lateinit var mRegionSpinner: Spinner
    internal lateinit var mRegionBlock: View
    //--time trigger--
    private lateinit var mScheduleSpinner: Spinner
    internal lateinit var mScheduleBlock: View
    //--weather trigger--
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mAQSSpinner: Spinner
    internal lateinit var mTemperatureBlock: View
    internal lateinit var mHumidityBlock: View
    private lateinit var mAQSBlock: View
    //--device trigger--
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    private lateinit var mAreaBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    internal lateinit var mModeBlock: View
    internal lateinit var mPowerBlock: View
    //--others--
    internal lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mSaveButton: Button
    private lateinit var mCancelButton: Button
    internal lateinit var mTimePicker:TimePicker
    internal lateinit var mTimeSpinner: View
    private lateinit var mSceneButtonSpinner:Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mLuxSpinner: View
    private lateinit var mDCforaWhileactionSpinner: Spinner
    internal lateinit var mSceneButtonSpinnerBlock:View
    private lateinit var mAlarmBlock:View
    internal lateinit var mLuxBlock:View
    //--date picker--
    internal lateinit var mEveryday:ToggleButton
    private lateinit var mSunday:ToggleButton
    private lateinit var mMonday:ToggleButton
    private lateinit var mTuesday:ToggleButton
    private lateinit var mWednesday:ToggleButton
    private lateinit var mThursday:ToggleButton
    private lateinit var mFriday:ToggleButton
    private lateinit var mSaturday:ToggleButton
    private lateinit var mMonthDateSpinner:Spinner
    internal lateinit var mTimeBlock:View
    internal lateinit var mWeekDayBlock:View
    internal lateinit var mMonthDateBlock:View
    private lateinit var mDCforaWhileactionBlock:View
    lateinit var mDateBlock:View
    private lateinit var mCondition: ParsedRuleCondition
    internal lateinit var mLuxnumberPicker:NumberPicker
    internal lateinit var mLuxnumberPickerBlock:View
    companion object {
        fun newInstance(): EditTriggerFragment {
            return EditTriggerFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val condition =requireActivity().intent.getSerializableExtra(EditTriggerActivity.RULE_CONDITION_EXTRA)as? ParsedRuleCondition
        mCondition=condition?:ParsedRuleCondition(null, isNew = true)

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

        initTriggerTypeSpinner()
        initAreaSpinner()
        initModeSpinner()
        initAlarmSpinner()
        initSceneButtonsSpinner()
        initDateSelection()
        initPowerEditText()

        mCancelButton.setOnClickListener(EditTriggerFragmentOnCreateViewClosure(this))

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

}
