/*
 * Constant supplier for "GET:panel/smart_alert_setting", which names the same path as its POST
 * sibling.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSMARTALERTGETClosure2 : () -> String {
    override fun invoke() = "GET:panel/smart_alert_setting"
}
