package com.garlenex.fourSecure.haTab.rule

import android.widget.ArrayAdapter
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.helpers.toAlarmString

class EditTriggerFragment : CommandFragment() {

    private lateinit var mCondition: ParsedRuleCondition

    private lateinit var mAQSSpinner: Spinner

    private lateinit var mSceneButtonSpinner: Spinner

    private lateinit var mAlarmSpinner: Spinner

    private lateinit var mTemperatureSpinner: Spinner

    private var SCENE_BUTTON_1_INDEX = 0
    private val SCENE_BUTTON_2_INDEX = 0
    private val SCENE_BUTTON_3_INDEX = 0
    private val SCENE_BUTTON_4_INDEX = 0

    // select scene button dropdown spinner
    private fun initSceneButtonsSpinner(){
        var sceneButtons = FlavorFactory.getFlavorInstance().getSceneButtonPressedArray(context)
        var sceneButtonsAdapter: ArrayAdapter<String> = ArrayAdapter<String>(context, R.layout.spinner_text,
            *sceneButtons)
        sceneButtonsAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mSceneButtonSpinner.adapter = sceneButtonsAdapter
        if(!mCondition.mEmptyRuleCondition){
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
            mAlarmSpinner.setSelection(alarmSpinner_ADAPTER.getPosition(toAlarmString(mCondition.mAlarm)))
        }else{
            mAlarmSpinner.setSelection(0)
        }
    }

    private fun initAQSSpinner(type: String){

        var AQSSpinner_ADAPTER: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(context,
                R.array.trigger_quality_spinner,
                R.layout.spinner_text)
        AQSSpinner_ADAPTER.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mAQSSpinner.adapter = AQSSpinner_ADAPTER

        if(type == Triggers.AIR_QUALITY_INDEX){
            if(!mCondition.mEmptyRuleCondition){
                if (mCondition.mAirQualityIndex != "") {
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

    private fun initTemperatureSpinner(type: String){
        var temperatureArr: Array<String?> = if(GlobalInfo.sTempertureFormat == "F") arrayOfNulls(91) else arrayOfNulls(51)
        (temperatureArr.indices).forEach {
            temperatureArr[it] = if (GlobalInfo.sTempertureFormat == "F") (14 + it).toString() + getString(R.string.v2_degree_f) else (-10 + it).toString() + getString(R.string.v2_degree_c)
        }

        var temperatureSpinnerAdapter: ArrayAdapter<String> = ArrayAdapter<String>(context, R.layout.spinner_text, *temperatureArr)
        temperatureSpinnerAdapter.setDropDownViewResource(R.layout.spinner_text_left_aligned)
        mTemperatureSpinner.adapter = temperatureSpinnerAdapter


        var temperatureArr2: Array<String?> = if(GlobalInfo.sTempertureFormat == "F") arrayOfNulls(91) else arrayOfNulls(51)
        (temperatureArr2.indices).forEach {
            temperatureArr2[it] = if (GlobalInfo.sTempertureFormat == "F") (ThermostatController.convertFtoC(100 * (14 + it))).toString() else (((-10 + it) * 100)).toString()
        }

        if(type == Triggers.TEMP_ABOVE){
            if(!mCondition.mEmptyRuleCondition){
                if(mCondition.mTemperatureRangeMin != ""){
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

}
