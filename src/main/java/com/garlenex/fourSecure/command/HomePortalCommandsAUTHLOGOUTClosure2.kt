/*
 * A singleton function that always returns the string "POST:auth/logout".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsAUTHLOGOUTClosure2 : () -> String {
    override fun invoke() = "POST:auth/logout"
}
