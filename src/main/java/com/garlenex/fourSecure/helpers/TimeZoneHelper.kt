package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * US time zones for the account forms.
 * timeZones[0] is the spinner hint; the server stores the raw value (an IANA zone id).
 */
object TimeZoneHelper {

    private val sTimeZoneToRawValueMap: LinkedHashMap<String, String> = linkedMapOf(
            "(GMT-10:00) Hawaii" to "Pacific/Honolulu",
            "(GMT-09:00) Alaska" to "America/Anchorage",
            "(GMT-08:00) Pacific Time (US & Canada)" to "America/Los_Angeles",
            "(GMT-07:00) Arizona" to "America/Phoenix",
            "(GMT-07:00) Mountain Time (US & Canada)" to "America/Denver",
            "(GMT-06:00) Central Time (US & Canada)" to "America/Chicago",
            "(GMT-05:00) Eastern Time (US & Canada)" to "America/New_York",
            "(GMT-05:00) Indiana (East)" to "America/Indiana/Indianapolis",
            "(GMT-04:00) Atlantic Time (Canada)" to "America/Halifax",
            "(GMT-04:00) Puerto Rico" to "America/Puerto_Rico"
    )

    val timeZones: List<String>
        @JvmName("timeZonesList") get() = getTimeZones()

    fun getTimeZones(): List<String> {
        val list = ArrayList<String>()
        list.add(UIHelper.getResString(R.string.v2_hd_timezone))
        list.addAll(sTimeZoneToRawValueMap.keys)
        return list
    }

    /**
     * @param timeZone display name as listed in timeZones
     * @return the raw value, or "" for the hint or an unknown name
     */
    fun mapTimeZoneToRawValue(timeZone: String): String {
        return sTimeZoneToRawValueMap[timeZone] ?: ""
    }

    /**
     * @param rawValue raw value from the server
     * @return the display name, or "" for an unknown value
     */
    fun mapRawValueToTimeZone(rawValue: String): String {
        for ((timeZone, raw) in sTimeZoneToRawValueMap) {
            if (raw == rawValue) {
                return timeZone
            }
        }
        return ""
    }
}
