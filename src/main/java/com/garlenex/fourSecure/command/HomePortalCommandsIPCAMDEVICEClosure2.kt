/*
 * A singleton function that always returns the string "GET:ipcam/device".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsIPCAMDEVICEClosure2 : () -> String {
    override fun invoke() = "GET:ipcam/device"
}
