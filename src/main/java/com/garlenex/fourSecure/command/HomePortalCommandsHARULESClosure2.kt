/*
 * A singleton function that always returns the string "GET:ha/rules".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHARULESClosure2 : () -> String {
    override fun invoke() = "GET:ha/rules"
}
