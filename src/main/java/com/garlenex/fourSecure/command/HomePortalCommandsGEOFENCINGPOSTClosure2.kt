/*
 * A singleton function that always returns the string "POST:panel/geofencing".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGEOFENCINGPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/geofencing"
}
