/*
 * A singleton function that always returns the bare path "panels/panels", with no method prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSPANELSDELETEClosure2 : () -> String {
    override fun invoke() = "panels/panels"
}
