/*
 * A singleton function that always returns the string "POST:ipcam/setting".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMSETTINGClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/setting"
}
