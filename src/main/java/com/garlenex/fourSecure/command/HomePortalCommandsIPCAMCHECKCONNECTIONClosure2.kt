/*
 * A singleton function that always returns the string "GET:ipcam/check_connection".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMCHECKCONNECTIONClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/check_connection"
}
