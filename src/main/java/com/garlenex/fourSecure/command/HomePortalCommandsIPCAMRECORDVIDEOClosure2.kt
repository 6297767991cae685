/*
 * A singleton function that always returns the string "GET:ipcam/record_video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMRECORDVIDEOClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/record_video"
}
