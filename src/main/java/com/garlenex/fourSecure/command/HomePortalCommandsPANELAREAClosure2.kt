/*
 * A singleton function that always returns the string "GET:panel/area".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELAREAClosure2 : () -> String {
    override fun invoke() = "GET:panel/area"
}
