/*
 * A singleton function that always returns the string "POST:group/group_devices".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGROUPGROUPDEVICESPOSTClosure2 : () -> String {
    override fun invoke() = "POST:group/group_devices"
}
