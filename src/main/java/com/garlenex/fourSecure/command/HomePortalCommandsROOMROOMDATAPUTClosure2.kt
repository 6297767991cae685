/*
 * A singleton function that always returns the string "PUT:room/room_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDATAPUTClosure2 : () -> String {
    override fun invoke() = "PUT:room/room_data"
}
