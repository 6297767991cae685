package com.garlenex.fourSecure.flavor

import android.content.Context

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.ElkronModeChangeFragment
import com.garlenex.fourSecure.homeTab.ModeChangeFragment

class FlavorMyZenoFlavor : FlavorBase() {
    override val modeChangeFragment: ModeChangeFragment
        get() = ElkronModeChangeFragment.newInstance()

    override val isReplacePasscodeToMasterCode: Boolean
        get() = false

    override fun toModeString(context: Context, mode: String): String {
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
        return ""
    }

    override val isShowByPassColor: Boolean
        get() = true

    override val isShowNewUser: Boolean
        get() = true

    override val isShowQRcodeSetup: Boolean
        get() = false

    //10 Minutes
    override fun disconnetTimeOut(): Int {
        return 600000
    }

    override val isShowToolbarTitle: Boolean
        get() = false

    override val isShowToolbarSubLogo: Boolean
        get() = true

    override val isShowTabText: Boolean
        get() = true

    override val isShowAllModeChangeText: Boolean
        get() = true

    override val isDefaultIPCamTab: Boolean
        get() = false

    override val isEnableIncomingCalltoggle: Boolean
        get() = false

    override val isEnableUserAccountLimit: Boolean
        get() = true

    override val isReplaceIPtoDomain: Boolean
        get() = true

    override val isHideAccountList: Boolean
        get() = true

    override val isHideIPIRCamSelectType: Boolean
        get() = true

    override val isShowStartUpPage: Boolean
        get() = false
}
