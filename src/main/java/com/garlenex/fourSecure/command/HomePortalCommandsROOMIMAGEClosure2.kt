/*
 * A singleton function that always returns the bare path "room/image", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMIMAGEClosure2 : () -> String {
    override fun invoke() = "room/image"
}
