/*
 * A singleton function that always returns the string "GET:panel/online".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELONLINEClosure2 : () -> String {
    override fun invoke() = "GET:panel/online"
}
