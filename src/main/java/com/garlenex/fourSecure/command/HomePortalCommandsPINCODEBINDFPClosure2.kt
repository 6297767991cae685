/*
 * A singleton function that always returns the string "POST:panel/pin_code_bind_fp".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPINCODEBINDFPClosure2 : () -> String {
    override fun invoke() = "POST:panel/pin_code_bind_fp"
}
