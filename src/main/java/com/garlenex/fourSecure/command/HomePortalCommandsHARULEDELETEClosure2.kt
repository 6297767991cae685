/*
 * A singleton function that always returns the string "DELETE:ha/rule".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHARULEDELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:ha/rule"
}
