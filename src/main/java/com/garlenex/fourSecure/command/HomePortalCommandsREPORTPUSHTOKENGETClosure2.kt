/*
 * A singleton function that always returns the string "GET:report/push_token".
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREPORTPUSHTOKENGETClosure2 : () -> String {
    override fun invoke() = "GET:report/push_token"
}
