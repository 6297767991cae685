/*
 * A singleton function that always returns the string "POST:ipcam/night_mode".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMNIGHTMODEClosure2 : () -> String {
    override fun invoke() = "POST:ipcam/night_mode"
}
