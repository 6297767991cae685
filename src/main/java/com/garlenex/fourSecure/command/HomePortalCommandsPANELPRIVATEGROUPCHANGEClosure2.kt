/*
 * A singleton function that always returns the string "POST:panel/private_group".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELPRIVATEGROUPCHANGEClosure2 : () -> String {
    override fun invoke() = "POST:panel/private_group"
}
