/*
 * A singleton function that always returns the string "GET:panel/pin_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELPINCODEClosure2 : () -> String {
    override fun invoke() = "GET:panel/pin_code"
}
