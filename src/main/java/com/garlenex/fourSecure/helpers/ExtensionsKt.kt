/*
 * Extension functions that turn raw value strings (codes, area labels, scene numbers, flags) into
 * display text or list positions and back, and that build or search Device and Group lists. Each
 * function is standalone and keeps no state. The text lookups read resources through
 * MyApplication.instance, so that instance must exist before any call. Unmatched input mostly
 * falls back to a default (the input itself, 1 or 0), but the scene-number and scene-button
 * helpers throw on non-numeric or out-of-range input.
 */
package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.Group

/**
 * Maps a numeric code string to its localized alarm text; a code with no branch, such as "3", is
 * returned unchanged.
 */
fun String.toAlarmString(): String {

        var AlarmString = this

        when(this){
            "4" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_alarm_burglar_entry)
            "5" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1130)
            "6" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1111)
            "7" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1100)
            "8" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1154)
            "9" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1122)
            "10" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1120)
            "11" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1101)
            "12" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1110)
            "13" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1162)
            "14" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1136)
            "15" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_alarm_emergency_quiet)
            "16" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1158)
            "17" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1159)
            "18" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1151)
            "19" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1114)
            "23" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1170)
            "24" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1171)
            "25" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1172)
            "90" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1760)
            "91" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1761)
            "92" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1762)
            "93" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1763)
            "99" -> AlarmString = MyApplication.instance.resources.getString(R.string.v2_cid_1753)
            "0" ->AlarmString = MyApplication.instance.resources.getString(R.string.v2_alarm_any)
        }

        return AlarmString
}

/**
 * Reverses a localized "<area label> N" string back to N for N from 1 to 5, e.g. "<label> 3" gives
 * 3; any other text, including area 6, falls back to 1.
 */
fun String.toAreaValue(): Int {
    var value = 1

    if (this == MyApplication.instance.resources.getString(R.string.v2_area) + " 1") {
        value = 1
    } else if (this == MyApplication.instance.resources.getString(R.string.v2_area) + " 2") {
        value = 2
    } else if (this == MyApplication.instance.resources.getString(R.string.v2_area) + " 3") {
        value = 3
    } else if (this == MyApplication.instance.resources.getString(R.string.v2_area) + " 4") {
        value = 4
    } else if (this == MyApplication.instance.resources.getString(R.string.v2_area) + " 5") {
        value = 5
    }
    return value
}
/**
 * Turns an area number into a zero-based position: "2" to "5" give 1 to 4, and "1" or any
 * unmatched string gives 0.
 */
fun String.toAreaIndex(): Int {
    var index = 0
    when(this){
        "2" -> index = 1
        "3" -> index = 2
        "4" -> index = 3
        "5" -> index = 4
    }
    return index
}
/**
 * Integer-divides the parsed number by 10, so "57" gives 5 and "-15" gives -1; text that is not an
 * Int is logged and yields null.
 */
fun String.toDisplayValue():Int?{
    var value = 0
    try{
        value = this.toInt() / 10
    }catch (e:Exception){
        LogUtils.e("climax.4secure", e.localizedMessage)
        return null
    }
    return value
}
/**
 * Subtracts one and prefixes "1000", so "3" becomes "10002"; non-numeric input throws
 * NumberFormatException.
 */
fun String.toFiveDigitSceneNumber(): String{
    return "1000" + (this.toInt()-1).toString()
}
/**
 * Prefixes "2", so "5" becomes "25".
 */
fun String.toTwoDigitSceneNumber(): String{
    return "2" + this
}
/**
 * Uses only the last character plus one, so "10002" gives "3"; the string must be non-empty and
 * end in a digit.
 */
fun String.toOneDigitSceneNumber(): String{
    val value =  this.substring(this.lastIndex)

    return(value.toInt() + 1).toString()

}
/**
 * Returns a new list of devices whose area equals the given one exactly, in original order,
 * leaving the receiver unchanged.
 */
fun ArrayList<Device>.filterByArea(area: String) : ArrayList<Device>{
    val list = arrayListOf<Device>()

    for (device in this){
        if (device.area == area){
            list.add(device)
        }
    }
    return list
}
/**
 * Builds one "area type / name or zone" label per device in the same order, so label positions
 * match device positions.
 */
fun ArrayList<Device>.toAreaZoneDescriptionList() : ArrayList<String>{
    val list = arrayListOf<String>()

    for (device in this){
        list.add(UIHelper.getAreaTypeString(device) + " / " + UIHelper.getDeviceNameOrZone(device))
    }
    return list
}
/**
 * Position of the first device matching both area and zone; 0 when none match, the same result as
 * a match at the first position.
 */
fun ArrayList<Device>.findDeviceIndex(area: String,zone:String) : Int{
    val selectedDevice = this.firstOrNull{ it.area == area && it.zone == zone }
    return if (selectedDevice != null) this.indexOf(selectedDevice) else 0
}
/**
 * Group names in list order, one per group.
 */
fun ArrayList<Group>.toGroupNameList() : ArrayList<String>{
    val list = arrayListOf<String>()

    for (group in this){
        list.add(group.mName)
    }
    return list
}
/**
 * Position of the first group with the given id, or 0 when none matches.
 */
fun ArrayList<Group>.findGroupIndex(group_id:String) : Int{
    val selectedGroup = this.firstOrNull { it.mId == group_id }
    return if (selectedGroup != null) this.indexOf(selectedGroup) else 0
}

/**
 * Maps a group type string to a position: "dimmer" to "thermostat" give 1 to 5, any other type
 * gives 0.
 */
fun String.toGroupIndex(): Int {
    var index = 0
    when(this){
        "dimmer" -> index = 1
        "hue" -> index = 2
        "shutter" -> index = 3
        "radiator" -> index = 4
        "thermostat" -> index = 5
    }
    return index
}
/**
 * Returns the element at the one-based sceneIndex, e.g. "2" picks the second; an index below 1 or
 * past the end leaves targetScene empty and the final lookup throws.
 */
fun Array<String>.findSceneButtonPressed(sceneIndex: String) : String{
    val targetScene = arrayListOf<String>()
    for ((index,scene) in this.withIndex()){
        if (index == (sceneIndex.toInt()-1)){
            targetScene.add(scene)
        }
    }
    return targetScene[0]
}

/**
 * Only "1" gives true; "0" and every other string give false.
 */
fun String.toCheckEnable(): Boolean {
    var checked = false
    when(this){
        "0" -> checked = false
        "1" -> checked = true
    }
    return checked
}
