/*
 * A singleton function that always returns the string "POST:medical/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALPOSTUSERClosure2 : () -> String {
    override fun invoke() = "POST:medical/user"
}
