/*
 * A singleton function that always returns the string "POST:event/read".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTREADClosure2 : () -> String {
    override fun invoke() = "POST:event/read"
}
