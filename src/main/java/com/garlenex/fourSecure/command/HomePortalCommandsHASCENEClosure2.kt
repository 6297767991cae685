/*
 * A singleton function that always returns the string "GET:ha/scene".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHASCENEClosure2 : () -> String {
    override fun invoke() = "GET:ha/scene"
}
