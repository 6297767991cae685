/*
 * A singleton function that always returns the string "GET:ipcam/video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMVIDEOClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/video"
}
