/*
 * Returns "POST:panel/smart_alert_setting", which differs from the GET variant only by verb.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSMARTALERTPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/smart_alert_setting"
}
