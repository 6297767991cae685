/*
 * A singleton function that always returns the string "GET:user/mail_report".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGETUSERMAILREPORTClosure2 : () -> String {
    override fun invoke() = "GET:user/mail_report"
}
