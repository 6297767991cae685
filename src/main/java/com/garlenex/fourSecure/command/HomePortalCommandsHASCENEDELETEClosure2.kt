/*
 * A singleton function that always returns the string "DELETE:ha/scene".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHASCENEDELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:ha/scene"
}
