/*
 * A singleton function that always returns the string "POST:ipcam/answer".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMANSWERClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/answer"
}
