package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.GlobalInfo

class FlavorSPFlavor : FlavorBase() {

    override val isShowSMS: Boolean
        get() = GlobalInfo.sIsMasterUser

    override val isShowQRcodeSetup: Boolean
        get() = true

    override val isHideR3QRcode: Boolean
        get() = true

    override val isShowCCTV_Sp: Boolean
        get() = true

    override val isShowInstallerPasscode: Boolean
        get() = true

    override val isSupportVDPTrigger: Boolean
        get() = true

    override val isEnableIncomingCalltoggle: Boolean
        get() = false

    override val isReplaceIPtoDomain: Boolean
        get() = true
}
