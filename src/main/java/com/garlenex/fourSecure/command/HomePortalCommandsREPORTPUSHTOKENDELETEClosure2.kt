/*
 * A singleton function that always returns the bare path "report/push_token", with no method
 * prefix.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsREPORTPUSHTOKENDELETEClosure2 : () -> String {
    override fun invoke() = "report/push_token"
}
