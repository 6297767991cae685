/*
 * A singleton function that always returns the string "POST:ipcam/sd_card_recording".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMSDCARDRECORDINGClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/sd_card_recording"
}
