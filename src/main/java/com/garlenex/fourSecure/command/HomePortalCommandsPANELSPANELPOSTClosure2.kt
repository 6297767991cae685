/*
 * A singleton function that always returns the string "POST:panels/panel".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSPANELPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panels/panel"
}
