/*
 * A singleton function that always returns the string "GET:auth/check".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsAUTHCHECKClosure2 : () -> String {
    override fun invoke() = "GET:auth/check"
}
