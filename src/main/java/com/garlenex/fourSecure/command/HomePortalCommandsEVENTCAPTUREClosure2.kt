/*
 * A singleton function that always returns the string "GET:event/capture".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTCAPTUREClosure2 : () -> String {
    override fun invoke() = "GET:event/capture"
}
