/*
 * Singleton function that always returns the fixed "POST:event/scaip" method-and-path string.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSCAIPPOSTClosure2 : () -> String {
    override fun invoke() = "POST:event/scaip"
}
