/*
 * A singleton function that always returns the string "POST:panels/favorite".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELSFAVORITEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panels/favorite"
}
