/*
 * A singleton function that always returns the string "POST:room/room_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDATAPOSTClosure2 : () -> String {
    override fun invoke() = "POST:room/room_data"
}
