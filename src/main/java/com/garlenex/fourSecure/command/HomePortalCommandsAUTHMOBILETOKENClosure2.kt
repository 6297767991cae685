/*
 * A singleton function that always returns the string "POST:auth/mobile_token".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsAUTHMOBILETOKENClosure2 : () -> String {
    override fun invoke() = "POST:auth/mobile_token"
}
