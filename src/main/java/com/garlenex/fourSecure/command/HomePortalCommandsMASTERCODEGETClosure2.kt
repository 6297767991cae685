/*
 * A singleton function that always returns the string "GET:panel/master_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMASTERCODEGETClosure2 : () -> String {
    override fun invoke() = "GET:panel/master_code"
}
