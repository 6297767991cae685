/*
 * A singleton function that always returns the string "DELETE:medical/user".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALDELETEUSERClosure2 : () -> String {
    override fun invoke() = "DELETE:medical/user"
}
