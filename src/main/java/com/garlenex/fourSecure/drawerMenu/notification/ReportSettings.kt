/*
 * Serializable pair of a report value and its setting name.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

data class ReportSettings(
	var mValue: String, var mSetting: String): Serializable
