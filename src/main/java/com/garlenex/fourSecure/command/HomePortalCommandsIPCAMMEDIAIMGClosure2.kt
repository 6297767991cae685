/*
 * A singleton function that always returns the string "POST:ipcam/media_img".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMMEDIAIMGClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/media_img"
}
