/*
 * Parameterless supplier of the constant "POST:user/sms_report" method-and-path string.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERSMSREPORTClosure2 : () -> String {
    override fun invoke() = "POST:user/sms_report"
}
