/*
 * A singleton function that always returns the string "POST:ha/scene".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHASCENEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:ha/scene"
}
