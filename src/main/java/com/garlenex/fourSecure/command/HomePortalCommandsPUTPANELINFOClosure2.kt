/*
 * A singleton function that always returns the string "PUT:panel/info".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPUTPANELINFOClosure2 : () -> String {
    override fun invoke() = "PUT:panel/info"
}
