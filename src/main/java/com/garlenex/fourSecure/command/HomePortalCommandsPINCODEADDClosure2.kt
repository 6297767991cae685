/*
 * A singleton function that always returns the string "POST:panel/pin_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPINCODEADDClosure2 : () -> String {
    override fun invoke() = "POST:panel/pin_code"
}
