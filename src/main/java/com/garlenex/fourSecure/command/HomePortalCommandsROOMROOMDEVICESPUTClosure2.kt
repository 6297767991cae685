/*
 * No-argument singleton function returning the fixed method-and-path string for this command.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDEVICESPUTClosure2 : () -> String {
    override fun invoke() = "PUT:room/room_devices"
}
