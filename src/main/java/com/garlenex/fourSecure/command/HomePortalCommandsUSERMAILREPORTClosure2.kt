/*
 * Constant supplier for "POST:user/mail_report", formatted as verb, colon, relative path.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERMAILREPORTClosure2 : () -> String {
    override fun invoke() = "POST:user/mail_report"
}
