/*
 * Returns the constant "POST:register/scaip_status" each time it is invoked, with no inputs.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsSCAIPSTATUSPOSTClosure2 : () -> String {
    override fun invoke() = "POST:register/scaip_status"
}
