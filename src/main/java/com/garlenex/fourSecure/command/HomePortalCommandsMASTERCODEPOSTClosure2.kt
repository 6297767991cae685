/*
 * A singleton function that always returns the string "POST:panel/master_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMASTERCODEPOSTClosure2 : () -> String {
    override fun invoke() = "POST:panel/master_code"
}
