/*
 * A singleton function that always returns the string "POST:register/ipcam".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREGISTERIPCAMClosure2 : () -> String {
    override fun invoke() = "POST:register/ipcam"
}
