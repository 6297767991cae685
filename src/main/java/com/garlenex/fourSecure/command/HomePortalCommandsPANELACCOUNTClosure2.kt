/*
 * A singleton function that always returns the string "GET:panel/account".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELACCOUNTClosure2 : () -> String {
    override fun invoke() = "GET:panel/account"
}
