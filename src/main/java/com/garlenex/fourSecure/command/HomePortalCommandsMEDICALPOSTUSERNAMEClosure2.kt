/*
 * A singleton function that always returns the string "POST:medical/user_name".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALPOSTUSERNAMEClosure2 : () -> String {
    override fun invoke() = "POST:medical/user_name"
}
