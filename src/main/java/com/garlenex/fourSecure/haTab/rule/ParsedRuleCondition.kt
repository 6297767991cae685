/*
 * Holds one rule condition as mutable values, mostly strings that default to empty, with type
 * defaulting to RuleConditionParser.MODE_CHANGE, so a parser can fill only the fields a condition
 * uses and leave the rest blank.
 */
package com.garlenex.fourSecure.haTab.rule

import java.io.Serializable
import java.util.ArrayList

/**
 * Every property is a String, Int, Boolean or ArrayList of String, all serializable, so Java
 * serialization of the whole object works; any added property must keep that.
 */
data class ParsedRuleCondition(
    var mArea: String = "",
    var mZone: String = "",
    var type: Int = RuleConditionParser.MODE_CHANGE,
    var mMode: String = "",
    var mRawString: String = "",
    var mRawStringRemains: String = "",

    var mTemperatureRangeMin: String = "",
    var mTemperatureRangeMax: String = "",

    var mHumidityRangeMin: String = "",
    var mHumidityRangeMax: String = "",

    var mScheduleOnceDate: String = "",
    var mScheduleEveryMonthDate: String = "",
    var mScheduleEveryWeekDays: ArrayList<String> = arrayListOf(),
    var mScheduleTimeStart: String = "",
    var mScheduleTimeEnd: String = "",

    var mLuxRangeMin: String = "",
    var mLuxRangeMax: String = "",

    var mEmptyRuleCondition: Boolean = false,

    var mSceneButtonPressed: String = "",
    var mAlarm: String = "",
    var mPowerConsumptionRangeMin: String  = ""
    , var mAirQualityIndex:  String = ""
    , var mAirQualityCO2:  String = ""
    , var mMotionRegion: String = ""
    , var mDCforAwhaleTimePeriod: String = ""
    , var mIsUnknownCondition: Boolean = false
) : Serializable
