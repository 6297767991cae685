/*
 * A singleton function that always returns the string "POST:event/read_all".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsEVENTREADALLClosure2 : () -> String {
    override fun invoke() = "POST:event/read_all"
}
