/*
 * A singleton function that always returns the string "GET:panel/private_group".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELPRIVATEGROUPClosure2 : () -> String {
    override fun invoke() = "GET:panel/private_group"
}
