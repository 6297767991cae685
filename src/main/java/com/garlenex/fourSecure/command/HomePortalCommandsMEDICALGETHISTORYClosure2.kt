/*
 * A singleton function that always returns the string "GET:medical/history".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMEDICALGETHISTORYClosure2 : () -> String {
    override fun invoke() = "GET:medical/history"
}
