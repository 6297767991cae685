/*
 * A singleton function that always returns the string "PUT:ipcam/p2p_video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMP2PVIDEOPUTClosure2 : () -> String {
    override fun invoke() = "PUT:ipcam/p2p_video"
}
