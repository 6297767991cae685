/*
 * A singleton function that always returns the string "POST:ipcam/p2p_video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMP2PVIDEOClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/p2p_video"
}
