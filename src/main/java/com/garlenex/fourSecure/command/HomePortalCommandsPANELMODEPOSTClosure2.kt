/*
 * A singleton function that always returns the string "POST:panel/mode".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELMODEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/mode"
}
