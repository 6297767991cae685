/*
 * A singleton function that always returns the string "GET:panel/mode".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELMODEClosure2 : () -> String {
    override fun invoke() = "GET:panel/mode"
}
