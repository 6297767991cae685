/*
 * A singleton function that always returns the string "POST:ipcam/hangup".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMHANGUPClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/hangup"
}
