/*
 * A singleton function that always returns the string "POST:group/group_thermostat".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPTHERMOSTATPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_thermostat"
}
