/*
 * Process-wide singleton holding bundle and shared-preference key strings plus mutable server,
 * app-control and fragment state; every field is a plain property exposed for direct reading and
 * assignment, so values last until reassigned or the process ends.
 */
package com.garlenex.fourSecure

import com.garlenex.fourSecure.drawerMenu.userinfo.UserInfo
import com.garlenex.fourSecure.helpers.LevelType

import org.json.JSONArray

/**
 * List of public variable use in several classes
 */
object GlobalInfo {

    // bundle /shared preference
    val BUNDLE_STRING_FW_VERSION = "com.garlenex.4secure.main_activity.bundle.fwversion"
    val BUNDLE_BOOLEAN_LOGIN_INDICATOR = "com.garlenex.4secure.main_activity.bundle.login"
    val SHARED_PREF_KEY_LAST_GCM_ID = "climax.com.fourSecure.main.sharedpref.lastGCMID"
    val SHARED_PREF_KEY_GEO_FENCING = "climax.com.fourSecure.main.sharedpref.geofencing"

    // server data
    var sAreaInfo: JSONArray = JSONArray()
    var sFMVersion: String = ""
    /**
     * Defaults to LevelType.Manager, so code reading it before any assignment gets that level.
     */
    var sSecomUserLevel: LevelType = LevelType.Manager
    var sPanelName: String = ""
    var sPanelType: String = ""
    var sId: String = ""
    var sToken: String = ""
    var sUserID: String = ""
    var sMacID: String = ""
    var sMasterMacID: String = ""
    var sUserInfo: UserInfo = UserInfo("", "", "", "", "", 0)
    /**
     * This and the next three are strings that default to "0" rather than numeric or boolean
     * values.
     */
    var sServicePlanLevel: String = "0"
    var sSecurity: String = "0"
    var sPers: String = "0"
    var sMedical: String = "0"
    var sWeightFormat: String = "kg"
    var sTempertureFormat: String = "C"
    var sBioActivated: String = "0"

    // app control
    var sIsMasterUser = false       // 是否由 master 進入 app
    var sFeatureCombination = 0
    var sAskedRecordAudioPermission = false
    var sXML_Version = 6
    var sOwnPanelsCount = 1     // Owned panel list size
    var sWifiSetupType = 2

    // shared data between fragments
    var sArmLoading = false
    var sIpcamViewTime = "3"        // For "LiveView" duration setting, default = 3
    var sGeofencingMethod = 1
    /**
     * Latitude and longitude start at 0f and the radius at 100f until geofence data is set.
     */
    var sGeoFencingLat: Float = 0f
    var sGeoFencingLong: Float = 0f
    var sGeoFencingRadius: Float = 100f
    var sEnableGeoFencing: Boolean = false
    var sGeofencingDataReady: Boolean = false
    var sRegisterNewPanelUser: Boolean = true

    // fingerprint login
    var sIsFingerprintLogin: Boolean = false
}
