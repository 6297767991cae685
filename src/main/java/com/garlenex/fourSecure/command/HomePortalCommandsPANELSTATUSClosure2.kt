/*
 * A singleton function that always returns the string "GET:panel/status".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSTATUSClosure2 : () -> String {
    override fun invoke() = "GET:panel/status"
}
