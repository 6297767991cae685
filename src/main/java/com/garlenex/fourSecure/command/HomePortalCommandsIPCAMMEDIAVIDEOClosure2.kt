/*
 * A singleton function that always returns the string "POST:ipcam/media_video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMMEDIAVIDEOClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/media_video"
}
