/*
 * A singleton function that always returns the string "POST:group/group_switch".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPSWITCHPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_switch"
}
