/*
 * A singleton function that always returns the string "GET:ha/scenes".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHASCENESClosure2 : () -> String {
    override fun invoke() = "GET:ha/scenes"
}
