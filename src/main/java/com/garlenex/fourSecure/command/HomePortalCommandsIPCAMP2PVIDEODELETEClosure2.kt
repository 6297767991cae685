/*
 * A singleton function that always returns the string "DELETE:ipcam/p2p_video".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMP2PVIDEODELETEClosure2 : () -> String {
    override fun invoke() = "DELETE:ipcam/p2p_video"
}
