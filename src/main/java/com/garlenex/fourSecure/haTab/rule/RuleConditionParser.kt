/*
 * Decodes one encoded rule-condition string into a ParsedRuleCondition. decodeRuleCondition tries
 * an ordered table of regular expressions, each paired with a numeric type code, and hands the
 * Matcher of the first pattern that matches to parse. parse copies the capture groups for that
 * type into the result's fields. Each result also keeps the matched text in mRawString and, in
 * mRawStringRemains, the text after the match and its two-character separator, so the rest of an
 * &&-joined chain can itself be decoded. The object holds no mutable state; each call builds its
 * own table and result.
 */
package com.garlenex.fourSecure.haTab.rule

import com.garlenex.fourSecure.helpers.LogUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

object RuleConditionParser {

    /**
     * Type codes that parse writes into ParsedRuleCondition.type. Several table entries can share
     * one code, such as the three motion forms, and the table stores each code as its decimal
     * string.
     */
    val MODE_CHANGE = 1
    val MODE_CHANGE_EXIT = 2
    val MODE_START_ENTRY = 3
    val DC_OPEN = 4
    val DC_CLOSE = 5
    val MOTION_DETECTED = 6
    val MOTION_RESTORED = 7
    val SCENE_PRESSED = 8
    val TRIGGER_ALARM = 9
    val LUX_RANGE = 10
    val TEMPERATURE_ABOVE = 11
    val TEMPERATURE_BELOW = 12
    val HUMIDITY_ABOVE = 13
    val HUMIDITY_BELOW = 14
    val POWER_CONSUMPTION_ABOVE = 15
    val SCHEDULE_ONCE = 17
    val SCHEDULE_EVERYMONTH = 18
    val SCHEDULE_EVERYWEEK = 19
    val SCHEDULE_EVERYDAY = 20
    val TEMPERATURE_RANGE = 21
    val AIR_QUALITY_INDEX = 22
    val AIR_QUALITY_INDEX_FAIR = 23
    val AIR_QUALITY_CO2 = 24
    val AIR_QUALITY_CO2_FAIR = 25
    val LUX_ABOVE = 26
    val LUX_BELOW = 27
    val SCHEDULE_EVERYHOUR = 28
    val SCHEDULE_EVERY30MINS = 29
    val SCHEDULE_EVERY20MINS = 30
    val SCHEDULE_EVERY15MINS = 31
    val SCHEDULE_EVERY10MINS = 32
    val SCHEDULE_EVERYWEEK_NEW = 33
    val DC_OPEN_FOR_AWHILE = 34
    val DC_CLOSE_FOR_AWHILE = 35
    /**
     * Weekday keys as digit strings. Both weekly decoders in parse add keys in this form to
     * mScheduleEveryWeekDays: the old format copies one digit out of the text, and the bitmask
     * format adds each set bit's index.
     */
    val SCHEDULE_EVERYWEEK_SUNDAY = "0"
    val SCHEDULE_EVERYWEEK_MONDAY = "1"
    val SCHEDULE_EVERYWEEK_TUESDAY = "2"
    val SCHEDULE_EVERYWEEK_WEDNESDAY = "3"
    val SCHEDULE_EVERYWEEK_THURSDAY = "4"
    val SCHEDULE_EVERYWEEK_FRIDAY = "5"
    val SCHEDULE_EVERYWEEK_SATURDAY = "6"

    /**
     * Returns the result for the first table entry whose pattern matches. If no entry matches, it
     * returns a result with only mIsUnknownCondition set to true. An empty string matches nothing,
     * because every pattern needs literal text.
     */
    fun decodeRuleCondition(conditionString: String): ParsedRuleCondition {
        // Entries alternate pattern and type code, and order decides ties. A compound form must
        // come before any pattern that matches its prefix. Otherwise
        // "a4z17.lux>=10&&a4z17.lux<=30" would stop at LUX_ABOVE, and "a4.mode==1&&a4.exit==1"
        // would stop at MODE_CHANGE. The same holds for temperature ranges, the two-sided
        // air-quality forms and "motion==n" before the bare "motion".
        val patterns = arrayOf(
            "^a(\\d{1})\\.mode==(\\d+)&&a(\\d{1})\\.exit==(\\d{1})", MODE_CHANGE_EXIT.toString(), // a4.mode==1&&a4.exit==1
            "^a(\\d{1})\\.mode==(\\d+)&&a(\\d{1})\\.entry==(\\d{1})", MODE_START_ENTRY.toString(), // a4.mode==1&&a4.entry==1
            "^a(\\d{1})\\.mode==(\\d+)", MODE_CHANGE.toString(), // a4.mode==1
            "^a(\\d{1})z(\\d{1,2})\\.open", DC_OPEN.toString(), // a4z17.open
            "^a(\\d{1})z(\\d{1,2})\\.close", DC_CLOSE.toString(), // a4z17.close
            "^a(\\d{1})z(\\d{1,2})\\.motion==(\\d{1})", MOTION_DETECTED.toString(), // a4z19.motion==1
            "^a(\\d{1})z(\\d{1,2})\\.motion", MOTION_DETECTED.toString(), // a4z17.motion
            "^a(\\d{1})z(\\d{1,2})\\.trigger", MOTION_DETECTED.toString(), // a4z19.trigger
            "^a(\\d{1})z(\\d{1,2})\\.no_motion", MOTION_RESTORED.toString(), // a4z17.no_motion
            "^a(\\d{1})z(\\d{1,2})\\.button==([-0-9]+)", SCENE_PRESSED.toString(),// a4z11.button==-3
            "^a(\\d{1})\\.alarm==(\\d{1,2})", TRIGGER_ALARM.toString(), // a4.alarm==11
            "^a(\\d{1})\\.alarm>(\\d{1,2})", TRIGGER_ALARM.toString(), // a4.alarm>1
            "^a(\\d{1})z(\\d{1,2})\\.lux>=([-0-9]+)&&a(\\d{1})z(\\d{1,2})\\.lux<=([-0-9]+)", LUX_RANGE.toString(), //a4z17.lux>=10&&a4z17.lux<=30
            "^a(\\d{1})z(\\d{1,2})\\.temp>=([-0-9]+)&&a(\\d{1})z(\\d{1,2})\\.temp<=([-0-9]+)", TEMPERATURE_RANGE.toString(), //a4z17.temp>=210&&a4z17.temp<=560
            "^a(\\d{1})z(\\d{1,2})\\.temp>=([-0-9]+)", TEMPERATURE_ABOVE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.temp<=([-0-9]+)", TEMPERATURE_BELOW.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.humi>=([-0-9]+)", HUMIDITY_ABOVE.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.humi<=([-0-9]+)", HUMIDITY_BELOW.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.pm2_5_aqi([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_INDEX.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)&&a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2_FAIR.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.co2([=\\<\\>]{1,2})([\\d]+)", AIR_QUALITY_CO2.toString(),
            "^a(\\d{1})z(\\d{1,2})\\.lux>=([-0-9]+)", LUX_ABOVE.toString(), //a4z17.lux>=10
            "^a(\\d{1})z(\\d{1,2})\\.lux<=([-0-9]+)", LUX_BELOW.toString(), //a4z17.lux<=30
            "^\\{a(\\d{1})z(\\d{1,2})\\.open\\}>=([-0-9]+)", DC_OPEN_FOR_AWHILE.toString(), //{a4z17.open}>=60
            "^\\{a(\\d{1})z(\\d{1,2})\\.close\\}>=([-0-9]+)", DC_CLOSE_FOR_AWHILE.toString(), //{a4z17.close}>=60
            "^a(\\d{1})z(\\d{1,2})\\.power>=([-0-9]+)", POWER_CONSUMPTION_ABOVE.toString(), // a2z14.power>=1
            "^YYYYMMDD_(\\d{4})(\\d{2})(\\d{2})_(\\d{4})(\\d{2})(\\d{2})&&HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_ONCE.toString(), // YYYYMMDD_20180117_20180205&&HHMM_0000_2359
            "^day==(\\d{1,2})&&HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYMONTH.toString(), // day==5&&HHMM_0000_2359
            "^\\(WHHMM_(\\d{1})(\\d{2})(\\d{2})_(\\d{1})(\\d{2})(\\d{2})", SCHEDULE_EVERYWEEK.toString(), // (WHHMM_10000_12359)||(WHHMM_20000_22359)&&HHMM_0000_2359
            "^\\(BWHHMM_([a-fA-F0-9]{2})_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYWEEK_NEW.toString(), // (BWHHMM_7F_0600_2359)
            "^HHMM_(\\d{2})(\\d{2})_(\\d{2})(\\d{2})", SCHEDULE_EVERYDAY.toString(), // HHMM_0000_2359
            "min==0&&HHMM_0000_2359", SCHEDULE_EVERYHOUR.toString(),
            "\\(min==0\\|\\|min==30\\)&&HHMM_0000_2359", SCHEDULE_EVERY30MINS.toString(),
            "\\(min==0\\|\\|min==20\\|\\|min==40\\)&&HHMM_0000_2359", SCHEDULE_EVERY20MINS.toString(),
            "\\(min==0\\|\\|min==15\\|\\|min==30\\|\\|min==45\\)&&HHMM_0000_2359", SCHEDULE_EVERY15MINS.toString(),
            "\\(min==0\\|\\|min==10\\|\\|min==20\\|\\|min==30\\|\\|min==40\\|\\|min==50\\)&&HHMM_0000_2359", SCHEDULE_EVERY10MINS.toString()
        )

        LogUtils.d("homeapp.log", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString")
        // Walks the table by pairs: index i*2 holds the pattern and i*2+1 holds its code. Integer
        // division keeps the loop inside the array.
        for (i in 0..(patterns.size / 2) - 1) {
            val pat = Pattern.compile(patterns[i * 2])
            val mat = pat.matcher(conditionString)
            // find() accepts a match anywhere in the string. Most patterns start with ^ and so
            // only match at position 0. The minute-interval schedule patterns have no anchor and
            // can match later in the string, which is why parse works from mat.start() and
            // mat.end() rather than from zero.
            if (mat.find()) {
                // Turns the code back into an Int, because the table is a String array. It must
                // equal one of the constants above for parse to pick a branch.
                val exe_type = Integer.parseInt(patterns[i * 2 + 1])
                LogUtils.d("homeapp.log", "[RuleConditionParser][decodeRuleCondition] conditionString = $conditionString" + " matched to " + exe_type)
                // Stops at the first match. Later entries are never tried, even when they would
                // describe the string better.
                return parse(mat, exe_type, conditionString)
            }
        }
        // no pattern matched
        return ParsedRuleCondition(mIsUnknownCondition = true)
    }

    /**
     * One branch per type code fills only the fields that type uses and then sets type. The
     * groupCount() guards count the groups declared in the pattern, not the groups that took part
     * in the match. So each guard is met by the pattern paired with that code in the table. Most
     * branches take the raw text from mat.start() to mat.end() and the remainder from mat.end() +
     * 2.
     */
    private fun parse(mat: Matcher, exe_type: Int, conditionString: String): ParsedRuleCondition {
        val result = ParsedRuleCondition()

        if (exe_type == MODE_CHANGE) {
            // "a4.mode==1" gives area "4" and mode "1". \d+ is greedy, so "a4.mode==12" gives mode
            // "12".
            if (mat.groupCount() >= 2) {
                result.mArea = mat.group(1)
                result.mMode = mat.group(2)
                result.type = MODE_CHANGE

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    // Skips the two characters after the match, which are the && of a chained
                    // condition. For "a4.mode==1&&a4z17.open" the match ends at 10, the length is
                    // 22 and 22 >= 12, so the remainder is "a4z17.open". For a lone "a4.mode==1"
                    // the length is 10 < 12, so mRawStringRemains keeps its default.
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == MODE_CHANGE_EXIT) {
            // Groups 3 and 4 (the second area digit and the exit flag) are matched but not stored.
            // The type code alone marks the exit form.
            if (mat.groupCount() >= 4) {
                result.mArea = mat.group(1)
                result.mMode = mat.group(2)
                result.type = MODE_CHANGE_EXIT

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == MODE_START_ENTRY) {
            // Same layout as the exit form. Only the first area and the mode are kept, and the
            // entry flag is known from the type.
            if (mat.groupCount() >= 4) {
                result.mArea = mat.group(1)
                result.mMode = mat.group(2)
                result.type = MODE_START_ENTRY

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == DC_OPEN) {
            if (mat.groupCount() >= 2) {
                // "a4z17.open" gives area "4" and zone "17". Zone allows one or two digits.
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.type = DC_OPEN

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == DC_CLOSE) {
            if (mat.groupCount() >= 2) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.type = DC_CLOSE

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == MOTION_DETECTED) {
            if (mat.groupCount() >= 2) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)

                // Only the "motion==n" pattern has a third group. For the bare "motion" and
                // "trigger" patterns, group(3) throws IndexOutOfBoundsException, and the catch
                // stores "3". So "a4z19.motion==1" gives "1", while "a4z17.motion" and
                // "a4z19.trigger" give "3".
                try {
                    result.mMotionRegion = mat.group(3)
                } catch (e: IndexOutOfBoundsException) {
                    result.mMotionRegion = "3"
                }
                result.type = MOTION_DETECTED

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == MOTION_RESTORED) {
            // "no_motion" has its own pattern, because the bare motion pattern needs ".motion"
            // right after the zone and does not match ".no_motion".
            if (mat.groupCount() >= 2) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.type = MOTION_RESTORED

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }

        } else if (exe_type == SCENE_PRESSED) {
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // The button value allows a minus sign, so "a4z11.button==-3" stores "-3" as text.
                result.mSceneButtonPressed = mat.group(3)
                result.type = SCENE_PRESSED

                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == TRIGGER_ALARM) {
            if (mat.groupCount() >= 2) {
                result.mArea = mat.group(1)
                // The "==" and ">" alarm forms both land here. Only the number is stored:
                // "a4.alarm==11" gives "11" and "a4.alarm>1" gives "1". The comparison operator
                // survives only in mRawString.
                result.mAlarm = mat.group(2)
                result.type = TRIGGER_ALARM
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }

        } else if (exe_type == TEMPERATURE_ABOVE) { //a4z19.temp>=210
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // The threshold is kept as the literal text. "a4z19.temp>=210" stores "210" in
                // mTemperatureRangeMin, and mTemperatureRangeMax stays at its default.
                result.mTemperatureRangeMin = mat.group(3)
                result.type = TEMPERATURE_ABOVE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == TEMPERATURE_BELOW) { //a4z19.temp<=560
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // The upper bound alone: "a4z19.temp<=560" stores "560" in mTemperatureRangeMax.
                result.mTemperatureRangeMax = mat.group(3)
                result.type = TEMPERATURE_BELOW
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == HUMIDITY_ABOVE) { //a4z19.humi>=30
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // "a4z19.humi>=30" stores "30" as the minimum. Humidity ranges have no two-sided
                // pattern, so only one bound is set per condition.
                result.mHumidityRangeMin = mat.group(3)
                result.type = HUMIDITY_ABOVE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == AIR_QUALITY_INDEX) { //a4z19.pm2_5_aqi>50
            if (mat.groupCount() >= 4) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // Group 3 is the operator, one or two of =, < and >, and group 4 is the number.
                // "a4z19.pm2_5_aqi>50" stores "50". The operator is kept only in mRawString.
                result.mAirQualityIndex = mat.group(4)
                result.type = AIR_QUALITY_INDEX
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == AIR_QUALITY_INDEX_FAIR) { //a4z19.pm2_5_aqi>50&&a4z19.pm2_5_aqi<=100
            // The two-sided form matches eight groups but stores only area and zone. Both
            // operators and bounds, such as ">50" and "<=100", remain only inside mRawString.
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.type = AIR_QUALITY_INDEX_FAIR
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == AIR_QUALITY_CO2) { //a4z19.co2>50
            if (mat.groupCount() >= 4) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // Same layout as the single-sided index form: "a4z19.co2>50" stores "50" from
                // group 4 and drops the operator.
                result.mAirQualityCO2 = mat.group(4)
                result.type = AIR_QUALITY_CO2
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == AIR_QUALITY_CO2_FAIR) { //a4z19.co2>50&&a4z19.co2<=100
            // Like the two-sided index form, only area and zone are stored. The thresholds stay in
            // mRawString.
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.type = AIR_QUALITY_CO2_FAIR
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == HUMIDITY_BELOW) { //a4z19.humi<=90
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // "a4z19.humi<=90" stores "90" as the maximum.
                result.mHumidityRangeMax = mat.group(3)
                result.type = HUMIDITY_BELOW
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == POWER_CONSUMPTION_ABOVE) { // a2z14.power>=1
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // "a2z14.power>=1" stores "1" as the minimum. No matching upper-bound pattern
                // exists in the table.
                result.mPowerConsumptionRangeMin = mat.group(3)
                result.type = POWER_CONSUMPTION_ABOVE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == LUX_RANGE) { //a4z19.lux>=10&&a4z19.lux<=80
            // Groups 4 and 5 (area and zone of the second half) are ignored, on the assumption
            // that both halves name the same device. "a4z19.lux>=10&&a4z19.lux<=80" gives min "10"
            // and max "80".
            if (mat.groupCount() >= 6) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.mLuxRangeMin = mat.group(3)
                result.mLuxRangeMax = mat.group(6)
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                // Here type is set after the raw strings. The order makes no difference, because
                // nothing between them reads type.
                result.type = LUX_RANGE
            }
        } else if (exe_type == LUX_ABOVE) { //a4z19.lux>=10
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // Reached only for single-sided lux conditions, since the range pattern is tried
                // earlier. "a4z19.lux>=10" stores "10".
                result.mLuxRangeMin = mat.group(3)
                result.type = LUX_ABOVE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == LUX_BELOW) { //a4z19.lux<=80
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.mLuxRangeMax = mat.group(3)
                result.type = LUX_BELOW
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == DC_OPEN_FOR_AWHILE) { //{a4z17.open}>=60
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // The braces make this pattern start with "{", so the plain open and close
                // patterns, which need "a" first, never take it. "{a4z17.open}>=60" stores "60".
                result.mDCforAwhaleTimePeriod = mat.group(3)
                result.type = DC_OPEN_FOR_AWHILE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == DC_CLOSE_FOR_AWHILE) { //{a4z17.close}>=60
            if (mat.groupCount() >= 3) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                // Shares mDCforAwhaleTimePeriod with the open form. The type code tells the two
                // apart.
                result.mDCforAwhaleTimePeriod = mat.group(3)
                result.type = DC_CLOSE_FOR_AWHILE
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
            }
        } else if (exe_type == SCHEDULE_ONCE) {// YYYYMMDD_20180117_20180205&&HHMM_0000_2359
            if (mat.groupCount() >= 10) {
                // Groups 1 to 3 are the start date's year, month and day, joined with slashes. The
                // end date (groups 4 to 6) is matched but not stored.
                result.mScheduleOnceDate = mat.group(1) + "/" + mat.group(2) + "/" + mat.group(3)
                // Groups 7 and 8 form the start time as "HH:MM", so "HHMM_0000_2359" yields
                // "00:00". The end time in groups 9 and 10 is not stored, and mScheduleTimeEnd
                // keeps its default.
                result.mScheduleTimeStart = mat.group(7) + ":" + mat.group(8)
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                result.type = SCHEDULE_ONCE
            }
        } else if (exe_type == SCHEDULE_EVERYMONTH) {// day==1&&HHMM_0000_2359
            if (mat.groupCount() >= 5) {
                // "day==5&&HHMM_0000_2359" gives month day "5" and start "00:00". The match covers
                // the whole HHMM part, so the remainder starts after the end time.
                result.mScheduleEveryMonthDate = mat.group(1)
                result.mScheduleTimeStart = mat.group(2) + ":" + mat.group(3)
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                result.type = SCHEDULE_EVERYMONTH
            }
        } else if (exe_type == SCHEDULE_EVERYWEEK) {// (WHHMM_10000_12359)||(WHHMM_20000_22359)&&HHMM_0000_2359
            // The regex only confirmed the first weekday entry. This branch re-parses the whole
            // string by hand. Splitting on && sets apart the weekday list,
            // "(WHHMM_10000_12359)||(WHHMM_20000_22359)", from what follows.
            val possibleWeeks = conditionString.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (possibleWeeks.isNotEmpty()) {
                var week = possibleWeeks[0]
                // Stripping the parentheses and turning "||" into ";" gives one token per weekday,
                // for example "WHHMM_10000_12359" and "WHHMM_20000_22359".
                val weekdays = week.replace("(", "").replace(")", "").replace("||", ";").split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (weekdays.isNotEmpty()) {
                    var i = 0
                    while (i < weekdays.size) {

                        val day = weekdays[i]
                        // A full token is 17 characters: "WHHMM_" (6), day digit plus start time
                        // (5), "_" (1) and day digit plus end time (5). Shorter tokens are skipped
                        // entirely.
                        if (day.length >= 17) {
                            // Index 6 is the leading day digit. The two tokens in the example add
                            // "1" and "2".
                            result.mScheduleEveryWeekDays.add(day.substring(6, 7))

                            // Only the first token sets the times. In "WHHMM_10000_12359",
                            // characters 7–10 are "0000" and become "00:00", and characters 13–16
                            // are "2359" and become "23:59". Later tokens only add their day.
                            if (i == 0) {
                                var timeStart = day.substring(7, 11)
                                timeStart = timeStart.substring(0, 2) + ":" + timeStart.substring(2, 4)
                                result.mScheduleTimeStart = timeStart

                                var timeEnd = day.substring(13, 17)
                                timeEnd = timeEnd.substring(0, 2) + ":" + timeEnd.substring(2, 4)
                                result.mScheduleTimeEnd = timeEnd
                            }
                        }

                        i++
                    }

                    // get raw string
                    result.mRawString = week
                    // get raw string remains
                    if (conditionString.length >= week.length + 2) {
                        // week is the unmodified first piece of the split, parentheses included,
                        // and ^ anchors it at position 0. So its length is the offset of the
                        // following &&. In the example the remainder is "HHMM_0000_2359".
                        result.mRawStringRemains = conditionString.substring(week.length + 2)
                    }
                    result.type = SCHEDULE_EVERYWEEK
                }
            }
        } else if (exe_type == SCHEDULE_EVERYWEEK_NEW) {// (BWHHMM_7F_0600_2359)||...
            // Bitmask format. The first && piece is stripped of parentheses and split on "||", in
            // the same way as the old weekly format.
            val possibleWeeks = conditionString.split("&&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (possibleWeeks.isNotEmpty()) {
                val eachWeek = possibleWeeks[0]
                val weeks = eachWeek.replace("(", "").replace(")", "").replace("||", ";").split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (weeks.isNotEmpty()) {
                    // Only the first "||" alternative is read. Days and times come from that one
                    // entry.
                    val week = weeks[0]
                    val weekdaydata = weeks[0].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // For "(BWHHMM_3E_0800_1800)" the parts are ["BWHHMM", "3E", "0800", "1800"].
                    // Hex 3E is 62, with bits 1 to 5 set, so the code adds "1" to "5". The regex
                    // guarantees a two-digit hex field and two four-digit times, so indexes 1 to 3
                    // exist.
                    if (weekdaydata.isNotEmpty()) {
                        // bit n of the hex mask marks weekday n (0 = Sunday)
                        val weekdayMask = Integer.parseInt(weekdaydata[1], 16)
                        (0..6).filter { weekdayMask and (1 shl it) != 0 }
                            .forEach { result.mScheduleEveryWeekDays.add(it.toString()) }

                        // Four-digit times become "HH:MM" by inserting a colon after the hour, so
                        // "0600" becomes "06:00".
                        var timeStart = weekdaydata[2]
                        timeStart = timeStart.substring(0, 2) + ":" + timeStart.substring(2, 4)
                        result.mScheduleTimeStart = timeStart

                        var timeEnd = weekdaydata[3]
                        timeEnd = timeEnd.substring(0, 2) + ":" + timeEnd.substring(2, 4)
                        result.mScheduleTimeEnd = timeEnd

                        // get raw string
                        result.mRawString = "($week)"
                        // get raw string remains
                        if (conditionString.length >= result.mRawString.length + 2) {
                            // mRawString is rebuilt as the entry wrapped in parentheses. For
                            // "(BWHHMM_7F_0600_2359)&&HHMM_0000_2359" that is 21 characters, and
                            // the remainder starts at 23.
                            result.mRawStringRemains = conditionString.substring(result.mRawString.length + 2)
                        }
                        // The bitmask format reports SCHEDULE_EVERYWEEK, not
                        // SCHEDULE_EVERYWEEK_NEW, so it yields the same type and fields as the
                        // older weekly encoding.
                        result.type = SCHEDULE_EVERYWEEK
                    }
                }
            }
        } else if (exe_type == SCHEDULE_EVERYDAY) { // HHMM_0000_2359
            if (mat.groupCount() >= 4) {
                // "HHMM_0000_2359" gives start "00:00" and end "23:59". Unlike the monthly and
                // one-time forms, both times are kept.
                result.mScheduleTimeStart = mat.group(1) + ":" + mat.group(2)
                result.mScheduleTimeEnd = mat.group(3) + ":" + mat.group(4)
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }
                result.type = SCHEDULE_EVERYDAY
            }
        } else if (exe_type == SCHEDULE_EVERYHOUR) { // min==0&&HHMM_0000_2359
            // get raw string
            result.mRawString = conditionString.substring(mat.start(), mat.end())
            // The minute-interval patterns have no groups. The type code carries all the meaning,
            // and mRawString is the whole literal interval text, starting wherever find() located
            // it.
            result.type = SCHEDULE_EVERYHOUR
            // get raw string remains
            if (conditionString.length >= mat.end() + 2) {
                result.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exe_type == SCHEDULE_EVERY30MINS) { // (min==0||min==30)&&HHMM_0000_2359
            // get raw string
            result.mRawString = conditionString.substring(mat.start(), mat.end())
            // "(min==0||min==30)" marks a 30-minute interval. The hourly literal cannot match this
            // string, because ")" rather than "&&" follows "min==30".
            result.type = SCHEDULE_EVERY30MINS
            // get raw string remains
            if (conditionString.length >= mat.end() + 2) {
                result.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exe_type == SCHEDULE_EVERY20MINS) { // (min==0||min==20||min==40)&&HHMM_0000_2359
            // get raw string
            result.mRawString = conditionString.substring(mat.start(), mat.end())
            result.type = SCHEDULE_EVERY20MINS
            // get raw string remains
            if (conditionString.length >= mat.end() + 2) {
                result.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exe_type == SCHEDULE_EVERY15MINS) { // (min==0||min==15||min==30||min==45)&&HHMM_0000_2359
            // get raw string
            result.mRawString = conditionString.substring(mat.start(), mat.end())
            result.type = SCHEDULE_EVERY15MINS
            // get raw string remains
            if (conditionString.length >= mat.end() + 2) {
                result.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exe_type == SCHEDULE_EVERY10MINS) { // (min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359
            // get raw string
            result.mRawString = conditionString.substring(mat.start(), mat.end())
            result.type = SCHEDULE_EVERY10MINS
            // get raw string remains
            if (conditionString.length >= mat.end() + 2) {
                result.mRawStringRemains = conditionString.substring(mat.end() + 2)
            }
        } else if (exe_type == TEMPERATURE_RANGE) { // a4z17.temp>=210&&a4z17.temp<=560
            // Same group layout as the lux range. "a4z17.temp>=210&&a4z17.temp<=560" stores "210"
            // as the minimum and "560" as the maximum, and groups 4 and 5 are ignored.
            if (mat.groupCount() >= 6) {
                result.mArea = mat.group(1)
                result.mZone = mat.group(2)
                result.mTemperatureRangeMin = mat.group(3)
                result.mTemperatureRangeMax = mat.group(6)
                // get raw string
                result.mRawString = conditionString.substring(mat.start(), mat.end())
                // get raw string remains
                if (conditionString.length >= mat.end() + 2) {
                    result.mRawStringRemains = conditionString.substring(mat.end() + 2)
                }

                result.type = TEMPERATURE_RANGE
            }
        }

        // When a branch's guard does not pass, the result comes back with its default field
        // values.
        return result
    }
}
