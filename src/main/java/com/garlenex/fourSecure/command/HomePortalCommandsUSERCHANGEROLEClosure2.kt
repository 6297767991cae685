/*
 * Stateless function object always yielding the "POST:auth/change_role" verb-and-path string.
 */
package com.garlenex.fourSecure.command

internal object HomePortalCommandsUSERCHANGEROLEClosure2 : () -> String {
    override fun invoke() = "POST:auth/change_role"
}
