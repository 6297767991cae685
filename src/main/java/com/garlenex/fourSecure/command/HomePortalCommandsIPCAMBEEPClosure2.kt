/*
 * A singleton function that always returns the string "POST:ipcam/beep".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMBEEPClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/beep"
}
