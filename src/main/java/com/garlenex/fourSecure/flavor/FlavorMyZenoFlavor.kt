/*
 * Sets up one product variant by overriding FlavorBase switches. It picks ElkronModeChangeFragment
 * as the mode-change screen, maps security mode codes to label strings and sets a disconnect
 * timeout. Every other override just returns a fixed true or false. Each override returns a value
 * computed when it is called, so callers can ask again at any time.
 */
package com.garlenex.fourSecure.flavor

import android.content.Context

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.ElkronModeChangeFragment
import com.garlenex.fourSecure.homeTab.ModeChangeFragment

class FlavorMyZenoFlavor : FlavorBase() {
    /**
     * A new fragment instance is created each time this is called.
     */
    override fun getModeChangeFragment(): ModeChangeFragment
        = ElkronModeChangeFragment.newInstance()

    override fun isReplacePasscodeToMasterCode(): Boolean
        = false

    override fun toModeString(context: Context, mode: String): String {
        // Codes "23", "25" and "26" all show the plain home label, while "21", "22" and "24" show
        // home A, B and C.
        when (mode) {
            "0" -> return context.getString(R.string.v2_security_mode_disarm)
            "1" -> return context.getString(R.string.v2_security_mode_away)
            "21" -> return context.getString(R.string.v2_security_mode_home_a)
            "22" -> return context.getString(R.string.v2_security_mode_home_b)
            "23" -> return context.getString(R.string.v2_security_mode_home)
            "24" -> return context.getString(R.string.v2_security_mode_home_c)
            "25" -> return context.getString(R.string.v2_security_mode_home)
            "26" -> return context.getString(R.string.v2_security_mode_home)
        }
        // Any code not listed above, such as "2", gives an empty string rather than an error.
        return ""
    }

    override fun isShowByPassColor(): Boolean
        = true

    override fun isShowNewUser(): Boolean
        = true

    override fun isShowQRcodeSetup(): Boolean
        = false

    //10 Minutes
    override fun disconnetTimeOut(): Int {
        // Read as milliseconds, 600000 / 60000 gives the 10 minutes noted above.
        return 600000
    }

    override fun isShowToolbarTitle(): Boolean
        = false

    override fun isShowToolbarSubLogo(): Boolean
        = true

    override fun isShowTabText(): Boolean
        = true

    override fun isShowAllModeChangeText(): Boolean
        = true

    override fun isDefaultIPCamTab(): Boolean
        = false

    override fun isEnableIncomingCalltoggle(): Boolean
        = false

    override fun isEnableUserAccountLimit(): Boolean
        = true

    override fun isReplaceIPtoDomain(): Boolean
        = true

    override fun isHideAccountList(): Boolean
        = true

    override fun isHideIPIRCamSelectType(): Boolean
        = true

    override fun isShowStartUpPage(): Boolean
        = false
}
