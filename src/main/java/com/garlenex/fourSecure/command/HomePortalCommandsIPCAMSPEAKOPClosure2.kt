/*
 * A singleton function that always returns the string "POST:ipcam/speak_op".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMSPEAKOPClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/speak_op"
}
