/*
 * A singleton function that always returns the string "PUT:panel/master_code".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsMASTERCODEPUTClosure2 : () -> String {
    override fun invoke() = "PUT:panel/master_code"
}
