/*
 * A singleton function that always returns the string "GET:room/room_data".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMROOMDATAClosure2 : () -> String {
    override fun invoke() = "GET:room/room_data"
}
