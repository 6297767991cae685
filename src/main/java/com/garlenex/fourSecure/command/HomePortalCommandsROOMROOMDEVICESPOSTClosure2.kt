/*
 * No-argument singleton function returning the fixed method-and-path string for this command.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDEVICESPOSTClosure2 : () -> String {
    override fun invoke() = "POST:room/room_devices"
}
