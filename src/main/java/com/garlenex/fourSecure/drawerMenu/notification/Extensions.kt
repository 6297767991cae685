/*
 * Converts report codes "0", "1" and "3" to and from localized titles, and to single-choice list
 * indices.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R

fun String.toReportSettingTitle() = when (this) {
    "0"-> MyApplication.instance.getString(R.string.v2_none)// none
    "1"-> MyApplication.instance.getString(R.string.v2_burglar)// burglar
    else -> MyApplication.instance.getString(R.string.v2_all)// all
}

/**
 * Inverse of toReportSettingTitle, except that any code other than "0" or "1" comes back as "3":
 * "2" becomes the all title, which maps to "3".
 */
fun String.toReportSettingLevel() = when {
    this == (MyApplication.instance.getString(R.string.v2_none)) -> "0"
    this == (MyApplication.instance.getString(R.string.v2_burglar)) -> "1"
    this == (MyApplication.instance.getString(R.string.v2_all)) -> "3"
    else -> "3"
}

/**
 * "3" gives 0, "1" gives 1, and "0" or any other code gives 2.
 */
fun String.toPushNotificationSingleChoiceIndex() =
    when (this) {
        "3" -> 0
        "1" -> 1
        else -> 2
    }

fun String.toVDPNotificationSingleChoiceIndex() =
    if (this == "0") 1 else 0
