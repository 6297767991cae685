/*
 * A singleton function that always returns the string "POST:panel/geofencing_status".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsGEOFENCINGSTATUSPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/geofencing_status"
}
