/*
 * A singleton function that always returns the string "POST:auth/login".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsAUTHLOGINClosure2 : () -> String {
    override fun invoke() = "POST:auth/login"
}
