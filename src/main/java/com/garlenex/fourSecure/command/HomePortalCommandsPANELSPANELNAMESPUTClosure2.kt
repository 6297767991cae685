/*
 * A singleton function that always returns the string "PUT:panels/panel_names".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSPANELNAMESPUTClosure2 : () -> String {
    override fun invoke() = "PUT:panels/panel_names"
}
