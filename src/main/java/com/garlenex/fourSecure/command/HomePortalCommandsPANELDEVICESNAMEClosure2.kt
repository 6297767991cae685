/*
 * A singleton function that always returns the string "POST:panel/devices_name".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICESNAMEClosure2 : () -> String {
    override fun invoke() = "POST:panel/devices_name"
}
