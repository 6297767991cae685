/*
 * A variant that turns on QR setup, installer passcode, CCTV and VDP trigger features and uses
 * domains in place of IPs.
 */
package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.GlobalInfo

class FlavorSPFlavor : FlavorBase() {

    override fun isShowSMS(): Boolean
        = GlobalInfo.sIsMasterUser

    override fun isShowQRcodeSetup(): Boolean
        = true

    override fun isHideR3QRcode(): Boolean
        = true

    override fun isShowCCTV_Sp(): Boolean
        = true

    override fun isShowInstallerPasscode(): Boolean
        = true

    override fun isSupportVDPTrigger(): Boolean
        = true

    override fun isEnableIncomingCalltoggle(): Boolean
        = false

    override fun isReplaceIPtoDomain(): Boolean
        = true
}
