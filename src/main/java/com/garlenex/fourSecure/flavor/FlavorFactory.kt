package com.garlenex.fourSecure.flavor

import com.garlenex.fourSecure.BuildConfig

/**
 * creates the flavor for BuildConfig.FLAVOR once.
 * Java: FlavorFactory.getFlavorInstance() (static); Kotlin: FlavorFactory.getFlavorInstance() or FlavorFactory.flavorInstance
 */
object FlavorFactory {

    private val sFlavorInstance: FlavorBase by lazy { createFlavor(BuildConfig.FLAVOR) }

    // property form for Kotlin callers; its getter gets another JVM name so that it does not clash with getFlavorInstance()
    val flavorInstance: FlavorBase
        @JvmName("flavorInstance") get() = getFlavorInstance()

    @JvmStatic
    fun getFlavorInstance(): FlavorBase = sFlavorInstance

    private fun createFlavor(flavor: String): FlavorBase =
            when (flavor) {
                "us" -> Flavor4SecureUSFlavor()
                "au" -> Flavor4SecureAUFlavor()
                "eu" -> Flavor4SecureEUFlavor()
                "tw" -> Flavor4SecureTWFlavor()
                "four_secure_secom", "four_secure_secom_test" -> Flavor4SecureSecomFlavor()
                "four_door_climax" -> Flavor4DoorClimaxFlavor()
                "four_door_secom" -> Flavor4DoorSecomFlavor()
                "four_control_climax" -> Flavor4ControlClimaxFlavor()
                "secom_merge", "secom_merge_test" -> FlavorSecomMergeFlavor()
                "bp" -> FlavorBPFlavor()
                "de" -> FlavorDeFlavor()
                "el" -> FlavorELFlavor()
                "myzeno" -> FlavorMyZenoFlavor()
                "sp" -> FlavorSPFlavor()
                "secu24" -> FlavorSecu24Flavor()
                "tel" -> FlavorTelFlavor()
                "gsp" -> FlavorGspFlavor()
                "ntact" -> FlavorNTactFlavor()
                // gpbm, of_vco, p1 and any other flavor have no own class
                else -> FlavorBase()
            }
}
