/*
 * A singleton function that always returns the string "GET:panel/devices".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELDEVICESClosure2 : () -> String {
    override fun invoke() = "GET:panel/devices"
}
