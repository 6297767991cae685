/*
 * A singleton function that always returns the string "GET:event/all".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTALLClosure2 : () -> String {
    override fun invoke() = "GET:event/all"
}
