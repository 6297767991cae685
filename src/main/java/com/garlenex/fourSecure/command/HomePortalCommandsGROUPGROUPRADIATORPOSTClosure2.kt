/*
 * A singleton function that always returns the string "POST:group/group_radiator".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPRADIATORPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_radiator"
}
