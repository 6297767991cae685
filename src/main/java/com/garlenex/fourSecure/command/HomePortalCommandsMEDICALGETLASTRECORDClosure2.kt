/*
 * A singleton function that always returns the string "GET:medical/last_record".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALGETLASTRECORDClosure2 : () -> String {
    override fun invoke() = "GET:medical/last_record"
}
