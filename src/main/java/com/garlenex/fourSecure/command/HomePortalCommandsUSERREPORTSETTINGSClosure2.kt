/*
 * Returns "GET:user/report_settings", with the GET verb placed before the colon.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERREPORTSETTINGSClosure2 : () -> String {
    override fun invoke() = "GET:user/report_settings"
}
