package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

class EditTriggerFragment : CommandFragment() {
    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mCondition: ParsedRuleCondition

    // Builds the trigger-type spinner, shows the condition blocks for the chosen trigger,
    // and selects the entry matching the stored rule condition.
    private fun initTriggerTypeSpinner() {
        val adapter = ArrayAdapter(context, R.layout.spinner_text, android.R.id.text1, Triggers.triggers)
        adapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)

        mTriggerTypeSpinner.adapter = adapter
        mTriggerTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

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
                    initModeSpinner(selectedTrigger)
                } else if (selectedTrigger == Triggers.DC_OPEN || selectedTrigger == Triggers.DC_CLOSE ||
                    selectedTrigger == Triggers.NO_MOTION  || selectedTrigger == Triggers.DIDO_OPEN ||  selectedTrigger == Triggers.DIDO_CLOSE
                    || selectedTrigger == Triggers.DIO52_DI_OPEN ||  selectedTrigger == Triggers.DIO52_DI_CLOSE) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.DC_OPEN_For_Awhile || selectedTrigger == Triggers.DC_CLOSE_For_Awhile){
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mDCforaWhileactionBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initDCforAwhileTimePeriodSpinner()
                }
                else if (selectedTrigger == Triggers.AIR_QUALITY_INDEX || selectedTrigger == Triggers.AIR_QUALITY_CO2) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mAQSBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initAQSSpinner(selectedTrigger)
                } else if (selectedTrigger == Triggers.SCENE_BUTTON || selectedTrigger == Triggers.VDP_BUTTON_PRESSED) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinnerBlock.visibility = View.VISIBLE
                    mSceneButtonSpinnerBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                } else if (selectedTrigger == Triggers.TRIGGER_ALARM) {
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
                    mScheduleBlock.visibility = View.VISIBLE
                    initScheduleTypeSpinner()
                } else if (selectedTrigger == Triggers.LUX_ABOVE || selectedTrigger == Triggers.LUX_BELOW) {
                    mAreaBlock.visibility = View.VISIBLE
                    mDeviceSpinner.visibility = View.VISIBLE
                    mLuxBlock.visibility = View.VISIBLE
                    setDeviceSpinnerWithDevicesList()
                    initLuxSpinner(selectedTrigger)
                }else if (selectedTrigger == Triggers.MOTION) {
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
                RuleConditionParser.SCENE_PRESSED -> {
                    val device : Device? = DevicesCenter.getInstace().getDeviceByAreaZone(
                        mCondition.mArea, mCondition.mZone)
                    if (device?.type == "device_type.vdp") {
                        item = adapter.getPosition(Triggers.VDP_BUTTON_PRESSED)
                    }else {
                        item = adapter.getPosition(Triggers.SCENE_BUTTON)
                    }

                }
                RuleConditionParser.AIR_QUALITY_INDEX, RuleConditionParser.AIR_QUALITY_INDEX_FAIR -> {
                    item = adapter.getPosition(Triggers.AIR_QUALITY_INDEX)
                }
                RuleConditionParser.AIR_QUALITY_CO2, RuleConditionParser.AIR_QUALITY_CO2_FAIR -> {
                    item = adapter.getPosition(Triggers.AIR_QUALITY_CO2)
                }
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
            mTriggerTypeSpinner.setSelection(item)
        } else {
            mTriggerTypeSpinner.setSelection(0)
        }
    }

}
