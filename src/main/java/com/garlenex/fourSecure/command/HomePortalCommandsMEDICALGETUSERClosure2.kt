/*
 * A singleton function that always returns the string "GET:medical/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALGETUSERClosure2 : () -> String {
    override fun invoke() = "GET:medical/user"
}
