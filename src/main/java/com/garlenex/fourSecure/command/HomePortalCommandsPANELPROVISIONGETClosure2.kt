/*
 * A singleton function that always returns the string "GET:panel/provision".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELPROVISIONGETClosure2 : () -> String {
    override fun invoke() = "GET:panel/provision"
}
