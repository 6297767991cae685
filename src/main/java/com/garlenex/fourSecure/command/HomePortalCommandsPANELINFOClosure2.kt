/*
 * A singleton function that always returns the string "GET:panel/info".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELINFOClosure2 : () -> String {
    override fun invoke() = "GET:panel/info"
}
