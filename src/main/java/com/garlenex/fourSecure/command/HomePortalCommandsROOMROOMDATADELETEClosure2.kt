/*
 * A singleton function that always returns the string "DELETE:room/room_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDATADELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:room/room_data"
}
