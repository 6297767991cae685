/*
 * A singleton function that always returns the string "POST:brpd/bind_rf".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsBPDRBINDRFPOSTClosure2 : () -> String {
    override fun invoke() = "POST:brpd/bind_rf"
}
