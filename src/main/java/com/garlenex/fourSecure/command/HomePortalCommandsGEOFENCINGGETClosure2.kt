/*
 * A singleton function that always returns the string "GET:panel/geofencing".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGEOFENCINGGETClosure2 : () -> String {
    override fun invoke() = "GET:panel/geofencing"
}
