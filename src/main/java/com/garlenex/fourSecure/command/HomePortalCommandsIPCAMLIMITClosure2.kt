/*
 * A singleton function that always returns the string "GET:ipcam/limit".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMLIMITClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/limit"
}
