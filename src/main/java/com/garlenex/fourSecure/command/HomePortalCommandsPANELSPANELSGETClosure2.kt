/*
 * A singleton function that always returns the string "GET:panels/panels".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSPANELSGETClosure2 : () -> String {
    override fun invoke() = "GET:panels/panels"
}
