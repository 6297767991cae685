/*
 * A singleton function that always returns the string "GET:ipcam/key".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMKEYClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/key"
}
