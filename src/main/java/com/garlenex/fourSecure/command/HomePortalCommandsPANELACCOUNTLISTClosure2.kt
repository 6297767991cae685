/*
 * A singleton function that always returns the string "GET:panel/account_list".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELACCOUNTLISTClosure2 : () -> String {
    override fun invoke() = "GET:panel/account_list"
}
