/*
 * A singleton function that always returns the string "PUT:panel/pin_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPINCODEPUTClosure2 : () -> String {
    override fun invoke() = "PUT:panel/pin_code"
}
