/*
 * No-argument singleton function returning the fixed method-and-path string for this command.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsROOMUNUSEDDEVICESClosure2 : () -> String {
    override fun invoke() = "GET:room/unused_devices"
}
