/*
 * A singleton function that always returns the string "POST:ha/rule".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHARULEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:ha/rule"
}
