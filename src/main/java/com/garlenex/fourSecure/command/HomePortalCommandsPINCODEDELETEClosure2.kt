/*
 * A singleton function that always returns the bare path "panel/pin_code", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPINCODEDELETEClosure2 : () -> String {
    override fun invoke() = "panel/pin_code"
}
