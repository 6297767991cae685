/*
 * Four mutable strings; because the class is Serializable, an instance can go into a Bundle or an
 * Intent extra.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import java.io.Serializable

data class NewReportSettings(var id: String,
                             var mName: String,
                             var mValue: String,
                             var mSetting: String): Serializable
