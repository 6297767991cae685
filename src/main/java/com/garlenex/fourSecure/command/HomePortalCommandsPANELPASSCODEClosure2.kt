/*
 * A singleton function that always returns the string "GET:panel/pass_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELPASSCODEClosure2 : () -> String {
    override fun invoke() = "GET:panel/pass_code"
}
