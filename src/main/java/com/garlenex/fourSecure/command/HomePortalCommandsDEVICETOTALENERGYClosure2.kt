/*
 * A singleton function that always returns the string "GET:device/total_energy".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICETOTALENERGYClosure2 : () -> String {
    override fun invoke() = "GET:device/total_energy"
}
