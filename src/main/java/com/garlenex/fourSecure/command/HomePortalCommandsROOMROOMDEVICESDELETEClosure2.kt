/*
 * A singleton function that always returns the string "DELETE:room/room_devices".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDEVICESDELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:room/room_devices"
}
