/*
 * A singleton function that always returns the string "POST:ipcam/record_video_control".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMRECORDVIDEOCONTROLClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/record_video_control"
}
