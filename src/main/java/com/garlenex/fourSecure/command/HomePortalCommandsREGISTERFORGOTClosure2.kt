/*
 * A singleton function that always returns the string "POST:register/forgot".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERFORGOTClosure2 : () -> String {
    override fun invoke() = "POST:register/forgot"
}
