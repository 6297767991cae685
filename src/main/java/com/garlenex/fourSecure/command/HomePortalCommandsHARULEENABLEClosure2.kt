/*
 * A singleton function that always returns the string "POST:ha/rule_enable".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsHARULEENABLEClosure2 : () -> String {
    override fun invoke() = "POST:ha/rule_enable"
}
