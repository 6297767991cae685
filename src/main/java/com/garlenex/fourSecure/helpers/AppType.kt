package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.flavor.Flavor4ControlClimaxFlavor
import com.garlenex.fourSecure.flavor.Flavor4DoorClimaxFlavor
import com.garlenex.fourSecure.flavor.Flavor4DoorSecomFlavor
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor

/**
 * the app family of the build, which follows the flavor:
 * 4Door flavors -> _4Door, 4Control -> _4Control, SECOM merge (security + door) -> _4Both,
 * every other (4Secure) flavor -> _4Secure. No flavor builds the GX app.
 */
enum class AppType {
    _4Secure,
    _4Door,
    _4Both,
    _GX,
    _4Control;

    companion object {
        // property form for Kotlin (AppType.current); the getter gets another JVM name so that
        // getCurrent() below can serve Kotlin AppType.getCurrent() and Java AppType.Companion.getCurrent()
        val current: AppType
            @JvmName("currentAppType") get() = getCurrent()

        fun getCurrent(): AppType {
            val flavor = FlavorFactory.getFlavorInstance()
            return when (flavor) {
                is Flavor4DoorClimaxFlavor, is Flavor4DoorSecomFlavor -> _4Door
                is Flavor4ControlClimaxFlavor -> _4Control
                is FlavorSecomMergeFlavor -> _4Both
                else -> _4Secure
            }
        }
    }
}
