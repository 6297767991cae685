/*
 * A singleton function that always returns the string "GET:event/report".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTREPORTClosure2 : () -> String {
    override fun invoke() = "GET:event/report"
}
