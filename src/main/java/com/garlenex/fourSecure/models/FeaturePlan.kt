package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

/**
 * features of the panel's plan (PANEL_PROVISION_GET), as the bit set kept in GlobalInfo.sFeatureCombination:
 * 1 = automation tab, 2 = cams, 4 = notification.
 *
 * expected response:
 * {"result": true, "data": {"automation": "1", "cam": "1", "notification": "0"}}
 * each flag may be "1"/"0", 1/0 or true/false; a missing flag means the feature is off.
 */
object FeaturePlan {
    private const val FEATURE_AUTOMATION = 1
    private const val FEATURE_CAM = 2
    private const val FEATURE_NOTIFICATION = 4

    fun getFeatureCombination(response: JSONObject): Int {
        var combination = 0
        try {
            val data = response.optJSONObject("data") ?: return 0
            if (isEnabled(data, "automation")) combination = combination or FEATURE_AUTOMATION
            if (isEnabled(data, "cam")) combination = combination or FEATURE_CAM
            if (isEnabled(data, "notification")) combination = combination or FEATURE_NOTIFICATION
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        return combination
    }

    private fun isEnabled(data: JSONObject, key: String): Boolean {
        if (!data.has(key)) return false
        return when (val value = data.get(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> value.toString() == "1" || value.toString().equals("true", ignoreCase = true)
        }
    }
}
