/*
 * A singleton function that always returns the string "GET:panel/ready".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsPANELREADYClosure2 : () -> String {
    override fun invoke() = "GET:panel/ready"
}
