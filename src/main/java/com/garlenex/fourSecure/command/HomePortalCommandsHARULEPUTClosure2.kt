/*
 * A singleton function that always returns the string "PUT:ha/rule".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHARULEPUTClosure2 : () -> String {
    override fun invoke() = "PUT:ha/rule"
}
