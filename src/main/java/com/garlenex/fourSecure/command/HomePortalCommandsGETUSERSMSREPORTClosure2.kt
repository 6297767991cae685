/*
 * A singleton function that always returns the string "GET:user/sms_report".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGETUSERSMSREPORTClosure2 : () -> String {
    override fun invoke() = "GET:user/sms_report"
}
