/*
 * Turns a stored scene or automation action string into an ActionResult that the action editor can
 * show and edit. decodeSceneAction tries each compiled regex in patterns in table order, takes the
 * first one whose find() succeeds and hands its Matcher and numeric code to parseActionString.
 * parseActionString switches on that code, copies capture groups into area, zone, group ID, times
 * or levels, and builds a localized display text whose pieces are joined with DELIMITER_CHARACTER.
 * It also sets actionType and, for most codes, action from EditActionFragment constants. Helpers
 * format durations and HHMM times, and getUPICApplianceString resolves a packed appliance and
 * button code through the device registry, reading result.area and result.zone, so those must be
 * set before it runs.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Keeps no per-call state: the pattern table is fixed, and each parse builds its own localized
 * label arrays and a new ActionResult.
 */
object AutomationActionParser {
    /**
     * Separator between the pieces of actionString, for example action label, then duration, then
     * level.
     */
    val DELIMITER_CHARACTER = ";"

    /**
     * Flat list of regex and code pairs: each even slot is a pattern and the following odd slot is
     * the decimal code that parseActionString switches on. Order matters because decodeSceneAction
     * stops at the first pattern found anywhere in the string, so "req=img_nf" sits before
     * "req=img", and each sw=on or numeric sw form followed by &pd or &ut sits before its bare
     * form, which would otherwise also be found. Several patterns share a code (14, 11, 31) when
     * only the parameter order differs. In "(:?\d+)" the group captures an optional leading colon
     * plus digits, and decodeTime reads the colon as seconds.
     */
    val action_pattern = arrayOf(
        "a=(\\d+)&z=(\\d+)&sw=off", "1",  //ACTION_SWITCH_OFF_INDEX
        "a=(\\d+)&z=(\\d+)&sw=on&pd=(:?\\d+)",
        "14",  //ACTION_SWITCH_ON_FOR_INDEX
        "a=(\\d+)&z=(\\d+)&sw=on&ut=(\\d+)",
        "24",  //ACTION_SWITCH_ON_UNTIL_INDEX
        "a=(\\d+)&z=(\\d+)&sw=(\\d+)&ut=(\\d+)",
        "25",  //ACTION_SWITCH_ON_UNTIL_INDEX with level
        "a=(\\d+)&z=(\\d+)&sw=on",
        "2",  //ACTION_SWITCH_ON_INDEX
        "a=(\\d+)&m=(\\d+)",
        "5",  //MODE_CHANGE
        "a=(\\d+)&z=(\\d+)&req=img_nf",
        "16",  //REQUEST_IMAGE_NO_FLASH
        "a=(\\d+)&req=img_all_nf",
        "17",  //REQUEST_IMAGE_ALL_NO_FLASH
        "a=(\\d+)&z=(\\d+)&req=img",
        "6",  //REQUEST_IMAGE
        "a=(\\d+)&req=img_all",
        "7",  //REQUEST_IMAGE_ALL
        "a=(\\d+)&z=(\\d+)&upic=(\\d+)",
        "8",  //UPIC
        "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",
        "20",  //ACTION_SWITCH_ON_FOR_INDEX with level
        "a=(\\d+)&z=(\\d+)&sw=(\\d+)&pd=(:?\\d+)",
        "21",  //ACTION_SWITCH_ON_FOR_INDEX with level
        "a=(\\d+)&z=(\\d+)&hue=(\\d+)[,.](\\d+)",
        "22",  //ACTION_HUE_CONTROL_INDEX
        "a=(\\d+)&z=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)",
        "221",  //ACTION_WHITES_CONTROL_INDEX
        "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
        "23",  //EXTERNAL_HTTP_REQUEST
        "a=(\\d+)&z=(\\d+)&trigger=(\\w+)",
        "10",  //ACTION_ALARM
        "a=(\\d+)&z=(\\d+)&sw=toggle",
        "11",  //ACTION_TOGGLE_INDEX
        "a=(\\d+)&z=(\\d+)&sw=(\\d+)",
        "9",  //ACTION_HUE_SWITCH_ON_INDEX
        "a=(\\d+)&z=(\\d+)&req=vid",
        "12",  //REQUEST_VIDEO
        "a=(\\d+)&req=vid_all",
        "13",  //REQUEST_VIDEO_ALL
        "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=on",
        "14",  //ACTION_SWITCH_ON_FOR_INDEX
        "a=(\\d+)&z=(\\d+)&pd=(:?\\d+)&sw=toggle",
        "11",  //ACTION_TOGGLE_INDEX
        "a=(\\d+)&trigger=USR(\\d+)",
        "18",  //APPLY_SCENE
        "a=(\\d+)&z=(\\d+)&saanet=[0-9,.]*",
        "19",  //SAANET_AC_CONTROL
        "a=(\\d+)&z=(\\d+)&tmst=[0-9,.x]*",
        "26",  //Thermostat
        "z=(\\d+)&pu=(\\d+)&sw=off",
        "50",  //External output off
        "z=(\\d+)&pu=(\\d+)&sw=on",
        "51",  //External output on
        "tag=(\\d+)&sw=off",
        "27",  //Group off
        "tag=(\\d+)&sw=on&pd=(:?\\d+)",
        "31",  //Group switch on for
        "tag=(\\d+)&sw=on&ut=(\\d+)",
        "35",  //ACTION_SWITCH_ON_UNTIL_INDEX
        "tag=(\\d+)&sw=(\\d+)&ut=(\\d+)",
        "36",  //ACTION_SWITCH_ON_UNTIL_INDEX with level
        "tag=(\\d+)&sw=on",
        "28",  //Group on
        "tag=(\\d+)&pd=(:?\\d+)&sw=(\\d+)",
        "32",  //ACTION_SWITCH_ON_FOR_INDEX with level
        "tag=(\\d+)&sw=(\\d+)&pd=(:?\\d+)",
        "33",  //ACTION_SWITCH_ON_FOR_INDEX with level
        "tag=(\\d+)&hue=(\\d+)[,.](\\d+)",
        "34",  //ACTION_HUE_CONTROL_INDEX
        "tag=(\\d+)&hue=([A-Za-z]+)[,.](\\d+)",
        "341",  //ACTION_WHITES_CONTROL_INDEX
        "tag=(\\d+)&pd=(:?\\d+)&sw=toggle",
        "30",  //ACTION_TOGGLE_INDEX
        "tag=(\\d+)&sw=toggle",
        "38",  //ACTION_TOGGLE_INDEX
        "tag=(\\d+)&sw=(\\d+)",
        "29",  //Hue Group action
        "tag=(\\d+)&pd=(:?\\d+)&sw=on",
        "31",  //ACTION_SWITCH_ON_FOR_INDEX
        "tag=(\\d+)&tmst=[0-9,.x]*",
        "37" //Group thermostat
    )

    /**
     * Pairs each compiled pattern with its code. With N array entries there are N/2 pairs, e.g.
     * slots 0 and 1 give PatternPair(sw=off pattern, 1). The array is built when the object is
     * first used, and a non-numeric code slot would make toInt throw at that point.
     */
    val patterns = Array(action_pattern.size / 2) { i ->
        PatternPair(
            Pattern.compile(action_pattern[i * 2]),
            action_pattern[i * 2 + 1].toInt()
        )
    }

    /**
     * Returns the ActionResult for the first matching pattern, or a fresh ActionResult with
     * nothing filled in by this parser when none matches. deviceType and device only change which
     * labels and action numbers are chosen, as for locks, shutters, window coverings and the DIO52
     * output. Example: "a=1&z=3&sw=on&pd=:30" is not found by the sw=off pattern, is found by the
     * sw=on&pd pattern, and is parsed with code 14.
     */
    fun decodeSceneAction(
        context: Context,
        actionString: String,
        deviceType: String,
        device: Device?
    ): ActionResult {
        LogUtils.d(
            "climax.4secure",
            "[" + Thread.currentThread().name + "] [AutomationActionParser][decodeSceneAction] actionString = " + actionString
        )

        // find() is used rather than matches(), so a pattern may match any substring and table
        // order decides between overlapping forms. Only the URL pattern is anchored with ^.
        for (patternPair in patterns) {
            val mat = patternPair.mPattern.matcher(actionString)
            // The first hit returns at once, so later patterns with the same code are never tried.
            if (mat.find()) {
                return parseActionString(context, mat, patternPair.mIndex, deviceType, device)

            }
        }

        LogUtils.e(
            "climax.4secure",
            "[AutomationActionParser][decodeSceneAction] $actionString does not match any pattern"
        )

        // The error log above is the only trace of the mismatch.
        return ActionResult()
    }

    /**
     * Fills a new ActionResult from the Matcher's groups according to exeType, the code from the
     * pattern table. Group numbers follow each pattern's parameter order, so the same field can
     * come from group 3 in one branch and group 4 in another. The localized label arrays below are
     * rebuilt from context on every call.
     */
    private fun parseActionString(
        context: Context,
        mat: Matcher,
        exeType: Int,
        deviceType: String,
        device: Device?
    ): ActionResult {
        val ss = arrayOf(
            context.resources
                .getString(R.string.v2_security_mode_disarm),
            context.resources.getString(R.string.v2_security_mode_away),
            context.resources.getString(R.string.v2_security_mode_home)
        )

        // Indices used throughout: 0 toggle, 1 switch on, 2 switch on for, 3 switch on until, 4
        // switch off.
        val switchActions = arrayOf(
            context.getString(R.string.v2_ha_action_toggle),
            context.getString(R.string.v2_ha_action_switch_on),
            context.getString(R.string.v2_ha_action_switch_on_for),
            context.getString(R.string.v2_ha_action_switch_on_until),
            context.getString(R.string.v2_ha_action_switch_off)
        )

        // Labels for the DIO52 output, taken from the device itself: 0 toggle, 1 the device's Str1
        // text, 2 that text plus a space and the v2_for string, 3 the device's Str0 text. With a
        // null device the device parts are empty strings. The dio52 branches below also store
        // these positions as the numeric action value.
        val dio52DOSwitchActions = arrayOf(context.getString(R.string.v2_ha_action_toggle),
            device?.getDIO52Str1() ?: "",
            (device?.getDIO52Str1()
                ?: "") + " " + context.getString(R.string.v2_for), device?.getDIO52Str0() ?: "")

        // Index 0 is shown for sw=on and index 1 for sw=off on door locks.
        val lockActions = arrayOf(
            context.getString(R.string.v2_ha_action_to_lock),
            context.getString(R.string.v2_ha_action_to_unlock)
        )

        // Index 0 (open) is shown for on or a non-zero level, index 1 (close) for off or level 0.
        val shutterActions = arrayOf(
            context.getString(R.string.v2_ha_action_open),
            context.getString(R.string.v2_ha_action_close)
        )

        // Starts from defaults, and each branch sets only the fields its pattern carries.
        val result = ActionResult()

        when (exeType) {
            1 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // The off label depends on deviceType: door locks show the unlock text, shutters
                // and window coverings show close, DIO52 outputs show the device's own Str0 text,
                // and everything else shows switch off.
                if (deviceType == "device_type.door_lock") {
                    result.actionString = lockActions[1]
                } else if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                    result.actionString = shutterActions[1]
                } else {
                    if(deviceType == "device_type.dio52_do"){
                        result.actionString = dio52DOSwitchActions[3]
                    }else{
                        result.actionString = switchActions[4]
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                // DIO52 outputs store position 3 of dio52DOSwitchActions as action instead of the
                // shared off index.
                if(deviceType == "device_type.dio52_do"){
                    result.action = 3
                }else
                    result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
            }

            // Mirror of the off branch for sw=on: lock text for locks, open for shutters, Str1 for
            // DIO52 with action 1.
            2 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                if (deviceType == "device_type.door_lock") {
                    result.actionString = lockActions[0]
                } else if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                    result.actionString = shutterActions[0]
                } else {
                    if(deviceType == "device_type.dio52_do"){
                        result.actionString = dio52DOSwitchActions[1]
                    }else{
                        result.actionString = switchActions[1]
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                if(deviceType == "device_type.dio52_do"){
                    result.action = 1
                }else
                    result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
            }

            // Toggle, reached by both "sw=toggle" and "pd=..&sw=toggle"; only area and zone are
            // taken from the match.
            11 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                if(deviceType == "device_type.dio52_do"){
                    result.actionString = dio52DOSwitchActions[0]
                }else
                    result.actionString = switchActions[0]
                result.actionType = EditActionFragment.DEVICE_ACTION
                if(deviceType == "device_type.dio52_do"){
                    result.action = 0
                }else
                    result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }

            // External output off: group 1 is the zone, and the pu value from group 2 goes into
            // switchOnTime and is shown in milliseconds. Example: "z=4&pu=500&sw=off" gives the
            // off label plus " 500 ms", while pu=0 gives the bare off label.
            50->{
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT

                // A pu value too large for Int fails toInt and is treated as 0, so only the bare
                // label is shown.
                val dur= try{result.switchOnTime.toInt()}catch (e:Exception){0}
                if(dur==0){
                    result.actionString = switchActions[4]
                }else{
                    result.actionString = switchActions[4]+" "+result.switchOnTime+" ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_OFF_INDEX
            }

            // Same as code 50 with the switch-on label, e.g. pu=250 shows the on label plus " 250
            // ms".
            51->{
                result.zone = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionType = EditActionFragment.EXTERNAL_OUTPUT

                val dur= try{result.switchOnTime.toInt()}catch (e:Exception){0}
                if(dur==0){
                    result.actionString = switchActions[1]
                }else{
                    result.actionString = switchActions[1]+" "+result.switchOnTime+" ms"
                }
                result.action = EditActionFragment.ACTION_EXTERNAL_OUTPUT_ON_INDEX
            }
            // Switch on for a period: group 3 keeps the raw pd text, colon included, in
            // switchOnTime. The display text is label;duration, e.g. pd=:45 gives the for label,
            // ';' and "45 " plus the seconds string, while pd=10 uses the minutes string.
            14 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnTime = mat.group(3)
                if(deviceType == "device_type.dio52_do"){
                    result.actionString = dio52DOSwitchActions[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                }else
                    result.actionString = switchActions[2] + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                result.actionType = EditActionFragment.DEVICE_ACTION
                if(deviceType == "device_type.dio52_do"){
                    result.action = 2
                }else
                    result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }

            // A mode change has no zone, so zone holds the localized change-mode caption. The mode
            // number is rendered by the current flavor, and a mode too large for Int makes toInt
            // throw.
            5 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_ha_scene_change_mode)
                result.actionType = EditActionFragment.MODE_CHANGE
                result.mode = mat.group(2).toInt()
                result.actionString = FlavorFactory.getFlavorInstance().toModeString(context, result.mode.toString())
            }

            6 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_image)
                result.actionType = EditActionFragment.REQUEST_IMAGE
            }

            7 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL
            }

            // area and zone must be stored first, because getUPICApplianceString looks the device
            // up by them. Its two strings become appliance;operation. It also sets action and
            // upicApplianceButtonIndex on result, or leaves both unset and returns empty strings
            // when no UPIC device is found.
            8 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                val op = getUPICApplianceString(result, mat.group(3))
                result.actionString = op.mAppliance + DELIMITER_CHARACTER + op.mOperation
                result.actionType = EditActionFragment.DEVICE_ACTION
            }


            // The numeric sw value is a brightness or position level, kept as text in
            // hueBrightnessLevel. Indices 1 and 4 of the local actions array hold the same labels
            // as switchActions.
            9 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                val actions = arrayOf(
                    context.getString(R.string.v2_ha_action_toggle),
                    context.getString(R.string.v2_ha_action_switch_on),
                    context.getString(R.string.v2_ha_action_switch_on_for),
                    context.getString(R.string.v2_ha_action_switch_on_until),
                    context.getString(R.string.v2_ha_action_switch_off),
                    context.getString(R.string.v2_de_hue_hue)
                )
                // Level 0 means the off label. Any other level shows on, or open for shutters and
                // window coverings, followed by the level, e.g. sw=60 gives the on label, ';' and
                // "60%", while 99 is shown as 100.
                val level = mat.group(3).toInt()
                if (level == 0) {
                    result.actionString = actions[4]
                } else {
                    if (deviceType == "device_type.window_covering" || deviceType == "device_type.shutter") {
                        result.actionString = shutterActions[0] + DELIMITER_CHARACTER +
                                if (mat.group(3) == "99") "100" else mat.group(3) + "%"
                    } else
                        result.actionString = actions[1] + DELIMITER_CHARACTER +
                                if (mat.group(3) == "99") "100" else mat.group(3) + "%"
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }

            // Alarm trigger: group 3 is a word code, and only HMH, HML, PCH, TSH and TSL have
            // labels. The TSH and TSL labels depend on the flavor's isRuleTriggerAlarm_Secom flag.
            // Any other code leaves actionString empty while alarm still holds the code.
            10 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.alarm = mat.group(3)
                result.actionType = EditActionFragment.ALARM
                when (result.alarm) {
                    "HMH" -> result.actionString = context.getString(R.string.v2_cid_1171)
                    "HML" -> result.actionString = context.getString(R.string.v2_cid_1172)
                    "PCH" -> result.actionString = context.getString(R.string.v2_cid_1170)
                    "TSH" -> if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom) {
                        result.actionString = context.getString(R.string.v2_cid_1173)
                    } else {
                        result.actionString = context.getString(R.string.v2_cid_1158)
                    }
                    "TSL" -> if (FlavorFactory.getFlavorInstance().isRuleTriggerAlarm_Secom) {
                        result.actionString = context.getString(R.string.v2_cid_1174)
                    } else {
                        result.actionString = context.getString(R.string.v2_cid_1159)
                    }
                    else -> result.actionString = ""
                }
            }
            // Switch on for with the level after the period (pd then sw): group 3 is the period
            // and group 4 the level. Level 0 shows close or off, 99 shows "100%", and other values
            // show their percentage, then the duration. For example, pd=5&sw=40 gives "40%", ';',
            // then "5 " and the minutes string.
            20 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                val level = mat.group(4).toInt()
                val switchAction: String
                switchAction = when (level) {
                    0 -> {
                        if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }

                    99 -> "100%"
                    else -> "$level%"
                }
                result.actionString = switchAction + DELIMITER_CHARACTER + decodeTime(context, mat.group(3))
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }

            // Switch on until with level: group 3 is the level and group 4 an HHMM time, giving
            // until-label;time;level. For example, sw=80&ut=2215 yields the until label, "22:15"
            // and "80%".
            25 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnUntilTime = mat.group(4)
                val level = mat.group(3).toInt()
                val switchAction: String
                if (level == 0) {
                    if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                        switchAction = shutterActions[1]
                    } else {
                        switchAction = switchActions[4]
                    }
                } else {
                    switchAction = if (level == 99) "100%" else "$level%"
                }
                result.actionString = (switchActions[3] + DELIMITER_CHARACTER +
                        decode24HRTimeExpression(mat.group(4)) + DELIMITER_CHARACTER +
                        switchAction)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }

            // Switch on until without level: ut=0630 becomes the until label, ';' and "06:30". A
            // time that is not exactly four digits is shown as an empty string.
            24 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.switchOnUntilTime = mat.group(3)
                result.actionString = switchActions[3] + DELIMITER_CHARACTER +
                        decode24HRTimeExpression(result.switchOnUntilTime)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }

            // Colour control: hue and saturation numbers are stored as text and shown as "hue
            // label: H;saturation label: S". The pattern accepts either ',' or '.' between them.
            22 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                result.actionString =
                    context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(3) +
                            DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) +
                            ": " + mat.group(4)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }
            // Same layout as code 22, but group 3 is a run of letters rather than a number and is
            // stored in hueHueLevel unchanged.
            221 ->
            {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueHueLevel = mat.group(3)
                result.hueSaturationLevel = mat.group(4)
                result.actionString =
                        context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(3) +
                                DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) +
                                ": " + mat.group(4)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            // Group version of code 221: group 1 is the tag, so hue and saturation come from
            // groups 2 and 3.
            341->
            {
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString =
                        context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(2) +
                                DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) +
                                ": " + mat.group(3)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_WHITES_CONTROL_INDEX
            }
            // Air conditioner values: area and zone come from groups, but the value list has no
            // group and is read back from the Matcher's text instead.
            19 ->
            {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                // Splits the matcher's description; its last "&" part ends with the saanet values and a closing "]"
                val action = mat.toString().split("&".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                // action[4] is the fifth "&" piece, after the two '&' in the pattern text and the
                // two in the matched text. substring(7, ...) strips "saanet=" and the final ']'.
                // Dots are turned into commas, so either separator splits the list.
                val actions = action[4].substring(7, action[4].length - 1).replace('.', ',', true)
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in actions.indices) {
                    // Each entry is a six-character parameter code followed by its value. Only the
                    // four codes listed set a field, other codes are ignored, and an entry shorter
                    // than six characters makes substring throw.
                    val action_param = actions[i].substring(0, 6)
                    val action_value = actions[i].substring(6)
                    when (action_param) {
                        "018000" -> result.mTaiseiaPower = action_value
                        "018100" -> result.mTaiseiaMode = action_value
                        "018200" -> result.mTaiseiaFanspeed = action_value
                        "018300" -> result.mTaiseiaSetpoint = action_value
                    }
                }
                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            
            // Thermostat: the tmst list is read from the Matcher text as in code 19, here
            // action[4] minus "tmst=" (5 characters) and the ']'. Values are positional: mode,
            // heat temperature, cool temperature, schedule, fan mode, offset. For example,
            // "tmst=1,20,26" sets mode 1, heat 20 and cool 26, and entries beyond the sixth are
            // ignored.
            26 ->
            {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                val action = mat.toString().split("&".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                val actions = action[4].substring(5, action[4].length - 1).replace('.', ',', true)
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in actions.indices) {
                    when (i) {
                        0 -> result.mThermoMode = actions[i]
                        1 -> result.mThermoHeatTemp = actions[i]
                        2 -> result.mThermoCoolTemp = actions[i]
                        3 -> result.mThermoSchedule = actions[i]
                        4 -> result.mThermoFanMode = actions[i]
                        5 -> result.mThermoOffset = actions[i]
                    }
                }
                // mThermoPower is false only when the mode text is exactly "0".
                result.mThermoPower= (result.mThermoMode!="0")

                result.actionType = EditActionFragment.DEVICE_ACTION
            }
            
            // Switch on for with the level before the period (sw then pd): group 3 is the level
            // and group 4 the period. The text is for-label;duration;level. For example,
            // sw=99&pd=:20 gives the for label, "20 " plus the seconds string, and "100%".
            21 ->
            {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.hueBrightnessLevel = mat.group(3)
                result.switchOnTime = mat.group(4)
                val level = mat.group(3).toInt()
                val switchAction: String
                switchAction = when (level) {
                    0 -> {
                        if (deviceType == "device_type.shutter" || deviceType == "device_type.window_covering") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }

                    99 -> "100%"
                    else -> "$level%"
                }
                result.actionString = (switchActions[2] + DELIMITER_CHARACTER +
                        decodeTime(context, mat.group(4)) + DELIMITER_CHARACTER + switchAction)
                result.actionType = EditActionFragment.DEVICE_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
            // External HTTP request: the whole match, the URL itself, is the display text. area,
            // actionType and action are left at their defaults.
            23 -> {
                result.zone = context.getString(R.string.v2_ha_scene_http_request)
                result.actionString = mat.group(0)
            }
            16 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_NO_FLASH
            }
            17 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_image_all_nf)
                result.actionType = EditActionFragment.REQUEST_IMAGE_ALL_NO_FLASH
            }
            // Apply scene: the pattern 10 form needs a z part, so "a=1&trigger=USR3" reaches this
            // branch with scene number 3. The zone slot carries the localized apply-scene caption,
            // and no actionString is set.
            18 -> {
                result.area = mat.group(1)
                result.sceneNo = mat.group(2)
                result.zone = context.getString(R.string.v2_ha_apply_scene)
                result.actionType = EditActionFragment.APPLY_SCENE
            }
            12 -> {
                result.area = mat.group(1)
                result.zone = mat.group(2)
                result.actionString = context.getString(R.string.v2_et_request_video)
                result.actionType = EditActionFragment.REQUEST_VIDEO
            }
            13 -> {
                result.area = mat.group(1)
                result.zone = context.getString(R.string.v2_hd_all_device)
                result.actionString = context.getString(R.string.v2_ha_action_request_video_all)
                result.actionType = EditActionFragment.REQUEST_VIDEO_ALL
            }
            // Group off: the group's type is looked up in GroupsCenter. A group of type "shutter"
            // shows close instead of switch off, and an unknown ID falls back to switch off.
            27 -> {
                result.mGroupID = mat.group(1)
                val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                if (group != null && group.mType == "shutter") {
                    result.actionString = shutterActions[1]
                } else {
                    result.actionString = switchActions[4]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_OFF_INDEX
            }

            // Group on: the same lookup, showing open for shutter groups.
            28 -> {
                result.mGroupID = mat.group(1)
                val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                if (group != null && group.mType == "shutter") {
                    result.actionString = shutterActions[0]
                } else {
                    result.actionString = switchActions[1]
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_INDEX
            }

            // Group level control: the local switchActions shadows the outer array and adds a hue
            // label at index 5. Level 0 shows close or off. Other levels show open or on with the
            // level, and 99 is shown as 100.
            29 -> {
                val switchActions = arrayOf(
                    context.getString(R.string.v2_ha_action_toggle),
                    context.getString(R.string.v2_ha_action_switch_on),
                    context.getString(R.string.v2_ha_action_switch_on_for),
                    context.getString(R.string.v2_ha_action_switch_on_until),
                    context.getString(R.string.v2_ha_action_switch_off),
                    context.getString(R.string.v2_de_hue_hue)
                )
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                val level = mat.group(2).toInt()
                if (level == 0) {
                    val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                    if (group!=null && group.mType=="shutter") {
                        result.actionString = shutterActions[1]
                    } else {
                        result.actionString = switchActions[4]
                    }
                } else {
                    val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                    if (group!=null && group.mType=="shutter") {
                        result.actionString = shutterActions[0] + DELIMITER_CHARACTER +
                                if (mat.group(2) == "99") "100" else mat.group(2) + "%"
                    } else
                        result.actionString = switchActions[1] + DELIMITER_CHARACTER +
                                if (mat.group(2) == "99") "100" else mat.group(2) + "%"
                }
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_SWITCH_ON_INDEX
            }

            // Group hue control: the tag is in group 1, hue and saturation in groups 2 and 3.
            34 -> {
                result.mGroupID = mat.group(1)
                result.hueHueLevel = mat.group(2)
                result.hueSaturationLevel = mat.group(3)
                result.actionString =
                    context.getString(R.string.v2_de_hue_hue) + ": " + mat.group(2) +
                            DELIMITER_CHARACTER + context.getString(R.string.v2_de_hue_saturation) +
                            ": " + mat.group(3)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_HUE_CONTROL_INDEX
            }

            // Group switch on until: tag=5&sw=on&ut=2300 gives the until label, ';' and "23:00".
            35 -> {
                result.mGroupID = mat.group(1)
                result.switchOnUntilTime = mat.group(2)
                result.actionString = switchActions[3] + DELIMITER_CHARACTER +
                        decode24HRTimeExpression(result.switchOnUntilTime)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }

            // Group switch on until with level: group 2 is the level and group 3 the HHMM time.
            // Only level 0 needs the group lookup to choose close or off.
            36 -> {
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnUntilTime = mat.group(3)
                val level = mat.group(2).toInt()
                val switchAction: String
                if (level == 0) {
                    val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                    switchAction = if (group != null && group.mType == "shutter") shutterActions[1] else switchActions[4]
                } else {
                    switchAction = if (level == 99) "100%" else "$level%"
                }
                result.actionString = (switchActions[3] + DELIMITER_CHARACTER +
                        decode24HRTimeExpression(mat.group(3)) + DELIMITER_CHARACTER + switchAction)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_UNTIL_INDEX
            }

            // Group thermostat: the same positional list as code 26, with the same power rule.
            37 -> {
                result.mGroupID = mat.group(1)
                val action = mat.toString().split("&".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                // This pattern has one '&' and so does its match, so the tmst piece is action[2].
                // substring strips "tmst=" and the ']'.
                val actions = action[2].substring(5, action[2].length - 1).replace('.', ',', true)
                    .split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (i in actions.indices) {
                    when (i) {
                        0 -> result.mThermoMode = actions[i]

                        1 -> result.mThermoHeatTemp = actions[i]

                        2 -> result.mThermoCoolTemp = actions[i]

                        3 -> result.mThermoSchedule = actions[i]

                        4 -> result.mThermoFanMode = actions[i]

                        5 -> result.mThermoOffset = actions[i]
                    }
                }
                result.mThermoPower = (result.mThermoMode != "0")
                result.actionType = EditActionFragment.GROUP_ACTION
            }

            // Both group toggle forms end here, and only the tag is read from the match.
            30, 38 -> {
                result.mGroupID = mat.group(1)
                result.actionString = switchActions[0]
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_TOGGLE_INDEX
            }

            // Group switch on for, reached from both parameter orders: group 2 is the period. For
            // example, pd=15 shows "15 " and the minutes string after the for label.
            31 -> {
                result.mGroupID = mat.group(1)
                result.switchOnTime = mat.group(2)
                result.actionString = (switchActions[2] + DELIMITER_CHARACTER +
                        decodeTime(context, mat.group(2)))
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }

            // Group level with the period first (pd then sw): group 2 is the period and group 3
            // the level. The text is level;duration, with level 0 shown as close or off.
            32 -> {
                result.mGroupID = mat.group(1)
                val level = mat.group(3).toInt()
                val switchAction: String
                switchAction = when (level) {
                    0 -> {
                        val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                        if (group != null && group.mType == "shutter") {
                            shutterActions[1]
                        } else {
                            switchActions[4]
                        }
                    }

                    99 -> "100%"
                    else -> "$level%"
                }
                result.actionString = (switchAction + DELIMITER_CHARACTER +
                        decodeTime(context, mat.group(2)))
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }

            // Group level with the level first: group 2 is the level and group 3 the period. The
            // text is for-label;duration;level, the same as code 21 for devices.
            33 -> {
                result.mGroupID = mat.group(1)
                result.hueBrightnessLevel = mat.group(2)
                result.switchOnTime = mat.group(3)
                val level = mat.group(2).toInt()
                val switchAction: String
                when (level) {
                    0 -> {
                        val group = GroupsCenter.instace.getGroupByID(result.mGroupID)
                        switchAction = if (group != null && group.mType == "shutter") shutterActions[1] else switchActions[4]
                    }
                    99 -> switchAction = "100%"
                    else -> switchAction = "$level%"
                }
                result.actionString = (switchActions[2] + DELIMITER_CHARACTER +
                        decodeTime(context, mat.group(3)) + DELIMITER_CHARACTER + switchAction)
                result.actionType = EditActionFragment.GROUP_ACTION
                result.action = EditActionFragment.ACTION_SWITCH_ON_FOR_INDEX
            }
        }

        return result
    }

    /**
     * Formats a pd value: exactly "0" gives an empty string, and a leading ':' means seconds, so
     * ":30" gives "30 " plus the seconds string. Anything else means minutes, so "5" gives "5 "
     * plus the minutes string. Callers pass a regex group holding at least one digit, so period[0]
     * always exists.
     */
    private fun decodeTime(context: Context, period: String): String {
        if (period == "0") {
            return ""
        } else if (period[0] == ':') {
            return period.substring(1) + " " + context.getString(R.string.v2_second)
        } else
            return "$period ${context.getString(R.string.v2_minute)}"
    }

    /**
     * Formats an HHMM string as HH:MM, e.g. "0930" becomes "09:30". Any other length gives an
     * empty string, and hours and minutes are not range-checked.
     */
    private fun decode24HRTimeExpression(expression: String): String {
        if (expression.length == 4) {
            return expression.substring(0, 2) + ":" + expression.substring(2, 4)
        }
        return ""
    }

    /**
     * Resolves a packed UPIC code for the device at result.area and result.zone, so both must
     * already be set. It writes action and upicApplianceButtonIndex into result and returns the
     * appliance name and button label. It returns a pair of empty strings when the device is
     * missing or not of type device_type.upic.
     */
    fun getUPICApplianceString(result: ActionResult, upicHexCodedString: String): UPICApplianceOperationPair {
        val appliances: Array<String>
        val operationStrings: Array<String>
        // The pattern allows digits only, but a value too large for Int makes toInt throw.
        val i = upicHexCodedString.toInt()
        val device = DevicesCenter.getInstace().getDeviceByAreaZone(result.area, result.zone)
        val upic: ArrayList<Char>
        if (device != null && device.type == "device_type.upic") {
            upic = device.upicType

            // The code packs appliance and button as appliance*16+button, both counted from 1. For
            // example, code 35 gives appliance 2 and button 3, stored as 0-based action 1 and
            // button index 2.
            val appliance_index = i / 16
            val button_index = i % 16
            result.action = appliance_index - 1
            result.upicApplianceButtonIndex = button_index - 1
            // Values are clamped only at zero, so a code below 16, or one with button 0, maps to
            // the first appliance or first button.
            if (result.action < 0)
                result.action = 0
            if (result.upicApplianceButtonIndex < 0)
                result.upicApplianceButtonIndex = 0

            // The Secom flavor uses a fixed appliance name array. Other flavors use the device's
            // own names, filling a blank name with the localized appliance label and its 1-based
            // position, e.g. a blank third name becomes that label plus " 3".
            if (FlavorFactory.getFlavorInstance().isSecomUPIC()) {
                appliances = MyApplication.instance.resources.getStringArray(R.array.action_upic_appliances)
            } else {
                val mAppliances = device.upicName
                val n = mAppliances.size
                for (index in 0 until n) {
                    if (mAppliances[index].toString() == "") {
                        mAppliances[index] = MyApplication.instance.resources.getString(R.string.v2_ha_upic_appliance) + " " + (index + 1)
                    }
                }
                appliances = mAppliances.toTypedArray()
            }

            // Button labels depend on the appliance. The Secom flavor picks a resource array by
            // appliance position. Other flavors pick one by the device's upicType letter at that
            // position, and unknown letters fall back to the TV and set-top box buttons.
            if (FlavorFactory.getFlavorInstance().isSecomUPIC) {
                operationStrings = MyApplication.instance.resources.getStringArray(
                    when (result.action) {
                        EditActionFragment.UPIC_APPLIANCE1_INDEX, EditActionFragment.UPIC_APPLIANCE4_INDEX ->
                            R.array.action_upic_appliance_tv_setopbox_buttons_secom
                        EditActionFragment.UPIC_APPLIANCE3_INDEX ->
                            R.array.action_upic_appliance_audioplayer_buttons_secom
                        EditActionFragment.UPIC_APPLIANCE2_INDEX ->
                            R.array.action_upic_appliance_ac_buttons_secom
                        EditActionFragment.UPIC_APPLIANCE5_INDEX ->
                            R.array.action_upic_appliance_ac_fan_buttons_secom
                        else -> EditActionFragment.UPIC_APPLIANCE1_INDEX
                    }
                )
            } else {
                operationStrings = MyApplication.instance.resources.getStringArray(
                    when (upic[result.action]) {
                        'A', 'B' -> R.array.action_upic_appliance_tv_setopbox_buttons
                        'C' -> R.array.action_upic_appliance_audioplayer_buttons
                        'D' -> R.array.action_upic_appliance_ac_buttons
                        'E' -> R.array.action_upic_appliance_ac_fan_buttons
                        else -> R.array.action_upic_appliance_tv_setopbox_buttons
                    }
                )
            }

            // Indices are clamped only from below, so action and the button index must fall inside
            // the chosen arrays or the lookup throws.
            return UPICApplianceOperationPair(appliances[result.action],operationStrings[result.upicApplianceButtonIndex])
        } else {
            return UPICApplianceOperationPair("","")
        }
    }

    /**
     * Binds a compiled pattern to the code that parseActionString switches on.
     */
    class PatternPair(val mPattern: Pattern, val mIndex: Int)

    /**
     * Appliance name and button label returned by getUPICApplianceString; parse code 8 joins them
     * with DELIMITER_CHARACTER.
     */
    data class UPICApplianceOperationPair(var mAppliance: String, var mOperation: String)
}
