/*
 * A singleton function that always returns the string "POST:device/thermostat".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsDEVICETHERMOSTATClosure2 : () -> String {
    override fun invoke() = "POST:device/thermostat"
}
