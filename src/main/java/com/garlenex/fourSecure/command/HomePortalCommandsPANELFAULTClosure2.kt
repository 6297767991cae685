/*
 * A singleton function that always returns the string "GET:panel/fault".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELFAULTClosure2 : () -> String {
    override fun invoke() = "GET:panel/fault"
}
